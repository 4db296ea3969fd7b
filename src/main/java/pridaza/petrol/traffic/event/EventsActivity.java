/*
 * Shows the traffic and weather events along one saved route, chosen by the route id extra.
 * displayData reads the route from the database and fills the header with its alarm time and
 * stops, then makeRequest fetches traffic data. That result builds the list adapter from events
 * near the route and starts one weather request per sampled route point, and each weather result
 * is appended to the same adapter. Every request carries TAG, so onStop can cancel them all and
 * onStart can send them again. The loader view shows progress, then either hides once events exist
 * or shows a message on error or when nothing was found.
 */
package pridaza.petrol.traffic.event;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Api;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.RequestTask;
import pridaza.petrol.api.directions.model.LatLng;
import pridaza.petrol.api.traffic.model.Event;
import pridaza.petrol.api.traffic.model.Promet;
import pridaza.petrol.api.weather.WeatherListEvent;
import pridaza.petrol.api.weather.WeatherResponse;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.TrafficActivity;
import pridaza.petrol.traffic.alarm.Alarm;
import pridaza.petrol.traffic.alarm.AlarmService;
import pridaza.petrol.traffic.db.model.Location;
import pridaza.petrol.traffic.db.model.Route;
import pridaza.petrol.traffic.route.AddRouteActivity;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventsActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String EXTRAS_ROUTE_ID = "route_id";
	public static final String EXTRA_FROM_NOTIFICATION = "from_notification";
	/**
	 * Offset given to getEventsOnRoad when matching traffic events to the route;
	 * RouteEventsService uses the same value, so both list the same events.
	 */
	public static final float ROAD_OFFSET = 0.1f;
	/**
	 * Route distance per weather sample: the route distance divided by this, but at least one,
	 * gives the number of weather requests.
	 */
	public static final int WEATHER_CHECK_DISTANCE = 30000;

	private static final String TAG = "EventsActivity";

	private Route mRoute;
	private long mRouteId;

	private DatabaseHelper mHelper;

	private ListView mListView;
	private Loader mLoader;
	private TextView mAlarmView;
	private View mFooterView;

	private EventsAdapter mAdapter;
	private Promet mPromet;
	private List<RequestTask> mWeatherProviders;
	/**
	 * Set in onStop when a load was still in progress, so that onStart can repeat it.
	 */
	private boolean mReload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_events);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		mRouteId = extras.getLong(EXTRAS_ROUTE_ID);

		// When the screen is opened from the notification, the running alarm is stopped through
		// AlarmService.
		if (extras.getBoolean(EXTRA_FROM_NOTIFICATION, false)) {
			AlarmService.stopAlarm();
		}
		mHelper = Utils.getHelper(this);

		mListView = (ListView) findViewById(android.R.id.list);
		mAlarmView = (TextView) findViewById(R.id.alarm);

		mLoader = new Loader((FrameLayout) findViewById(android.R.id.empty));
		// Tapping the loader, for example after an error message, sends the traffic request again
		// through onClick.
		mLoader.setOnClickListener(this);

		displayData();
		mListView.setOnItemClickListener(this);
	}

	private void displayData() {
		RuntimeExceptionDao<Route, Long> routeDao = mHelper.getRouteDataDao();
		mRoute = routeDao.queryForId(mRouteId);

		// Route.TIME_DISABLED means the route has no alarm time; otherwise the stored time is
		// shown as hours and minutes.
		if (mRoute.getTime() == Route.TIME_DISABLED) {
			mAlarmView.setVisibility(View.GONE);
		} else {
			DateFormat format = new SimpleDateFormat("HH:mm");
			mAlarmView.setText(format.format(new Date(mRoute.getTime())));

		}
		// The first stop is the origin, the last is the destination and any between form the via
		// line; for example stops A, B, C, D give origin A, destination D and via "B, C". With a
		// single stop only the origin shows, and the arrow hides unless there are at least two
		// stops.
		List<Location> locations = new ArrayList<Location>(mRoute.getLocations());
		TextView tv = (TextView) findViewById(R.id.origin);
		if (locations.size() > 0) {
			tv.setText(locations.get(0).getLocation());
		} else {
			tv.setVisibility(View.GONE);
		}

		tv = (TextView) findViewById(R.id.destination);
		if (locations.size() > 1) {
			tv.setText(locations.get(locations.size() - 1).getLocation());
		} else {
			findViewById(R.id.arrow).setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		}

		tv = (TextView) findViewById(R.id.via);
		if (locations.size() > 2) {
			// The text is parsed as HTML, so the via_bold prefix may carry markup.
			StringBuilder sb = new StringBuilder(getString(R.string.via_bold));
			for (int i = 1; i < locations.size() - 1; i++) {
				if (i > 1) {
					sb.append(", ");
				}
				sb.append(locations.get(i).getLocation());
			}
			tv.setText(Html.fromHtml(sb.toString()));
		} else {
			tv.setVisibility(View.GONE);
		}
		// Runs once per creation; later reloads come from onStart or from a tap on the loader.
		makeRequest();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
		// Loads again what onStop cancelled before it arrived.
		if (mReload) makeRequest();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops pending traffic and weather requests tagged with this screen once it is no longer
		// visible. onStart requests them again if the traffic or a weather result was still due.
		mReload = mLoader.getView().getVisibility() == View.VISIBLE && !mLoader.isError()
				|| mWeatherProviders != null && !areAllWeatherEventsFinished(null);
		PetrolApp.get().getApi().cancel(TAG);
		Utils.endAnalyticsTracking(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_traffic_events, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			NavUtils.navigateUpFromSameTask(this);
			FlurryAgent.logEvent("Traffic events up");
			return true;
		}
		case R.id.action_add_route: {
			Intent intent = new Intent(this, AddRouteActivity.class);
			startActivity(intent);

			FlurryAgent.logEvent("Traffic events add");
			return true;
		}
		case R.id.action_edite: {
			Intent intent = new Intent(this, AddRouteActivity.class);
			// Unlike the add action, this one passes the current route id to AddRouteActivity.
			intent.putExtra("route_id", mRouteId);
			startActivity(intent);

			FlurryAgent.logEvent("Traffic events edit");
			return true;
		}
		case R.id.action_delete: {
			RuntimeExceptionDao<Route, Long> routeDao = mHelper.getRouteDataDao();
			// Deleting removes the row, its scheduled alarm and any widget bound to it. It then
			// starts TrafficActivity with CLEAR_TOP, which clears the activities above it if it is
			// already on the stack.
			routeDao.deleteById(mRouteId);
			Alarm.cancelAlarm(this, mRouteId);
			updateWidgetDelete();

			Intent i = new Intent(this, TrafficActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

			FlurryAgent.logEvent("Traffic events delete");
			return true;
		}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void updateWidgetDelete() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		// Zero means no widget was found, because the later check only updates ids above 0.
		int widgetId = 0;
		// get events widgets
		String refs = sp.getString("widget_prefs", "{}");
		Type type = new TypeToken<HashMap<Integer, Long>>() {
		}.getType();
		Gson gson = new Gson();
		HashMap<Integer, Long> hm = gson.fromJson(refs, type);

		// look for widget with this route
		if (hm.containsValue(mRouteId)) {
			// widget id is the KEY to update later
			Set<Integer> keys = hm.keySet();
			for (int wid : keys) {
				// Only the first widget bound to this route is removed, and the break ends the
				// loop right after the map changes.
				if (hm.get(wid).equals(mRouteId)) {
					widgetId = wid;
					// remove element from map
					hm.remove(widgetId);
					break;
				}
			}
		}

		// put updated stuff to prefs
		editor.putString("widget_prefs", gson.toJson(hm, type));
		editor.commit();

		if (widgetId > 0) {
			// reset the widget that showed the removed route
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			// A fresh widget_events RemoteViews with no data set resets what that widget shows.
			RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget_events);
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	private void executeWeather(pridaza.petrol.api.directions.model.Route route) {
		LatLng[] points = new LatLng[route.getOverviewPolyline().getPath().size()];
		route.getOverviewPolyline().getPath().toArray(points);

		// For example, a distance of 95000 gives numCheck 3; with 120 path points, pointsMargin is
		// 40 and the sampled points are 0, 40 and 80. A distance under 30000 still gives one
		// sample, at the first point.
		int numCheck = (int) (mRoute.getDistance() / WEATHER_CHECK_DISTANCE);
		numCheck = Math.max(1, numCheck);
		int pointsMargin = points.length / numCheck;

		mWeatherProviders = new ArrayList<RequestTask>();

		Api api = PetrolApp.get().getApi();
		for (int i = 0; i < numCheck; i++) {
			LatLng point = points[i * pointsMargin];
			// The index is copied into a final variable so both callbacks can find their own task
			// in mWeatherProviders, which is filled in the same order.
			final int index = i;
			mWeatherProviders.add(api.weather(TAG, point, new Request.OnApiResult<WeatherResponse>() {
				@Override
				public void onApiResult(WeatherResponse result) {
					allWeatherFinished(mWeatherProviders.get(index));
					if (result != null) {
						List<WeatherListEvent> weatherEvents = result.getWeatherEvents();
						for (WeatherListEvent e : weatherEvents) {
							// Duplicates are judged by the event's equals; each new weather event
							// also hides the loader.
							if (!mAdapter.contains(e)) {
								mAdapter.add(e);
								mLoader.setVisibility(View.GONE);
							}
						}
					}
				}
			}, new Request.OnApiError() {
				@Override
				public void onApiError(pridaza.petrol.api.Error error) {
					// An error still marks its task as done first, so the final footer and loader
					// update still happens.
					allWeatherFinished(mWeatherProviders.get(index));
					Toast.makeText(EventsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
				}
			}));
		}
	}

	@Override
	public void onClick(View v) {
		makeRequest();
	}

	private void makeRequest() {
		// Each traffic result replaces mPromet and the adapter; the route is read from the
		// database again rather than reusing mRoute.
		PetrolApp.get().getApi().promet(TAG, new Request.OnApiResult<Promet>() {
			@Override
			public void onApiResult(Promet result) {
				mPromet = result;
				RuntimeExceptionDao<Route, Long> routeDao = mHelper.getRouteDataDao();
				final pridaza.petrol.api.directions.model.Route route = new pridaza.petrol.api.directions.model.Route(
						routeDao.queryForId(mRouteId));

				// in background execute weather and update events list
				executeWeather(route);

				List<Event> events = route.getEventsOnRoad(mPromet.getDogodki().getDogodek(), ROAD_OFFSET);
				List<EventsAdapter.ListEvent> evn = Route.getEnabledEvents(EventsActivity.this, events);

				// Only traffic events decide here. No traffic events while weather is still
				// pending leaves the progress showing, and allWeatherFinished settles the loader
				// later.
				if (evn.size() > 0) {
					mLoader.setVisibility(View.GONE);
				} else if (areAllWeatherEventsFinished(null)) {
					// no traffic events and no weather results pending
					mLoader.showMessage(R.string.no_events, false);
				}

				// A new adapter is made on every load, and the weather callbacks add to this one.
				mAdapter = new EventsAdapter(EventsActivity.this, evn);
				mListView.setAdapter(mAdapter);
			}
		}, new Request.OnApiError() {
			@Override
			public void onApiError(pridaza.petrol.api.Error error) {
				mLoader.showMessage(error.getMessage(), true);
			}
		});
		// Progress is shown right after the request is sent, and the callbacks replace it.
		mLoader.showProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check makes the helper release happen once, even if onDestroy runs again.
		if (mHelper != null) {
			OpenHelperManager.releaseHelper();
			mHelper = null;
		}
	}

	/**
	 * Tasks count as finished when their status is FINISHED or when they are the given current task.
	 */
	private boolean areAllWeatherEventsFinished(RequestTask current) {
		boolean allFinished = true;
		for (RequestTask p : mWeatherProviders) {
			// A null current matches no task, so only a real FINISHED status counts; an empty
			// provider list counts as all finished.
			if (!(p.getStatus() == AsyncTask.Status.FINISHED || current != null && p == current)) {
				allFinished = false;
				break;
			}
		}
		return allFinished;
	}

	/**
	 * Runs after each weather result or error. Once no task is pending it removes the footer, then either
	 * hides the loader or shows the no-events message.
	 */
	private void allWeatherFinished(RequestTask weather) {
		if (areAllWeatherEventsFinished(weather)) {
			mListView.removeFooterView(mFooterView);
			// The count covers both traffic and weather items in the adapter.
			if (mAdapter.getCount() == 0) {
				mLoader.showMessage(R.string.no_events, false);
			} else {
				mLoader.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		Intent eventIntent;
		// Ids come from EventsAdapter.getItemId: positive ids open the traffic event screen, and
		// zero or negative ids open the weather event screen.
		if (id > 0) {
			eventIntent = new Intent(this, TraficEventActivity.class);
			eventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			eventIntent.putExtra("event_id", id);
			eventIntent.putExtra("route_ed", mRouteId);
		} else {
			eventIntent = new Intent(this, WeatherEventActivity.class);
			eventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			eventIntent.putExtra("event_id", id);
			eventIntent.putExtra(WeatherEventActivity.EXTRA_ROUTE_ID, mRouteId);
		}

		Map<String, String> params = new HashMap<String, String>(1);
		params.put("id", Long.toString(id));
		FlurryAgent.logEvent("Traffic events click", params);
		startActivity(eventIntent);
	}
}
