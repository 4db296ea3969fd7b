/*
 * Exercises the route traffic alarm under Robolectric: a route saved with a time schedules an
 * AlarmManager alarm, and ring fires it and runs AlarmService on the intent it started. The tests
 * then inspect the shadow vibrator, media player, notification manager and alarm schedule. Events
 * and weather come from TrafficCase helpers that fill the test server. Alarms are matched to
 * routes by the request_code extra of their pending intents: the route id for the daily alarm and
 * its negation for a snooze.
 */
package pridaza.petrol.traffic;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import pridaza.petrol.traffic.alarm.Alarm;
import pridaza.petrol.traffic.alarm.AlarmService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends TrafficCase {

	/**
	 * Set as the ringtone preference; the shadow player can load only sources registered through
	 * addMediaInfo.
	 */
	private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");

	@Test
	public void theDailyAlarmRingsWithTheRouteEventsAndSnoozes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		prefs().edit().putString("notifications_new_message_ringtone", TONE.toString()).commit();
		// Registers a 5000 ms tone, so the player the service creates can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, TONE), new ShadowMediaPlayer.MediaInfo(5000, 0));
		AtomicReference<MediaPlayer> player = new AtomicReference<MediaPlayer>();
		// The create listener is the only handle on the player the service makes.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(created));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		events(event(7, MIDWAY[0], MIDWAY[1], "Zastoj", "Jam at Medvode"));
		weather(-2);
		// The returned id is the request code of the route's 7:30 alarm.
		long route = saveRoute("Ljubljana", "Kranj", at(7, 30));

		ring();

		// The service sounds the alarm for 10 s (Robolectric does not wait out its sleep) and stops it.
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// After ringing, the vibration is cancelled and the player stopped.
		assertTrue(shadowOf(vibrator).isCancelled());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player.get()).getState());
		// Vibrator patterns start with a delay, so this is 500 ms off and 500 ms on.
		assertArrayEquals(new long[] { 500, 500 }, shadowOf(vibrator).getPattern());
		assertEquals(DataSource.toDataSource(app, TONE), shadowOf(player.get()).getDataSource());
		// The alert uses tag Alert and id 0, and its lines hold the route's event and the frost
		// warning for -2.
		Notification alert = shadowOf(notifications).getNotification("Alert", 0);
		assertEquals("Traffic: Ljubljana - Kranj", alert.extras.getString(Notification.EXTRA_TITLE));
		CharSequence[] lines = alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(Arrays.asList("Zastoj: A1", "Nevarnost poledice"), Arrays.asList(lines[0].toString(), lines[1].toString()));

		// The first action snoozes: the notification clears and a one-shot alarm is set with
		// request code -route, ten minutes ahead, with five seconds of slack.
		alert.actions[0].actionIntent.send();
		waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());
		ShadowAlarmManager.ScheduledAlarm snooze = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getLongExtra("request_code", 0) == -route).findFirst().get();
		assertEquals(0, snooze.interval);
		assertEquals(System.currentTimeMillis() + 10 * 60 * 1000, snooze.triggerAtTime, 5000);
	}

	@Test
	public void bootSetsTheDailyAlarmsAgain() {
		Context app = RuntimeEnvironment.getApplication();
		long daily = saveRoute("Ljubljana", "Kranj", at(6, 45));
		// -1 means no alarm time, so this route must not be scheduled at boot.
		saveRoute("Kranj", "Ljubljana", -1L);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Cancelling empties the schedule, so any alarm found later was set by the boot broadcast.
		Alarm.cancelAlarm(app, daily);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(daily, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("request_code", 0));
	}

	/** With the alarm setting off the notification comes without sound or vibration. */
	@Test
	public void withTheAlarmOffOnlyTheNotificationComes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Turns the alarm setting off.
		prefs().edit().putBoolean("alarm", false).commit();
		AtomicReference<MediaPlayer> player = new AtomicReference<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player.set(created));
		events(event(7, MIDWAY[0], MIDWAY[1], "Zastoj", "Jam at Medvode"));
		saveRoute("Ljubljana", "Kranj", at(7, 30));
		ring();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification, but no vibration pattern and no player created.
		assertEquals(1, shadowOf(notifications).size());
		assertNull(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertNull(player.get());
	}

	/** Fires the next scheduled alarm and runs the service it starts, as the system would. */
	private static void ring() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Sends the pending intent of the next alarm, waits for the service start it causes, then
		// builds AlarmService on that intent. handleIntent runs the work on the test thread, so
		// the asserts see its finished result.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(AlarmService.class, service).create().handleIntent();
	}
}
