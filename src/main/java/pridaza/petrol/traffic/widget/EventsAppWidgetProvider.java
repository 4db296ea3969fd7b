/*
 * Drives a home-screen widget that shows the events of one chosen route per widget instance.
 * onUpdate sets the date format, then builds each widget's RemoteViews: a title from the route's
 * first and last locations, a refresh button, a route picker, and a list whose rows come from
 * EventsWidgetService. Clicks on list rows come back here as ACTION_LIST_ITEM broadcasts and open
 * a traffic, weather or route-selection screen. Which route each widget shows is kept as a JSON
 * map under PREFS_WIDGETS in the default shared preferences; SelectRouteActivity writes its
 * entries and onDeleted removes them.
 */
package pridaza.petrol.traffic.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import pridaza.petrol.R;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.db.model.Location;
import pridaza.petrol.traffic.event.TraficEventActivity;
import pridaza.petrol.traffic.event.WeatherEventActivity;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EventsAppWidgetProvider extends AppWidgetProvider {

	/**
	 * Key of the JSON map from widget id to route id in the default shared preferences; a widget
	 * with no entry is built with route 0.
	 */
	public static final String PREFS_WIDGETS = "widget_prefs";

	/**
	 * Assumed widget width in dp, used only by getTitleRow to decide whether the title fits on one
	 * line.
	 */
	private static final int WIDGET_WIDTH_DP = 250;

	/**
	 * Action of the list click template set in initLayout; the rows built by EventsWidgetService
	 * fill in the extras below.
	 */
	public static final String ACTION_LIST_ITEM = "si.pridaza.petrolpromer.widget.ACTION_LIST_ITEM";
	public static final String EXTRA_ROUTE_ID = "route_id";
	public static final String EXTRA_EVENT_ID = "event_id";

	/**
	 * Created in onUpdate, so initLayout must only run after onUpdate has set it.
	 */
	private DateFormat mDateFormat;

	public EventsAppWidgetProvider() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions, including the system update and delete broadcasts, skip this block and go
		// to super, which dispatches them to onUpdate or onDeleted.
		if (intent.getAction().equals(ACTION_LIST_ITEM)) {
			long eventId = intent.getLongExtra(EXTRA_EVENT_ID, 0);
			long routeId = intent.getLongExtra(EXTRA_ROUTE_ID, 0);

			Intent i;
			// The sign of the event id picks the screen: positive is a traffic event, negative is
			// a weather event. 0 is getLongExtra's default, so the row carried no id; the no-route
			// row carries the widget id instead.
			if (eventId != 0) {
				if (eventId > 0) { // Traffic event
					i = new Intent(context, TraficEventActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra(EXTRA_EVENT_ID, eventId);
					i.putExtra("route_ed", routeId);
				}
				else { // Weather event
					i = new Intent(context, WeatherEventActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra(EXTRA_EVENT_ID, eventId);
					i.putExtra(EXTRA_ROUTE_ID, routeId);
				}

				context.startActivity(i);
			} else if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) { // The no-route row
				i = new Intent(context, SelectRouteActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
				context.startActivity(i);
			} else {
				Toast.makeText(context, "Unknown event", Toast.LENGTH_SHORT).show();
			}
		}

		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager mgr, int appWidgetIds[]) {
		Log.d("petrol", "refreshed widget");

		// Day.month.year, the literal word ob, then 24-hour time, in the default locale; used for
		// the last-updated line.
		mDateFormat = new SimpleDateFormat("dd.MM.yyyy 'ob' HH:mm", Locale.getDefault());

		initLayout(context, mgr, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor spe = sp.edit();

		// The "{}" default gives an empty map when nothing has been stored yet, and removing ids
		// that were never mapped changes nothing.
		String refs = sp.getString(PREFS_WIDGETS, "{}");
		Type type = new TypeToken<HashMap<Integer, Long>>(){}.getType();
		Gson gson = new Gson();

		HashMap<Integer, Long> hm = gson.fromJson(refs, type);

		for (int appWidgetId : appWidgetIds) {
			hm.remove(appWidgetId);
		}

		spe.putString(PREFS_WIDGETS, gson.toJson(hm, type));

		// commit writes synchronously, so the trimmed map is on disk before onDeleted returns.
		spe.commit();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void initLayout(Context context, AppWidgetManager mgr, int[] appWidgetIds) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The map is read again for each widget id; an id missing from it gets route 0, which the
		// list service treats as no route selected.
		for (int appWidgetId : appWidgetIds) {
			String refs = preferences.getString(PREFS_WIDGETS, "{}");
			Type type = new TypeToken<HashMap<Integer, Long>>() {}.getType();
			Gson gson = new Gson();

			HashMap<Integer, Long> hm = gson.fromJson(refs, type);
			Long rid = hm.get(appWidgetId);
			long routeId;

			if (rid == null) {
				routeId = 0;
			} else {
				routeId = rid.longValue();
			}

			Log.d("petrol", "routeId " + routeId);

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_events);

			handleTitle(context, views, routeId);

			Intent refreshIntent = new Intent(context, EventsAppWidgetProvider.class);
			refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			// Request code 0 is shared by every widget, so with FLAG_UPDATE_CURRENT the last
			// call's extras win; each call carries the full appWidgetIds of this update, so one
			// tap refreshes all widgets of this batch.
			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.refresh, refreshPendingIntent);

			Intent selectRouteIntent = new Intent(context, SelectRouteActivity.class);
			selectRouteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The widget id as request code keeps one PendingIntent per widget; extras alone do
			// not make PendingIntents distinct, so with a shared code every widget would open the
			// picker for the last widget built.
			PendingIntent pendingIntentSelectRoute = PendingIntent.getActivity(context, appWidgetId, selectRouteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.route, pendingIntentSelectRoute);

			// Set up the intent that starts the EventsWidgetService, which
			// will provide the views for this collection.
			Intent dataIntent = new Intent(context, EventsWidgetService.class);
			dataIntent.putExtra(EventsWidgetService.EXTRA_ROUTE_ID, routeId);
			dataIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// When intents are compared, the extras are ignored, so we
			// need to embed the extras
			// into the data so that the extras will not be ignored.
			dataIntent.setData(Uri.parse(dataIntent.toUri(Intent.URI_INTENT_SCHEME)));

			// The two-argument form exists from API 14; older platforms take the layout id as an
			// extra first argument.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				views.setRemoteAdapter(R.id.list, dataIntent);
			}
			else {
				views.setRemoteAdapter(R.layout.widget_events, R.id.list, dataIntent);
			}

			views.setEmptyView(R.id.list, R.id.empty);

			// Template intent broadcast back to this provider when a list
			// item is clicked.
			Intent activityIntent = new Intent(context, EventsAppWidgetProvider.class);
			activityIntent.setAction(EventsAppWidgetProvider.ACTION_LIST_ITEM);
			activityIntent.setData(Uri.parse(activityIntent.toUri(Intent.URI_INTENT_SCHEME)));
			// Each row's fill-in extras are merged into this template, so onReceive gets either
			// the event and route ids or a widget id.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(R.id.list, pendingIntent);

			// Stamps the time of this build, formatted into the widget_last_updated string.
			views.setTextViewText(R.id.time, context.getResources().getString(R.string.widget_last_updated, mDateFormat.format(new Date())));

			// Makes the list factory run onDataSetChanged, so it reloads the events for the route
			// read above.
			mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);
			mgr.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Fills the title from the Location rows whose route column equals routeId: the first row is
	 * the origin and, with two or more rows, the last is the destination. With one location only
	 * the origin shows, and the arrow and destination are hidden. getTitleRow decides whether the
	 * single-line or the two-line title block is visible.
	 */
	private void handleTitle(Context context, RemoteViews views, long routeId) {
		String origin = null, destination = null;

		DatabaseHelper helper = Utils.getHelper(context);

		RuntimeExceptionDao<Location, Long> dao = helper.getLocationDataDao();
		List<Location> locs = dao.queryForEq("route", routeId);
		int num;

		if ((num = locs.size()) > 0) {
			origin = locs.get(0).getLocation();
		}

		if (num > 1) {
			destination = locs.get(num - 1).getLocation();
		}

		switch (getTitleRow(context, origin, destination)) {
		case 1:
			views.setViewVisibility(R.id.single_line, View.VISIBLE);
			views.setViewVisibility(R.id.double_line, View.GONE);

			if (origin != null) {
				views.setTextViewText(R.id.origin, origin);
			} else {
				views.setViewVisibility(R.id.origin, View.GONE);
			}

			if (destination != null) {
				views.setTextViewText(R.id.destination, destination);
			} else {
				views.setViewVisibility(R.id.arrow, View.GONE);
				views.setViewVisibility(R.id.destination, View.GONE);
			}

			break;
		case 2:
			views.setViewVisibility(R.id.single_line, View.GONE);
			views.setViewVisibility(R.id.double_line, View.VISIBLE);

			if (origin != null) {
				views.setTextViewText(R.id.origin_2, origin);
			} else {
				views.setViewVisibility(R.id.origin_2, View.GONE);
			}

			if (destination != null) {
				views.setTextViewText(R.id.destination_2, destination);
			} else {
				views.setViewVisibility(R.id.arrow_2, View.GONE);
				views.setViewVisibility(R.id.destination_2, View.GONE);
			}

			break;
		}

		// Ends this method's use of the database helper once the query is done.
		OpenHelperManager.releaseHelper();
	}

	/** Returns 1 if origin, arrow and destination fit on one line, 2 otherwise. */
	private int getTitleRow(Context context, String origin, String destination) {
		// At density 2.0 the widget is 500 px and the arrow 40 px, with 18 sp text at 36 px; an
		// origin and destination measuring 480 px together give 480 + 40 = 520 > 500, so two
		// lines.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float widgetWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WIDGET_WIDTH_DP, metrics);
		float arrowPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);

		Paint textPaint = new Paint();
		float textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, metrics);
		textPaint.setTextSize(textPx);

		float originWidth, destinationWidth;

		originWidth = (origin == null ? 0 : textPaint.measureText(origin));
		destinationWidth = (destination == null ? 0 : textPaint.measureText(destination));

		// The arrow width is counted even when the destination is missing.
		if (widgetWidth < originWidth + arrowPx + destinationWidth) {
			return 2;
		} else {
			return 1;
		}
	}
}
