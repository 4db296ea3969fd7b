/*
 * Builds the alarm and tyre screens straight from hand-made intents under Robolectric and checks
 * what they show, start and schedule. Each test first seeds what the screen reads (preferences,
 * JSON files put on server, a route saved with saveRoute from TrafficCase), then builds the
 * activity with setup and acts on its views.
 */
package pridaza.petrol.traffic;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import pridaza.petrol.R;
import pridaza.petrol.api.traffic.model.Event;
import pridaza.petrol.traffic.alarm.AlarmActivity;
import pridaza.petrol.traffic.event.EventsActivity;
import pridaza.petrol.traffic.event.TiresEventActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens nothing in the app starts, opened with the extras they read. */
public class NoStarterTest extends TrafficCase {

	@Test
	public void alarmScreenListsTheEventsAndSnoozes() {
		Context app = RuntimeEnvironment.getApplication();
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Registers the ringtone URI set below with ShadowMediaPlayer as 5000 ms long with no
		// preparation delay, so a player given that source can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The snooze delay is in seconds: 300 here is checked below as 300 * 1000 ms. commit
		// writes at once, before the activity reads the preferences.
		prefs().edit().putInt("alarm_snooze_delay", 300).putString("notifications_new_message_ringtone", tone.toString()).commit();
		events();
		// A time of -1 saves the route with no alarm time.
		long route = saveRoute("Ljubljana", "Kranj", -1L);
		Event jam = new Event();
		jam.setVzrok("Zastoj");
		jam.setCesta("A2 Ljubljana - Kranj");
		ArrayList<Event> events = new ArrayList<Event>();
		events.add(jam);
		Intent intent = new Intent(app, AlarmActivity.class).putExtra("route_id", route).putParcelableArrayListExtra("events", events);
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();

		ListView list = alarm.getListView();
		assertEquals("Zastoj: A2 Ljubljana - Kranj", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());

		list.performItemClick(null, 0, 0);
		assertEquals(route, follow(alarm, EventsActivity.class).getIntent().getLongExtra("route_id", 0));
		alarm.findViewById(R.id.snooze).performClick();
		ShadowAlarmManager.ScheduledAlarm snooze = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// Snooze rings 300 s after the click; the 5000 ms delta allows for the time the test
		// itself takes.
		assertEquals(System.currentTimeMillis() + 300 * 1000, snooze.triggerAtTime, 5000);
		// The snooze intent carries the route id negated; for example, route 4 gives request code
		// -4.
		assertEquals(-route, shadowOf(snooze.operation).getSavedIntent().getLongExtra("request_code", 0));
		assertTrue(alarm.isFinishing());
	}

	@Test
	public void tyresScreenOpensTheStoredLink() {
		server.put("tires.json", "{\"url\":\"https://example.com/winter-tyres\"}");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiresEventActivity.class).putExtra("from_notification", true);
		TiresEventActivity tyres = Robolectric.buildActivity(TiresEventActivity.class, intent).setup().get();
		View link = tyres.findViewById(R.id.link);
		// The link shows only once tires.json has been read, so the test polls before clicking it.
		waitFor(() -> link.getVisibility() == View.VISIBLE);
		link.performClick();
		Intent web = shadowOf(tyres).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://example.com/winter-tyres", web.getDataString());
	}
}
