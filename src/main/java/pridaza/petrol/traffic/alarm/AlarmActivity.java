/*
 * Full-screen alarm screen for a route. onCreate reads the route id and the event list from the
 * launching intent, shows the events through AlarmAdapter and starts sound and vibration at once.
 * Tapping an event opens EventsActivity for the route and closes the screen; the snooze button
 * schedules a one-shot alarm through Alarm before closing. Sound and vibration stop in onDestroy,
 * so any path that finishes the activity silences it.
 */
package pridaza.petrol.traffic.alarm;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import pridaza.petrol.R;
import pridaza.petrol.api.traffic.model.Event;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.event.EventsActivity;

import java.util.ArrayList;

public class AlarmActivity extends ListActivity {

	public static final String EXTRA_EVENTS = "events";
	public static final String EXTRA_ROUTE_ID = "route_id";

	private ArrayList<Event> mEvents;
	private long mRouteId;

	private Vibrator mVibrator;
	private Ringtone mRingtone;
	/**
	 * Snooze delay read from preferences in playAlarm. finishClick multiplies it by 1000, so the
	 * default 10 becomes 10,000 ms.
	 */
	private int snoozeDelay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_alarm);
		final Bundle extras = getIntent().getExtras();
		mRouteId = extras.getLong(EXTRA_ROUTE_ID);
		mEvents = extras.getParcelableArrayList(EXTRA_EVENTS);

		setListAdapter(new AlarmAdapter(this, mEvents));

		playAlarm();

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Utils.startAnalyticsTracking(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Utils.endAnalyticsTracking(this);
	}

	private void playAlarm() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		snoozeDelay = prefs.getInt("alarm_snooze_delay", 10);

		// The alarm preference is a master switch. When it is false nothing plays, mVibrator and
		// mRingtone stay null, and stopAlarm does nothing.
		if (prefs.getBoolean("alarm", true)) {

			if (prefs.getBoolean("notifications_new_message_vibrate", true)) {
				mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Pattern: wait 500 ms, vibrate 500 ms. Repeat index 0 loops it until cancel() in
				// stopAlarm.
				mVibrator.vibrate(new long[] { 500, 500 }, 0);
			}

			final String alarmUrl = prefs.getString("notifications_new_message_ringtone", null);
			Uri alert;

			// When no ringtone has been chosen, the system default alarm sound is used.
			if (alarmUrl == null) {
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			} else {
				alert = Uri.parse(alarmUrl);
			}

			mRingtone = RingtoneManager.getRingtone(getApplicationContext(), alert);
			// Playing on the alarm stream ties its volume to the device's alarm volume setting.
			mRingtone.setStreamType(AudioManager.STREAM_ALARM);
			mRingtone.play();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, EventsActivity.class);
		intent.putExtra("route_id", mRouteId);
		startActivity(intent);
		finish();
	}

	private void stopAlarm() {
		if (mVibrator != null) {
			mVibrator.cancel();
		}

		// The null checks cover the case where playAlarm skipped vibration or sound.
		if (mRingtone != null && mRingtone.isPlaying()) {
			mRingtone.stop();
		}
	}

	public void finishClick(View v) {

		if (v.getId() == R.id.snooze) {
			// A negative request code keeps the snooze alarm apart from the daily one
			Alarm.setAlarm(this, mRouteId * -1, System.currentTimeMillis() + snoozeDelay * 1000, false);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopAlarm();
	}

}
