/*
 * Lets the user choose the route that a given widget shows. It lists every stored route with its
 * locations. A tap saves the row id as that widget's route in the PREFS_WIDGETS map, broadcasts an
 * update for that widget alone and returns RESULT_OK with the widget id. It is opened both from
 * the widget's route button and from the no-route list row.
 */
package pridaza.petrol.traffic.widget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import pridaza.petrol.R;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.RoutesAdapter;
import pridaza.petrol.traffic.db.model.Location;
import pridaza.petrol.traffic.db.model.Route;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectRouteActivity extends ListActivity {

	/**
	 * Stays 0 when the intent has no extras, and becomes INVALID_APPWIDGET_ID when extras exist
	 * without the id.
	 */
	private int mWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_traffic_select_route);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		DatabaseHelper helper = Utils.getHelper(this);

		RuntimeExceptionDao<Route, Long> routeDao = helper.getRouteDataDao();
		List<Route> routes = routeDao.queryForAll();
		// Holds each route's locations at the same index as the route, copied into lists here
		// while the helper is still held, before releaseHelper below.
		List<List<Location>> locations = new ArrayList<List<Location>>();

		for (Route r : routes) {
			locations.add(new ArrayList<Location>(r.getLocations()));
		}

		OpenHelperManager.releaseHelper();

		setListAdapter(new RoutesAdapter(this, routes, locations));
	}

	protected void onStart() {
		super.onStart();

		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
	}

	protected void onStop() {
		super.onStop();

		Utils.endAnalyticsTracking(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = sp.edit();

		String refs = sp.getString(EventsAppWidgetProvider.PREFS_WIDGETS, "{}");
		Type type = new TypeToken<HashMap<Integer, Long>>() {}.getType();
		Gson gson = new Gson();

		// Reads, changes and writes back the whole map: an existing entry for this widget is
		// replaced, and the entries of other widgets are kept.
		HashMap<Integer, Long> hm = gson.fromJson(refs, type);
		hm.put(mWidgetId, id);

		spe.putString(EventsAppWidgetProvider.PREFS_WIDGETS,
				gson.toJson(hm, type));
		// apply updates the in-memory preferences at once and writes to disk later, so the
		// onUpdate started by the broadcast below reads the new route.
		spe.apply();

		Intent refreshIntent = new Intent(this, EventsAppWidgetProvider.class);
		refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				new int[] { mWidgetId });
		// onUpdate then rebuilds only this widget, with the new route id in its list intent.
		this.sendBroadcast(refreshIntent);

		updateWidget();

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
		// When this activity runs as the widget's configuration step, RESULT_OK with the widget id
		// tells the host to keep the widget.
		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * Pushes a bare widget_events layout with no title, click intents or list adapter; the full
	 * content comes from the onUpdate started by the broadcast.
	 */
	private void updateWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(),
				R.layout.widget_events);
		appWidgetManager.updateAppWidget(this.mWidgetId, remoteViews);
	}

}
