/*
 * Tests the station list. It covers how the list is reached from the dashboard, what each row
 * shows, the amenity filters, the open-only toggle, search, and sorting by distance once a
 * location fix comes. It also covers retry after a failed load and a screen left before its data
 * arrive. All tests serve the same three stations through putStations, except the retry test,
 * which serves them only after the first failure.
 */
package pridaza.petrol.stations;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.List;

import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationListTest extends StationsTest {

	@Test
	public void listsStationsWithOpenStateAndOpensOne() {
		chosen(1, 0);
		putStations();
		DashActivity dash = launch(DashActivity.class);
		tile(dash, 1).performClick(); // the default dashboard's station list tile
		ListActivity list = follow(dash, ListActivity.class);
		waitFor(() -> list.getListAdapter() != null);
		// Rows come as Celovska, Dunajska, Kranj; later tests treat this as the unsorted order.
		assertEquals(Arrays.asList("Celovska", "Dunajska", "Kranj"), rows(list.getListView(), R.id.title));
		assertEquals(Arrays.asList("Celovska cesta 228", "Dunajska cesta 150", "Jezerska cesta 41"), rows(list.getListView(), R.id.address));
		// Dunajska is the one closed station, which the open-only filter and the detail screen
		// rely on.
		assertEquals(Arrays.asList("Open", "Closed", "Open"), rows(list.getListView(), R.id.open_state));

		shadowOf(list.getListView()).performItemClick(1);
		GasStationActivity detail = follow(list, GasStationActivity.class);
		assertEquals("Dunajska", text(detail.getWindow().getDecorView(), R.id.title));
	}

	@Test
	public void filtersByAmenityOpenStateAndSearch() {
		chosen(1, 0);
		putStations();
		ListActivity list = launch(ListActivity.class);
		ListView filters = (ListView) list.findViewById(R.id.list);
		waitFor(() -> list.getListAdapter() != null && filters.getAdapter() != null);
		// The filter list holds the amenities offered, in alphabetical order, so position 2 is
		// Shop.
		assertEquals(Arrays.asList("Car wash", "Restaurant", "Shop"), rows(filters, android.R.id.text1));

		filters.performItemClick(null, 2, 2); // shop
		// Each click on a filter row toggles it. Shop on leaves Celovska and Dunajska, open-only
		// then drops the closed Dunajska, and Shop off leaves the open Celovska and Kranj.
		assertEquals(Arrays.asList("Celovska", "Dunajska"), rows(list.getListView(), R.id.title));
		list.findViewById(R.id.show).performClick(); // open only
		assertEquals(Arrays.asList("Celovska"), rows(list.getListView(), R.id.title));
		filters.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList("Celovska", "Kranj"), rows(list.getListView(), R.id.title));
		// Turns open-only off again so that the search below starts from all three stations.
		list.findViewById(R.id.show).performClick();

		// Builds the options menu by hand on a RoboMenu so the search action view can be driven
		// directly.
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		MenuItem search = menu.findItem(R.id.action_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("JEZERSKA", false);
		// The match ignores case and looks at the address as well: JEZERSKA finds Kranj only
		// through Jezerska cesta.
		assertEquals(Arrays.asList("Kranj"), rows(list.getListView(), R.id.title));
		((SearchView) search.getActionView()).setQuery("dunaj", false);
		// Part of a word matches too: dunaj finds Dunajska.
		assertEquals(Arrays.asList("Dunajska"), rows(list.getListView(), R.id.title));
		search.collapseActionView();
		// Collapsing the search brings back the full list.
		assertEquals(Arrays.asList("Celovska", "Dunajska", "Kranj"), rows(list.getListView(), R.id.title));

		filters.performItemClick(null, 0, 0);
		filters.performItemClick(null, 2, 2); // car wash and shop
		// With Car wash and Shop both on, only stations that offer both remain, here Celovska.
		assertEquals(Arrays.asList("Celovska"), rows(list.getListView(), R.id.title));
	}

	@Test
	public void sortsByDistanceOnceTheLocationIsKnown() {
		chosen(1, 0);
		putStations();
		ListActivity list = launch(ListActivity.class);
		waitFor(() -> list.getListAdapter() != null);
		// Sorting stays disabled until a location is known.
		assertFalse(list.findViewById(R.id.sort).isEnabled());

		LocationManager manager = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(LocationManager.NETWORK_PROVIDER, locate(46.24, 14.36)); // near Kranj
		// Idling the main looper runs the pending work, so the location update has reached the
		// list before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.findViewById(R.id.sort).isEnabled());
		list.findViewById(R.id.sort).performClick();
		// Nearest first from a fix near Kranj: Kranj, then Celovska before Dunajska.
		assertEquals(Arrays.asList("Kranj", "Celovska", "Dunajska"), rows(list.getListView(), R.id.title));
		list.findViewById(R.id.sort).performClick();
		// A second click turns distance sorting off and brings back the first order.
		assertEquals(Arrays.asList("Celovska", "Dunajska", "Kranj"), rows(list.getListView(), R.id.title));
	}

	@Test
	public void retriesAfterAnError() {
		chosen(1, 0);
		ListActivity list = launch(ListActivity.class);
		View loader = list.getListView().getEmptyView();
		// Nothing has been put on the server, so the first load fails and the empty view shows the
		// message frame.
		waitFor(() -> loader.findViewById(R.id.message_frame).getVisibility() == View.VISIBLE);
		assertEquals("Loading failed.", text(loader, R.id.message));

		putStations();
		// Tapping the message frame retries, now that the stations are served.
		loader.findViewById(R.id.message_frame).performClick();
		waitFor(() -> list.getListAdapter() != null);
		assertEquals(Arrays.asList("Celovska", "Dunajska", "Kranj"), rows(list.getListView(), R.id.title));
	}

	@Test
	public void loadsOnReturnWhenLeftBeforeTheStationsCameAndStopsAskingForALocationOnceClosed() {
		chosen(1, 0);
		putStations();
		List<Runnable> held = holdRequests();
		ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
		controller.pause().stop().restart().resume(); // left and back before anything came
		send(held);
		// The held answers are released only after the resume, then the looper is idled, showing
		// that they still reach the resumed screen.
		shadowOf(Looper.getMainLooper()).idle();
		ListActivity list = controller.get();
		assertEquals(Arrays.asList("Celovska", "Dunajska", "Kranj"), rows(list.getListView(), R.id.title));
		// The amenity filter list is filled from the same answer, with its three rows.
		assertEquals(3, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());

		LocationManager manager = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
		// One location listener stays registered while no fix has arrived.
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size()); // no fix yet
		controller.pause().stop().destroy();
		// Destroying the screen removes that listener, so no more location updates are requested.
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}
}
