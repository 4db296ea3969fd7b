/*
 * Covers the traffic event screens for saved routes: the list of events and weather warnings on a
 * route, the single-event and weather screens, editing and deleting a route, and the map of all
 * events. Routes are saved through TrafficCase and opened from the routes list by openRoute, which
 * returns once either the list or the message is filled. Events and weather readings are test
 * server files. frostWarningsAtTheirThresholds calls RouteEventsService.getEvents directly, so the
 * warning rules are checked without any screen.
 */
package pridaza.petrol.traffic;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pridaza.petrol.R;
import pridaza.petrol.traffic.event.AllEventsActivity;
import pridaza.petrol.traffic.event.EventsActivity;
import pridaza.petrol.traffic.event.EventsAdapter;
import pridaza.petrol.traffic.event.RouteEventsService;
import pridaza.petrol.traffic.event.TraficEventActivity;
import pridaza.petrol.traffic.event.WeatherEventActivity;
import pridaza.petrol.traffic.route.AddRouteActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class EventsTest extends TrafficCase {

	@Test
	public void eventsAndFrostOnARouteThenOneEvent() {
		// The 17:05 alarm shows on the events screen as formatted time.
		long route = saveRoute("Ljubljana", "Kranj", at(17, 5));
		// Only the Medvode event lies on the route, and -3 degrees adds the frost warning, so two
		// rows are expected.
		events(event(7, MIDWAY[0], MIDWAY[1], "Zastoj", "Jam at Medvode"), event(8, 45.548, 13.73, "Delo na cesti", "Road works at Koper"));
		weather(-3);
		EventsActivity events = openRoute();
		waitFor(() -> rows(events).size() == 2);
		assertEquals("17:05", ((TextView) events.findViewById(R.id.alarm)).getText().toString());
		assertEquals(Arrays.asList("Jam at Medvode", "Nevarnost poledice"), rows(events));

		// Row 0 is the traffic event; its screen shows the description and one marker titled with
		// the cause.
		clickRow(events, 0);
		TraficEventActivity one = follow(events, TraficEventActivity.class);
		waitFor(() -> ((TextView) one.findViewById(R.id.description)).getText().length() > 0);
		assertEquals("Jam at Medvode", ((TextView) one.findViewById(R.id.description)).getText().toString());
		GoogleMap map = ((MapFragment) one.getFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals("Zastoj", map.getMarkers().get(0).getTitle());
		// Up must start the events screen again with the same route_id.
		shadowOf(one).clickMenuItem(android.R.id.home);
		assertEquals(route, shadowOf(one).getNextStartedActivity().getLongExtra("route_id", 0));
	}

	@Test
	public void editAndDeleteTheRoute() {
		// The fourth argument saves Celje as the via place, shown with a Via: prefix.
		saveRoute("Ljubljana", "Kranj", at(7, 0), "Celje");
		events();
		EventsActivity events = openRoute();
		assertEquals("Via: Celje", ((TextView) events.findViewById(R.id.via)).getText().toString());
		shadowOf(events).clickMenuItem(R.id.action_edite);
		AddRouteActivity edit = follow(events, AddRouteActivity.class);
		assertEquals("Ljubljana", ((TextView) edit.findViewById(R.id.from)).getText().toString());
		assertEquals("Kranj", ((TextView) edit.findViewById(R.id.to)).getText().toString());

		// Delete is pressed on the events screen; the routes list must end empty and no alarm may
		// remain.
		shadowOf(events).clickMenuItem(R.id.action_delete);
		TrafficActivity traffic = follow(events, TrafficActivity.class);
		assertEquals(0, traffic.getListAdapter().getCount());
		assertNull(shadowOf((AlarmManager) events.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void allEventsOnTheMap() {
		events(event(7, MIDWAY[0], MIDWAY[1], "Zastoj", "Jam at Medvode"), event(8, 45.548, 13.73, "Delo na cesti", "Road works at Koper"));
		TrafficActivity traffic = routes();
		// The map menu shows every event, not only a route's, so both markers appear.
		shadowOf(traffic).clickMenuItem(R.id.action_show_map);
		AllEventsActivity all = follow(traffic, AllEventsActivity.class);
		GoogleMap map = ((MapFragment) all.getFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(() -> map.getMarkers().size() == 2);
		// Index 1 is expected to be the Koper works event, and its info-window click opens event
		// 8.
		Marker koper = map.getMarkers().get(1);
		assertEquals("Delo na cesti", koper.getTitle());
		map.getOnInfoWindowClickListener().onInfoWindowClick(koper);
		assertEquals(8, follow(all, TraficEventActivity.class).getIntent().getLongExtra("event_id", 0));
	}

	/** Only events of an enabled cause within 100 m of the route count. */
	@Test
	public void eventsWithin100MetresOfTheRoute() {
		saveRoute("Ljubljana", "Kranj", -1L);
		// The offsets are degrees of latitude from the route's midpoint. The titles give the
		// distance from the route the test expects, and 135 m is beyond the limit. Event 3 is at
		// the route start and counts, while Burja is dropped for its cause even at the midpoint.
		events(event(1, MIDWAY[0] + 0.0015, MIDWAY[1], "Zastoj", "80 m off"),
				event(2, MIDWAY[0] + 0.0025, MIDWAY[1], "Zastoj", "135 m off"),
				event(3, 46.0569, 14.5058, "Sneg", "At the start"),
				event(4, MIDWAY[0], MIDWAY[1], "Burja", "Not a cause one can choose"));
		assertEquals(Arrays.asList("80 m off", "At the start"), rows(openRoute()));
	}

	/** Frost warnings at and below 0, -10 and -20 degrees, where the weather near the route's start is measured. */
	@Test
	public void frostWarningsAtTheirThresholds() {
		// Adds Bled and Koper as places a route can start from, with one weather reading at each
		// start.
		server.put("places.json", "{" + PLACES + ",\"Bled\":[46.3683,14.1146],\"Koper\":[45.548,13.73]}");
		server.put("weather.json", "[" + station(45.548, 13.73, 0.1) + "," + station(46.0569, 14.5058, 0) + ","
				+ station(46.2389, 14.3556, -10) + "," + station(46.3683, 14.1146, -20) + "]");
		events();
		List<List<String>> warnings = new ArrayList<List<String>>();
		// Each start gets its own route to Maribor. Koper at 0.1 gets no warning and Ljubljana at
		// 0 gets the frost warning. Kranj at -10 adds the stekla message, and Bled at -20 gets the
		// goriva message instead, so the lower warnings do not stack.
		for (String start : new String[] { "Koper", "Ljubljana", "Kranj", "Bled" }) {
			List<String> messages = new ArrayList<String>();
			for (EventsAdapter.ListEvent e : RouteEventsService.getEvents(RuntimeEnvironment.getApplication(), saveRoute(start, "Maribor", -1L))) {
				messages.add(e.getMessage());
			}
			warnings.add(messages);
		}
		assertEquals(Arrays.asList(Arrays.<String>asList(), Arrays.asList("Nevarnost poledice"),
				Arrays.asList("Nevarnost poledice", "Vlijte tekočino proti zmrzovanju stekla"),
				Arrays.asList("Nevarnost poledice", "Vlijte tekočino proti zmrzovanju goriva")), warnings);
	}

	/** Up from a weather warning goes back to the route it was opened from. */
	@Test
	public void upFromAWeatherWarningReturnsToTheRoute() {
		long route = saveRoute("Ljubljana", "Kranj", -1L);
		events();
		// With no traffic events and a -1 reading, row 0 is the weather warning.
		weather(-1);
		EventsActivity events = openRoute();
		clickRow(events, 0);
		WeatherEventActivity warning = follow(events, WeatherEventActivity.class);
		assertEquals("Nevarnost poledice", ((TextView) warning.findViewById(R.id.description)).getText().toString());
		shadowOf(warning).clickMenuItem(android.R.id.home);
		Intent up = startedIntent(warning, EventsActivity.class);
		assertEquals(route, up.getLongExtra("route_id", 0));
	}

	/** With no traffic events and the weather service failing, the route says it has no events. */
	@Test
	public void noEventsWhenTheWeatherFails() {
		saveRoute("Ljubljana", "Kranj", -1L);
		events();
		// An object where the weather list belongs makes the weather request fail, so with no
		// events the message shows no_events.
		server.put("weather.json", "{}");
		EventsActivity events = openRoute();
		assertEquals(events.getString(R.string.no_events), ((TextView) events.findViewById(R.id.message)).getText().toString());
	}

	/** Left while its events load, the route loads them when one comes back. */
	@Test
	public void eventsLoadAfterLeavingAndComingBack() {
		long route = saveRoute("Ljubljana", "Kranj", -1L);
		events(event(7, MIDWAY[0], MIDWAY[1], "Zastoj", "Jam at Medvode"));
		ActivityController<EventsActivity> controller = Robolectric.buildActivity(EventsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class).putExtra("route_id", route));
		// slowly wraps setup, so the events are still loading when the activity is paused and
		// stopped.
		slowly(() -> controller.setup());
		// The restart must load again, and the list shows once the empty view is gone.
		controller.pause().stop().restart().start().resume();
		waitFor(() -> controller.get().findViewById(android.R.id.empty).getVisibility() == View.GONE);
		assertEquals(Arrays.asList("Jam at Medvode"), rows(controller.get()));
	}

	private static String station(double lat, double lng, double temp) {
		// One weather reading: position, type 1 and the temperature under main.temp.
		return "{\"lat\":" + lat + ",\"lng\":" + lng + ",\"type\":1,\"main\":{\"temp\":" + temp + "}}";
	}

	/** Opens the first route of the routes list and waits until its events are loaded. */
	private static EventsActivity openRoute() {
		TrafficActivity traffic = routes();
		ListView list = traffic.getListView();
		// Clicks position 1 with the adapter's own id for it.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		EventsActivity events = follow(traffic, EventsActivity.class);
		// Either a filled list or a message ends the wait, so a route with no events returns too.
		waitFor(() -> events.findViewById(android.R.id.empty).getVisibility() == View.GONE
				|| ((TextView) events.findViewById(R.id.message)).getText().length() > 0);
		return events;
	}

	private static List<String> rows(EventsActivity events) {
		ListView list = events.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built anew, and only its title view is read.
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		return rows;
	}

	private static void clickRow(EventsActivity events, int position) {
		ListView list = events.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Passes the built row view and its adapter id, so the click listener gets what a real tap
		// gives.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}
}
