/*
 * Checks the gas station detail screen reached from the station list. It covers the screen's texts
 * and status colour and the station image fetched from the server. It also covers the actions the
 * screen starts: dial, share to TellerActivity, and show on map with a single marker. A second
 * test builds the screen straight from an intent with an empty Timetable, to check that it reads
 * as closed and hides the working hours row.
 */
package pridaza.petrol.stations;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.List;

import pridaza.petrol.R;
import pridaza.petrol.api.petrol.gas_station.GasStation;
import pridaza.petrol.api.petrol.gas_station.Timetable;
import pridaza.petrol.teller.TellerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationDetailTest extends StationsTest {

	@Test
	public void showsStationCallsShowsOnMapAndShares() {
		chosen(1, 0);
		putStations();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real PNG is served so the image view gets a drawable it can decode.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server.put("images/station.png", png.toByteArray());
		ListActivity list = fromMenu(R.string.module_gas_stations_list, ListActivity.class);
		waitFor(() -> list.getListAdapter() != null);
		// Row 1 is Dunajska, the second station in the list's order.
		shadowOf(list.getListView()).performItemClick(1);
		GasStationActivity detail = follow(list, GasStationActivity.class);
		View root = detail.getWindow().getDecorView();

		assertEquals("Dunajska", text(root, R.id.title));
		assertEquals("Closed", text(root, R.id.status));
		// The closed status text is drawn in state_closed.
		assertEquals(detail.getResources().getColor(R.color.state_closed), ((TextView) root.findViewById(R.id.status)).getCurrentTextColor());
		assertEquals("Holidays 08:00-12:00", text(root, R.id.working_hours));
		assertEquals("Dunajska cesta 150", text(root, R.id.address));
		assertEquals("01 500 2000", text(root, R.id.phone));
		assertEquals("Shop", text(root, R.id.offers));
		assertEquals("01 500 2001", text(root, R.id.fax));
		// The image comes after the screen is shown, so the test waits for it and then confirms it
		// was fetched with a GET.
		waitFor(() -> ((ImageView) root.findViewById(R.id.image)).getDrawable() != null);
		assertTrue(server.log().contains("GET /images/station.png"));

		root.findViewById(R.id.call).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The tel URI keeps the space after the colon and the spaces in the number, just as the
		// screen builds it.
		assertEquals("tel: 01 500 2000", dial.getData().toString());

		shadowOf(detail).clickMenuItem(R.id.action_share);
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(TellerActivity.class.getName(), share.getComponent().getClassName());
		// The gas_station_id extra carries the title Dunajska, not a numeric id.
		assertEquals("Dunajska", share.getStringExtra("gas_station_id"));

		((ViewGroup) root.findViewById(R.id.row_address)).getChildAt(2).performClick(); // show on map
		// The third child of the address row opens the map screen with this one station on it.
		ShowOnMapActivity onMap = follow(detail, ShowOnMapActivity.class);
		List<Marker> markers = ((MapFragment) onMap.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
		assertEquals(1, markers.size());
		assertEquals("Dunajska", markers.get(0).getTitle());
		assertEquals(46.085, markers.get(0).getPosition().latitude, 1e-9);
		// A closed station uses the closed marker icon, and its info window is already open.
		assertEquals(R.drawable.ic_map_closed_normal, markers.get(0).getIcon().getResourceId());
		assertTrue(markers.get(0).isInfoWindowShown());
	}

	@Test
	public void aTimetableWithoutItsCalculatedHoursShowsClosed() {
		chosen(1, 0);
		GasStation station = new Gson().fromJson("{\"id\": 1, \"title\": \"Celovska\"}", GasStation.class);
		// A bare Timetable has none of the calculated hours, which the screen treats as closed.
		Intent intent = new Intent().putExtra("gas_station", station).putExtra("timetable", new Timetable());
		View root = Robolectric.buildActivity(GasStationActivity.class, intent).setup().get().getWindow().getDecorView();
		assertEquals("Closed", text(root, R.id.status));
		// With no hours to show, the working hours row is hidden, not left empty.
		assertEquals(View.GONE, root.findViewById(R.id.row_working_hours).getVisibility());
	}
}
