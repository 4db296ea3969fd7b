/*
 * Collects the traffic and weather events for one saved route synchronously, for subclasses of
 * this abstract IntentService that work in the background. getEvents loads the route and releases
 * the database helper, then requests traffic data and keeps the events near the route. It then
 * appends weather alerts from points sampled along the route, in the same way as EventsActivity.
 * Requests carry TAG so that onDestroy can cancel any still outstanding.
 */
package pridaza.petrol.traffic.event;

import android.app.IntentService;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.RequestHandler;
import pridaza.petrol.api.directions.model.LatLng;
import pridaza.petrol.api.traffic.TrafficRequest;
import pridaza.petrol.api.traffic.model.Event;
import pridaza.petrol.api.traffic.model.Promet;
import pridaza.petrol.api.weather.WeatherListEvent;
import pridaza.petrol.api.weather.WeatherRequest;
import pridaza.petrol.api.weather.WeatherResponse;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.db.model.Route;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class RouteEventsService extends IntentService {
	private static final String TAG = "RouteEventsService";

	public RouteEventsService(String name) {
		super(name);
	}

	/**
	 * Returns null when the id is below 1, when the route is missing or when it has no overview
	 * polyline; otherwise it returns a list, which may be empty. The helper is released before any
	 * web request is made.
	 */
	public static List<EventsAdapter.ListEvent> getEvents(Context context, long routeId) {
		DatabaseHelper helper = Utils.getHelper(context);
		RuntimeExceptionDao<Route, Long> routeDao = helper.getRouteDataDao();
		List<EventsAdapter.ListEvent> evn = null;

		if (routeId < 1) {
			OpenHelperManager.releaseHelper();
			return evn;
		}

		pridaza.petrol.api.directions.model.Route route;
		Promet promet;
		Route dbRoute = routeDao.queryForId(routeId);

		if (dbRoute == null) {
			OpenHelperManager.releaseHelper();
			return evn;
		}

		route = new pridaza.petrol.api.directions.model.Route(dbRoute);
		// release helper but do not quit the service, continue doing web requests
		OpenHelperManager.releaseHelper();

		if (route == null || route.getOverviewPolyline() == null) {
			return evn;
		}

		long distance = dbRoute.getDistance();
		RequestHandler rh = new RequestHandler(context);
		TrafficRequest request = new TrafficRequest(TAG, null, new Request.OnApiError() {
			@Override
			public void onApiError(pridaza.petrol.api.Error error) {
				Log.e(TAG, "Error retrieving traffic data", error);
			}
		});
		// This is a blocking call. A null result, or one without getDogodki, gives an empty
		// traffic list, so weather alerts are still added.
		promet = rh.getResult(request);
		List<Event> events;
		if (promet != null && promet.getDogodki() != null) {
			events = route.getEventsOnRoad(promet.getDogodki().getDogodek(), EventsActivity.ROAD_OFFSET);
		} else {
			// empty events list
			events = new ArrayList<Event>();
		}

		evn = Route.getEnabledEvents(context, events);

		evn.addAll(getWeatherAlerts(context, route, distance));
		return evn;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PetrolApp.get().getApi().cancel(TAG);
	}

	private static List<EventsAdapter.ListEvent> getWeatherAlerts(Context context,
			pridaza.petrol.api.directions.model.Route route, long distance) {
		List<EventsAdapter.ListEvent> alerts = new ArrayList<EventsAdapter.ListEvent>();

		// determine how many times we need to ask weather service, depending on route distance
		LatLng[] points = new LatLng[route.getOverviewPolyline().getPath().size()];
		route.getOverviewPolyline().getPath().toArray(points);

		// Uses the same sampling as EventsActivity: for example, a distance of 65000 gives 2
		// checks, at point 0 and at half the path length.
		int numCheck = (int) (distance / EventsActivity.WEATHER_CHECK_DISTANCE);
		numCheck = Math.max(1, numCheck);
		int pointsMargin = points.length / numCheck;

		// cache request handler
		RequestHandler rh = new RequestHandler(context);
		for (int i = 0; i < numCheck; i++) {
			LatLng point = points[i * pointsMargin];
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("lat", Double.toString(point.getLat())));
			params.add(new BasicNameValuePair("lng", Double.toString(point.getLng())));
			// Each point sends its coordinates together with cnt=1.
			params.add(new BasicNameValuePair("cnt", Integer.toString(1)));
			WeatherRequest request = new WeatherRequest(TAG, params, null, new Request.OnApiError() {
				@Override
				public void onApiError(pridaza.petrol.api.Error error) {
					Log.w(TAG, "Error retrieving weather data", error);
				}
			});

			WeatherResponse result = rh.getResult(request);
			// A failed point is skipped while the other points are still requested.
			if (result == null) {
				continue;
			}

			List<WeatherListEvent> weatherEvents = result.getWeatherEvents();
			for (WeatherListEvent e : weatherEvents) {
				if (!alerts.contains(e)) {
					alerts.add(e);
				}
			}
		}

		// Duplicates across points are removed before the list is filtered through
		// getEnabledWeatherEvents.
		return Route.getEnabledWeatherEvents(context, alerts);
	}

}
