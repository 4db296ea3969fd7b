package pridaza.petrol.dashboard.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.traffic.TrafficActivity;
import pridaza.petrol.traffic.event.AllEventsActivity;

/**
 * Draws each widget from the module index saved by ModulesConfigureActivity.
 */
public class ModulesWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			int module = settings.getInt(String.format("modules%d", appWidgetId), -1);

			// A widget that has no stored module (-1) is left untouched. This happens before
			// configuration completes.
			if (module != -1) {
				updateAppWidget(context, appWidgetManager, appWidgetId, module);
			}
		}
	}

	/**
	 * Also called by the configure activity right after a pick. module must be a valid index into
	 * Constants.MODULES.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int module) {

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_modules);
		
		pridaza.petrol.essentials.modules.Module m = Constants.MODULES[module];
		
		views.setImageViewResource(R.id.image, m.getIcon());

		// Create an Intent to launch the module's activity (traffic opens the events list)
		Intent intent;
		// The traffic module opens the events list rather than its own activity.
		if (m.getActivity().equals(TrafficActivity.class)) {
			intent = new Intent(context, AllEventsActivity.class);
		} else {
			intent = new Intent(context, m.getActivity());
		}
		// Every widget uses request code 0. Widgets for the same activity therefore share one
		// PendingIntent, while different target components give distinct ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Attach an on-click listener to the widget frame
		views.setOnClickPendingIntent(R.id.frame, pendingIntent);

		// Tell the AppWidgetManager to perform an update on the current app widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

}
