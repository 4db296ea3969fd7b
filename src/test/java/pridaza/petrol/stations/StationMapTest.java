/*
 * Drives the stations map screen under Robolectric against the test server filled by putStations,
 * with the device placed next to the closed Dunajska station. Each test waits for the three
 * markers and then acts through the real views: the route toggle, the open-only and property
 * filters, the info window and the lifecycle controller. The chosen route target shows up as
 * coordinates in the directions request recorded by the server log. Tests that need late answers
 * take requests from holdRequests and pass them to send, then idle the main looper so the
 * callbacks run before the asserts.
 */
package pridaza.petrol.stations;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import pridaza.petrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationMapTest extends StationsTest {

	/**
	 * Reaches the GoogleMap through the MapFragment in the map container. If the fragment is
	 * absent, the call fails with a NullPointerException instead of returning null.
	 */
	private static GoogleMap map(MapActivity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Searches every marker by title, hidden ones included, since the filter test checks isVisible
	 * on hidden markers. A missing title fails with an AssertionError that names it.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals(title)) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	/** Lets the top bar slide out and back, swapping what it shows. */
	private static void slideBar() {
		// Runs two seconds of main-looper time at once, so the posted steps of the bar's slide
		// finish before the visibility checks that follow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void marksStationsAndTheNearestOpenOneAndRoutesThere() {
		chosen(1, 0);
		putStations();
		locate(46.086, 14.517); // at Dunajska, which is closed
		MapActivity activity = fromMenu(R.string.module_gas_stations_map, MapActivity.class);
		GoogleMap map = map(activity);
		waitFor(() -> map.getMarkers().size() == 3);
		// Dunajska, at 46.085 14.516, is far nearer than Celovska, at 46.079 14.487, but its only
		// timetable entry is HOLIDAYS 08:00-12:00. The nearest-open icon therefore goes to
		// Celovska, and Kranj is open but farther.
		assertEquals(R.drawable.ic_map_opened_nearest_normal, marker(map, "Celovska").getIcon().getResourceId());
		assertEquals(R.drawable.ic_map_closed_normal, marker(map, "Dunajska").getIcon().getResourceId());
		assertEquals(R.drawable.ic_map_opened_normal, marker(map, "Kranj").getIcon().getResourceId());
		assertEquals("3", text(activity.getWindow().getDecorView(), R.id.num_stations));

		// The route runs from the device to Celovska: the first polyline point has 46.086, the
		// last has 46.079, and the directions request carries both pairs.
		activity.findViewById(R.id.route).performClick();
		waitFor(() -> map.getPolylines().size() == 1);
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		assertEquals(46.086, route.get(0).latitude, 1e-5);
		assertEquals(46.079, route.get(route.size() - 1).latitude, 1e-5);
		assertTrue(server.log().contains("GET /directions {origin=46.086 14.517, destination=46.079 14.487, sensor=false, mode=driving}"));
		// The map screen shows bare figures, where the dashboard tile shows 2.4 km and 0:02 h.
		assertEquals("2.4", text(activity.getWindow().getDecorView(), R.id.distance));
		assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time));
		slideBar();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.directions).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.info).getVisibility());

		// The info-window listener registered on the map is called directly with Kranj's marker,
		// and the detail opened is Kranj's, not the route target's.
		marker(map, "Kranj").showInfoWindow();
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, "Kranj"));
		GasStationActivity detail = follow(activity, GasStationActivity.class);
		assertEquals("Kranj", text(detail.getWindow().getDecorView(), R.id.title));
	}

	@Test
	public void filtersCountTheVisibleStationsAndTheRouteGoesToTheNearestVisibleOpenOne() {
		chosen(1, 0);
		putStations();
		locate(46.086, 14.517);
		MapActivity activity = launch(MapActivity.class);
		GoogleMap map = map(activity);
		ListView filters = (ListView) activity.findViewById(R.id.list);
		// The filter clicks below need the property list, so the wait covers its adapter as well
		// as the markers.
		waitFor(() -> map.getMarkers().size() == 3 && filters.getAdapter() != null);
		View root = activity.getWindow().getDecorView();

		// The show button toggles: the first click leaves only Celovska and Kranj, and the second
		// restores all three before the property filter.
		activity.findViewById(R.id.show).performClick(); // open only
		assertFalse(marker(map, "Dunajska").isVisible());
		assertEquals("2", text(root, R.id.num_stations));
		activity.findViewById(R.id.show).performClick();
		// Only Kranj carries property 3, Restaurant.
		filters.performItemClick(null, 1, 1); // restaurant
		assertEquals("Restaurant", text(root, R.id.enabled_filters));
		assertEquals("1", text(root, R.id.num_stations));
		assertTrue(marker(map, "Kranj").isVisible());
		assertFalse(marker(map, "Celovska").isVisible());

		// With Celovska filtered out, the nearest visible open station is Kranj, so the
		// destination becomes 46.245 14.364 even though Celovska is nearer.
		activity.findViewById(R.id.route).performClick();
		waitFor(() -> map.getPolylines().size() == 1);
		assertTrue(server.log().contains("GET /directions {origin=46.086 14.517, destination=46.245 14.364, sensor=false, mode=driving}"));
		slideBar();
		// Turning the route off hides the polyline rather than removing it, which is why get(0)
		// still exists.
		activity.findViewById(R.id.route).performClick(); // off
		assertFalse(map.getPolylines().get(0).isVisible());
		slideBar();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.info).getVisibility());

		// Filters must all match: Celovska has car wash and shop and Kranj only restaurant, so the
		// count is 0 and the route button is disabled.
		filters.performItemClick(null, 0, 0); // and car wash: no station has both
		assertEquals("Car wash, Restaurant", text(root, R.id.enabled_filters));
		assertEquals("0", text(root, R.id.num_stations));
		assertFalse(activity.findViewById(R.id.route).isEnabled());

		activity.findViewById(R.id.terrain).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		activity.findViewById(R.id.terrain).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void withoutAnOpenStationThereIsNoRoute() {
		chosen(1, 0);
		putStations();
		// Station 1 gets an empty list, station 3 only a HOLIDAYS entry and station 2 no entry, so
		// every marker is expected to be closed.
		server.put("timetables.json", "{\"1\": [], \"3\": [{\"date\": \"HOLIDAYS\", \"time\": \"00:00-24:00\"}]}");
		locate(46.086, 14.517);
		MapActivity activity = launch(MapActivity.class);
		GoogleMap map = map(activity);
		waitFor(() -> map.getMarkers().size() == 3);
		for (Marker marker : map.getMarkers()) {
			assertEquals(R.drawable.ic_map_closed_normal, marker.getIcon().getResourceId());
		}

		ToggleButton route = (ToggleButton) activity.findViewById(R.id.route);
		// The refused route gives one toast, puts the toggle back off and draws no polyline.
		route.performClick();
		assertEquals("No open station to go to.", toast());
		assertFalse(route.isChecked());
		assertTrue(map.getPolylines().isEmpty());
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(locate(46.09, 14.52)); // route mode is off: nothing more is asked
		// Idling delivers the new fix, and the toast count must still be one.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void loadsOnReturnWhenLeftBeforeTheStationsCameAndTheRouteFollowsTheDevice() {
		chosen(1, 0);
		putStations();
		List<Runnable> held = holdRequests();
		// setup runs through resume with no fix known, and the activity is stopped before any held
		// request is sent.
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
		controller.pause().stop();
		locate(46.086, 14.517);
		controller.restart().resume(); // back before anything came, with a fix by now
		// After the restart the released answers must still mark the stations and give the
		// property list its three entries.
		send(held);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = map(controller.get());
		assertEquals(R.drawable.ic_map_opened_nearest_normal, marker(map, "Celovska").getIcon().getResourceId());
		assertEquals(3, ((ListView) controller.get().findViewById(R.id.list)).getAdapter().getCount());
		// The directions request is held too, so a second send is needed before the polyline
		// appears.
		controller.get().findViewById(R.id.route).performClick();
		send(held);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, map.getPolylines().size());

		LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(locate(46.2, 14.4)); // driven on, nearer Kranj
		shadowOf(Looper.getMainLooper()).idle();
		// The new fix makes Kranj the nearest open station, so directions are asked from 46.2 14.4
		// to Kranj.
		send(held);
		assertTrue(server.log().contains("GET /directions {origin=46.2 14.4, destination=46.245 14.364, sensor=false, mode=driving}"));
		// After a full stop and restart, route mode still follows the device, and a further fix
		// asks for directions again.
		controller.pause().stop().restart().resume();
		shadowOf(manager).simulateLocation(locate(46.24, 14.36));
		shadowOf(Looper.getMainLooper()).idle();
		send(held);
		assertTrue(server.log().contains("GET /directions {origin=46.24 14.36, destination=46.245 14.364, sensor=false, mode=driving}"));
	}

	@Test
	public void theSideMenuWaitsForTheStationsAndARetryMarksEachStationOnce() {
		chosen(1, 0);
		// Only the timetable is put here, so the first stations request fails.
		server.put("timetables.json", "{\"1\": [{\"date\": \"OPENED\"}]}");
		locate(46.086, 14.517);
		List<Runnable> held = holdRequests();
		MapActivity activity = launch(MapActivity.class);
		// Both buttons are pressed before any station is known, so routing finds nothing open.
		activity.findViewById(R.id.show).performClick(); // open only, before the stations came
		activity.findViewById(R.id.route).performClick();
		assertEquals("No open station to go to.", toast());

		held.remove(1).run(); // the timetable comes, then the stations fail
		shadowOf(Looper.getMainLooper()).idle();
		// putStations fills the server only after the failure, and the click on the message frame
		// retries the load.
		send(held);
		shadowOf(Looper.getMainLooper()).idle();
		putStations();
		activity.findViewById(android.R.id.content).findViewById(R.id.message_frame).performClick();
		send(held);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly three markers after the retry means each station is marked once.
		assertEquals(3, map(activity).getMarkers().size());
	}
}
