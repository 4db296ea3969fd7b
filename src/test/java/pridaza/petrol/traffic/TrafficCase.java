/*
 * Serves as the shared base for the traffic tests. Before each test it puts the known places and a
 * 10-degree weather station on server. Its static helpers build feed JSON, open the routes the
 * user's way, click by text, hold back background work and save routes through the real preview.
 * saveRoute relies on previewShown, which tests also poll with waitFor.
 */
package pridaza.petrol.traffic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.db.model.Route;
import pridaza.petrol.traffic.route.FindRouteActivity;

import static org.robolectric.Shadows.shadowOf;

/** Traffic tests: places the directions know, events and weather on the server, and routes saved as the app saves them. */
abstract class TrafficCase extends AppTest {

	/** The middle of the route from Ljubljana to Kranj (on the replacement server a great-circle arc); 0.001 degrees north of it is 52 m off the route. */
	static final double[] MIDWAY = { 46.1479, 14.4308 };

	/**
	 * Holds the members of a JSON object without its braces, so a test can add places after them,
	 * as RoutesTest does for a street address.
	 */
	static final String PLACES = "\"Ljubljana\":[46.0569,14.5058],\"Maribor\":[46.5547,15.6459],\"Kranj\":[46.2389,14.3556],\"Celje\":[46.2309,15.2604]";

	/**
	 * Runs before each test, so every test starts with these places and 10 degrees; a test calls
	 * weather again to change the temperature.
	 */
	@Before
	public void places() {
		server.put("places.json", "{" + PLACES + "}");
		weather(10);
	}

	/** One traffic event of the feed. */
	static String event(long id, double lat, double lng, String cause, String text) {
		// Locale.US keeps a dot in %f, so 46.1479 becomes 46.147900. y_wgs takes the latitude and
		// x_wgs the longitude.
		return String.format(Locale.US, "{\"id\":%d,\"y_wgs\":%f,\"x_wgs\":%f,\"vzrok\":\"%s\",\"opis\":\"%s\",\"cesta\":\"A1\","
				+ "\"prioriteta\":1,\"prioritetaCeste\":1}", id, lat, lng, cause, text);
	}

	void events(String... events) {
		// With no arguments the feed has an empty event list; updated is a fixed time.
		server.put("traffic.json", "{\"dogodki\":{\"dogodek\":[" + String.join(",", events) + "]},\"updated\":1390000000000}");
	}

	/** One weather station at Ljubljana, the route's start, with this temperature. */
	void weather(double temp) {
		server.put("weather.json", "[{\"name\":\"Ljubljana\",\"lat\":46.0569,\"lng\":14.5058,\"type\":1,\"main\":{\"temp\":" + temp + "}}]");
	}

	/** Whether the route preview shows a route and its OK button. */
	static boolean previewShown(FindRouteActivity find) {
		GoogleMap map = ((SupportMapFragment) find.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		View ok = find.findViewById(R.id.action_ok);
		return !map.getPolylines().isEmpty() && ok != null && ok.isEnabled();
	}

	/** Opens the routes as a user does: in Slovenia, the dashboard's side menu, then its Traffic item. */
	static TrafficActivity routes() {
		chosen(0, 0);
		prefs().edit().putBoolean("dashTutHasBeenShown", true).commit();
		return fromMenu(R.string.module_trafic, TrafficActivity.class);
	}

	/** Clicks the view that shows this text. */
	static void clickText(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match; when nothing matches, get(0) throws IndexOutOfBoundsException.
		found.get(0).performClick();
	}

	/** Today at this time of day, in milliseconds, as the route form gives it. */
	static long at(int hour, int minute) {
		// Seconds and milliseconds stay as they are now, and the time may already be past: at
		// 12:34:56, at(7, 0) gives 07:00:56 today.
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		return time.getTimeInMillis();
	}

	/** Runs a step whose requests get no answer before the next step, as on a slow network. */
	static void slowly(Runnable step) {
		// AsyncTasks started inside step queue on a paused executor that nothing here runs;
		// passing null then ends the override for later steps.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		step.run();
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/** Saves a route through the route preview, opened with the extras the route form gives it; returns its id. */
	static long saveRoute(String origin, String destination, long time, String... via) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindRouteActivity.class).putExtra("via", via)
				.putExtra("origin", origin).putExtra("destination", destination).putExtra("time", time).putExtra("route_id", 0L);
		FindRouteActivity find = Robolectric.buildActivity(FindRouteActivity.class, intent).setup().get();
		waitFor(() -> previewShown(find));
		find.findViewById(R.id.action_ok).performClick();
		// Takes the intent the save started off the queue, so later follow and peek calls see only
		// what the test itself starts.
		shadowOf(find).getNextStartedActivity();
		DatabaseHelper helper = Utils.getHelper(find);
		List<Route> routes = helper.getRouteDataDao().queryForAll();
		OpenHelperManager.releaseHelper();
		// The route just saved is taken to be the last one queryForAll returns.
		return routes.get(routes.size() - 1).getId();
	}
}
