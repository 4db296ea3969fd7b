/*
 * Checks the dashboard tiles built on the station and price data: the map tile, the
 * nearest-station tiles and the fuel price tiles. dash places the given activity classes in tile
 * slots, and tiles are read through tile and tileFragment. The map tile's position comes from the
 * map's own location listener, so those tests feed the fix to it. The nearest-station tiles use
 * the fix that locate stores in the location manager. An error counts only while the tile's
 * message frame is shown.
 */
package pridaza.petrol.stations;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.gas_prices.GasPricesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationTilesTest extends StationsTest {

	/**
	 * The map tile keeps its map in a child SupportMapFragment tagged map inside the slot's tile
	 * fragment.
	 */
	private static GoogleMap map(DashActivity dash, int slot) {
		return ((SupportMapFragment) tileFragment(dash, slot).getChildFragmentManager().findFragmentByTag("map")).getMap();
	}

	/**
	 * Returns null while the message frame is not on screen, so a hidden stale message never
	 * passes as an error.
	 */
	private static String error(View tile) {
		View message = tile.findViewById(R.id.message_frame);
		return message.isShown() ? text(tile, R.id.message) : null;
	}

	@Test
	public void mapTileMarksTheNearestOpenStationAndShowsTheWayThere() {
		chosen(1, 0);
		putStations();
		DashActivity dash = dash(MapActivity.class);
		GoogleMap map = map(dash, 0);
		waitFor(() -> map.getMarkers().size() == 3);

		Location here = locate(46.086, 14.517); // at Dunajska, which is closed
		map.getOnMyLocationChangeListener().onMyLocationChange(here); // the map's own location layer
		// A filled distance text means the route to the nearest open station was worked out after
		// the fix.
		waitFor(() -> text(tile(dash, 0), R.id.distance).length() > 0);
		for (Marker marker : map.getMarkers()) {
			// The title is passed as the assert message, so a failure names the marker whose icon
			// is wrong.
			assertEquals(marker.getTitle(), marker.getTitle().equals("Celovska") ? R.drawable.ic_map_opened_nearest_normal
					: marker.getTitle().equals("Kranj") ? R.drawable.ic_map_opened_normal : R.drawable.ic_map_closed_normal,
					marker.getIcon().getResourceId());
		}
		// The tile adds units to the same 2.4 and 0:02 that the map screen shows bare.
		assertEquals("2.4 km", text(tile(dash, 0), R.id.distance));
		assertEquals("0:02 h", text(tile(dash, 0), R.id.time));

		// The tile's click_handler view, not the tile itself, takes the click that opens the map
		// screen.
		tile(dash, 0).findViewById(R.id.click_handler).performClick();
		follow(dash, MapActivity.class);
	}

	@Test
	public void nearestStationTilesShowTheWayToTheNearestOpenOneAndOpenIt() {
		chosen(1, 0);
		putStations();
		locate(46.086, 14.517);
		// null leaves slot 0 empty, so the nearest-station tiles sit in slots 1 and 2.
		DashActivity dash = dash(null, MapActivity.class, MapActivity.class); // the 1x1 and the 1x2 tile
		waitFor(() -> text(tile(dash, 1), R.id.distance).length() > 0 && text(tile(dash, 2), R.id.distance).length() > 0);
		assertEquals("2.4", text(tile(dash, 1), R.id.distance));
		assertEquals("0:02", text(tile(dash, 1), R.id.time));
		assertEquals("Celovska", text(tile(dash, 2), R.id.station));

		// The wide tile opens Celovska, whose OPENED timetable entry reads Open 24 hours.
		tile(dash, 2).performClick();
		GasStationActivity detail = follow(dash, GasStationActivity.class);
		assertEquals("Celovska", text(detail.getWindow().getDecorView(), R.id.title));
		assertEquals("Open 24 hours", text(detail.getWindow().getDecorView(), R.id.working_hours));
	}

	@Test
	public void priceTilesShowTheNewestPriceOfTheChosenFuelAndOpenThePrices() {
		chosen(1, 0);
		// The chosen fuel is stored in prefs under gas, and both price tiles must show it.
		prefs().edit().putString("gas", "diesel").commit();
		server.put("gas_prices.json", "{" + GasPricesTest.SI + "}");
		DashActivity dash = dash(null, GasPricesActivity.class, GasPricesActivity.class); // the 1x1 and the 1x2 tile
		waitFor(() -> text(tile(dash, 1), R.id.price).length() > 0 && text(tile(dash, 2), R.id.price).length() > 0);
		for (int slot = 1; slot <= 2; slot++) {
			assertEquals("Diesel", text(tile(dash, slot), R.id.gas_type));
			assertEquals("1.395", text(tile(dash, slot), R.id.price));
			assertEquals("EUR", text(tile(dash, slot), R.id.currency));
		}

		// Opening the prices from a tile must select the page of the tile's fuel.
		tile(dash, 1).performClick();
		GasPricesActivity prices = follow(dash, GasPricesActivity.class);
		ViewPager pager = (ViewPager) prices.findViewById(R.id.pager);
		waitFor(() -> GasPricesTest.page(pager, "Diesel") != null);
		assertEquals("Diesel", String.valueOf(pager.getAdapter().getPageTitle(pager.getCurrentItem())));
	}

	@Test
	public void mapTileMarksEachStationOnceAfterLeavingAndComingBack() {
		chosen(1, 0);
		putStations();
		// Writes a dashboard holding only the map tile straight into prefs.
		prefs().edit().putString("dash", "[{\"class_name\":\"" + MapActivity.class.getName() + "\"}]").commit();
		ActivityController<DashActivity> controller = Robolectric.buildActivity(DashActivity.class).setup();
		GoogleMap map = map(controller.get(), 0);
		waitFor(() -> map.getMarkers().size() == 3);
		map.getOnMyLocationChangeListener().onMyLocationChange(locate(46.086, 14.517));

		// With requests held across the restart, the reload lands only when sent, and there must
		// still be three markers and one nearest-open icon.
		List<Runnable> held = holdRequests();
		controller.pause().stop().restart().resume();
		send(held);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, map.getMarkers().size());
		for (Marker marker : map.getMarkers()) {
			assertEquals(marker.getTitle().equals("Celovska"), marker.getIcon().getResourceId() == R.drawable.ic_map_opened_nearest_normal);
		}
	}

	@Test
	public void tilesShowAnErrorWithoutAnOpenStation() {
		chosen(1, 0);
		putStations();
		// Every station gets an empty timetable, so none is open.
		server.put("timetables.json", "{\"1\": [], \"2\": [], \"3\": []}");
		Location here = locate(46.086, 14.517);
		DashActivity dash = dash(MapActivity.class, MapActivity.class);
		GoogleMap map = map(dash, 0);
		// The nearest tile shows its error without any map fix, while the map tile shows it only
		// once its listener gets a position.
		waitFor(() -> map.getMarkers().size() == 3 && error(tile(dash, 1)) != null);
		assertEquals("Could not load", error(tile(dash, 1)));

		map.getOnMyLocationChangeListener().onMyLocationChange(here);
		assertEquals("Could not load", error(tile(dash, 0)));
		for (Marker marker : map.getMarkers()) {
			assertEquals(R.drawable.ic_map_closed_normal, marker.getIcon().getResourceId());
		}
	}

	@Test
	public void nearestStationTileShowsAnErrorWithoutALocation() {
		chosen(1, 0);
		putStations();
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With location disabled, the tile must show its error at once.
		shadowOf(manager).setLocationEnabled(false);
		DashActivity dash = dash(null, MapActivity.class);
		assertEquals("Could not load", error(tile(dash, 1)));
		// Waits two seconds so the station requests can answer; their results must neither clear
		// the error nor fill a distance.
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end); // what the requests bring changes nothing
		assertEquals("Could not load", error(tile(dash, 1)));
		assertTrue(text(tile(dash, 1), R.id.distance).isEmpty());
	}
}
