/*
 * Drives the route screens end to end under Robolectric: the help shown when there are no routes,
 * the add form with its my-location buttons and alarm time, the preview with a via point, and the
 * routes list. A shadow Geocoder (KnownPlace) and the last GPS fix set on ShadowLocationManager
 * stand in for the device's location, while places.json and the other feeds come from
 * TrafficCase's @Before. Results are handed between activities by hand, and waitFor polls wherever
 * the app loads in the background.
 */
package pridaza.petrol.traffic;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.route.AddRouteActivity;
import pridaza.petrol.traffic.route.FindRouteActivity;
import pridaza.petrol.traffic.route.ViaActivity;
import pridaza.petrol.view.ButtonEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoutesTest extends TrafficCase {

	/** The device geocoder: the address of the place it knows, nothing elsewhere. */
	@Implements(Geocoder.class)
	public static class KnownPlace {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Matches within 0.001 degrees of latitude and of longitude of two points. Any other
			// place gives an empty list, and max is ignored.
			List<Address> found = new ArrayList<Address>();
			if (Math.abs(lat - 46.0513) < 0.001 && Math.abs(lng - 14.503) < 0.001) {
				// Two address lines here; the test expects the field to read them joined as "Trg
				// republike 1, Ljubljana".
				Address address = new Address(Locale.US);
				address.setAddressLine(0, "Trg republike 1");
				address.setAddressLine(1, "Ljubljana");
				found.add(address);
			} else if (Math.abs(lat - 46.2389) < 0.001 && Math.abs(lng - 14.3556) < 0.001) {
				// A single line that already holds the whole address, read back unchanged in
				// myLocationOnceLocationIsOn.
				Address address = new Address(Locale.US);
				address.setAddressLine(0, "Glavni trg 1, Kranj");
				found.add(address);
			}
			return found;
		}
	}

	@Test
	public void withoutRoutesTheHelpPointsToAdd() {
		TrafficActivity traffic = routes();
		// With no saved routes, the routes screen starts the help by itself, so the test waits for
		// that start.
		waitFor(() -> shadowOf(traffic).peekNextStartedActivity() != null);
		HelpActivity help = follow(traffic, HelpActivity.class);
		waitFor(() -> true);

		View plus = traffic.findViewById(R.id.action_add_route);
		int[] at = new int[2];
		plus.getLocationInWindow(at);
		View icon = help.findViewById(R.id.icon);
		// The help's icon must be centred on the add button: the x centres and the y centres each
		// agree within 1 px.
		assertEquals(at[0] + plus.getWidth() / 2, icon.getLeft() + icon.getWidth() / 2, 1);
		int[] mark = new int[2];
		icon.getLocationInWindow(mark);
		assertEquals(at[1] + plus.getHeight() / 2, mark[1] + icon.getHeight() / 2, 1);
		clickText(help, R.string.add_new_path);
		follow(help, AddRouteActivity.class);
		assertTrue(help.isFinishing());
	}

	@Test
	@Config(shadows = KnownPlace.class)
	public void addRouteFromMyLocationViaAPointWithAnAlarm() {
		// Adds the address text the geocoder gives for this spot, so the directions can place an
		// origin filled in from the location.
		server.put("places.json", "{" + PLACES + ",\"Trg republike 1, Ljubljana\":[46.0513,14.503]}");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.0513);
		here.setLongitude(14.503);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is on and its last fix is a fresh one at Trg republike, so the inline button of the
		// origin field can use it.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		AddRouteActivity add = launch(AddRouteActivity.class);
		ButtonEditText from = add.findViewById(R.id.from);
		tapInlineButton(from);
		waitFor(() -> from.getText().length() > 0);
		assertEquals("Trg republike 1, Ljubljana", from.getText().toString());
		((TextView) add.findViewById(R.id.to)).setText("Maribor");
		((Switch) add.findViewById(R.id.toggleTime)).setChecked(true);
		// The time picker is the first child of the time_picker frame; 17:30 is the alarm time
		// checked below.
		TimePicker picker = (TimePicker) ((FrameLayout) add.findViewById(R.id.time_picker)).getChildAt(0);
		picker.setCurrentHour(17);
		picker.setCurrentMinute(30);
		add.findViewById(R.id.action_ok).performClick();

		FindRouteActivity find = follow(add, FindRouteActivity.class);
		waitFor(() -> previewShown(find));
		clickText(find, R.string.add_via);
		ViaActivity via = follow(find, ViaActivity.class);
		((TextView) ((ViewGroup) via.findViewById(R.id.viaList)).getChildAt(0)).setText("Celje");
		via.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		// Robolectric does not pass the via screen's result back to a separately built preview, so
		// the test delivers its code and intent by hand.
		shadowOf(find).receiveResult(new Intent(find, ViaActivity.class), shadowOf(via).getResultCode(), shadowOf(via).getResultIntent());
		GoogleMap map = ((SupportMapFragment) find.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Waits for the preview to redraw with the via point, at which point the first line has
		// three points.
		waitFor(() -> previewShown(find) && map.getPolylines().get(0).getPoints().size() == 3);
		find.findViewById(R.id.action_ok).performClick();

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) find.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Calendar ring = Calendar.getInstance();
		ring.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(17, ring.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, ring.get(Calendar.MINUTE));
		// The first ring is the next 17:30 within a day: at 18:00 it would be 17:30 tomorrow, and
		// at 09:00 it would be 17:30 today.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() && alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

		TrafficActivity traffic = follow(find, TrafficActivity.class);
		View row = traffic.getListAdapter().getView(0, null, traffic.getListView());
		assertEquals("Trg republike 1, Ljubljana", ((TextView) row.findViewById(R.id.origin)).getText().toString());
		assertEquals("Maribor", ((TextView) row.findViewById(R.id.destination)).getText().toString());
		// Via points show after the "Preko: " label.
		assertEquals("Preko: Celje", ((TextView) row.findViewById(R.id.via)).getText().toString());
		assertEquals("17:30", ((TextView) row.findViewById(R.id.alarm)).getText().toString());
	}

	@Test
	public void aFailedPreviewCannotBeSaved() {
		AddRouteActivity add = launch(AddRouteActivity.class);
		((TextView) add.findViewById(R.id.from)).setText("Ljubljana");
		add.findViewById(R.id.action_ok).performClick();
		FindRouteActivity find = follow(add, FindRouteActivity.class);
		TextView message = find.findViewById(R.id.message);
		waitFor(() -> message.getText().length() > 0);
		assertEquals(find.getString(R.string.api_error_general), message.getText().toString());
		View ok = find.findViewById(R.id.action_ok);
		assertFalse(ok.isEnabled());
		// Clicking the disabled OK must still save nothing, so the route table stays empty.
		ok.performClick();
		assertTrue(Utils.getHelper(find).getRouteDataDao().queryForAll().isEmpty());
	}

	/** The location buttons work once location is on; a one-line address or none found still fills the field. */
	@Test
	@Config(shadows = KnownPlace.class)
	public void myLocationOnceLocationIsOn() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, a tap on the inline button starts no lookup and shows no toast.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivityController<AddRouteActivity> controller = Robolectric.buildActivity(AddRouteActivity.class).setup();
		ButtonEditText from = controller.get().findViewById(R.id.from);
		ButtonEditText to = controller.get().findViewById(R.id.to);
		tapInlineButton(from);
		assertFalse(from.isLoading());
		assertEquals(0, ShadowToast.shownToastCount());

		here(46.2389, 14.3556);
		// Cycles the form through pause and resume after here() turns GPS on, before tapping it
		// again.
		controller.pause().resume();
		tapInlineButton(from);
		waitFor(() -> !from.isLoading());
		assertEquals("Glavni trg 1, Kranj", from.getText().toString());
		// For a place the geocoder does not know, the field falls back to the coordinates:
		// latitude, then longitude, separated by a space.
		here(46.5547, 15.6459);
		tapInlineButton(to);
		waitFor(() -> !to.isLoading());
		assertEquals("46.5547 15.6459", to.getText().toString());
	}

	/** Left while the directions load, the preview loads them when one comes back. */
	@Test
	public void thePreviewLoadsAfterLeavingAndComingBack() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindRouteActivity.class)
				.putExtra("origin", "Ljubljana").putExtra("destination", "Kranj").putExtra("time", -1L).putExtra("route_id", 0L);
		ActivityController<FindRouteActivity> controller = Robolectric.buildActivity(FindRouteActivity.class, intent);
		// The preview's first directions request is started but left unanswered, as if the user
		// left while it loaded.
		slowly(() -> controller.setup());
		// Leaves the screen fully and comes back; the preview must then load its route by itself.
		controller.pause().stop().restart().start().resume();
		waitFor(() -> previewShown(controller.get()));
	}

	/** A recycled row of the routes list shows the via points and time of its own route. */
	@Test
	public void recycledRowsShowTheirOwnRoute() {
		// One route has an alarm at 7:00 and a via point; the other has neither.
		saveRoute("Ljubljana", "Kranj", at(7, 0), "Celje");
		saveRoute("Kranj", "Ljubljana", -1L);
		TrafficActivity traffic = routes();
		// Row 1, built fresh, is the route without an alarm, so its alarm view is hidden.
		View row = traffic.getListAdapter().getView(1, null, traffic.getListView());
		assertEquals(View.GONE, row.findViewById(R.id.alarm).getVisibility());
		// Reusing that row for row 0 must show the via and alarm views again rather than leave
		// them hidden.
		row = traffic.getListAdapter().getView(0, row, traffic.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.via).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.alarm).getVisibility());
	}

	/** The device's last fix, taken just now at this place, from GPS, which is on. */
	private static void here(double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Presses the button drawn inside the field's bottom-right corner. */
	private static void tapInlineButton(View field) {
		// Points 37 px in from the right edge and 21 px up from the bottom land on the inline
		// button. Both events share one time and point, so together they form a tap.
		float x = field.getWidth() - 37, y = field.getHeight() - 21;
		long now = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}
}
