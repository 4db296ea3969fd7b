/*
 * Handles a fired route alarm. It fetches the route's current events, and only when there are any
 * does it post an AlarmNotification labelled with the route's locations, then sound the alarm for
 * ten seconds. The vibrator and media player are static, so NotificationReciver can silence them
 * through stopAlarm while the service is still waiting. Alarm starts the service with the route id
 * in EXTRAS_ROUTE_ID.
 */
package pridaza.petrol.traffic.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.db.model.Location;
import pridaza.petrol.traffic.event.EventsAdapter;
import pridaza.petrol.traffic.event.RouteEventsService;

import java.util.ArrayList;
import java.util.List;

public class AlarmService extends RouteEventsService {

	private static final String TAG = "AlarmService";
	public static final String EXTRAS_ROUTE_ID = "route_id";

	/**
	 * How long the alarm sounds before onHandleIntent stops it itself.
	 */
	private static final long ALARM_TIMEOUT = DateUtils.SECOND_IN_MILLIS * 10;

	private long mRouteId;

	private static Vibrator mVibrator;
	private static Ringtone mRingtone;
	private static MediaPlayer mMediaPlayer;

	public AlarmService() {
		super("AlarmService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mRouteId = intent.getExtras().getLong(EXTRAS_ROUTE_ID);

		List<EventsAdapter.ListEvent> events = getEvents(this, mRouteId);
		// A null or empty event list means there is nothing to report, so no notification or sound
		// is produced.
		if (events != null && events.size() > 0) {

			DatabaseHelper helper = Utils.getHelper(this);
			RuntimeExceptionDao<Location, Long> locationDao = helper.getLocationDataDao();
			// Locations are queried by their route column. The helper is released right after,
			// once the results are in the list.
			List<Location> locations = new ArrayList<Location>(locationDao.queryForEq("route", mRouteId));
			OpenHelperManager.releaseHelper();

			StringBuffer sb = new StringBuffer();
			// The label is the first location, or the first and last joined by a dash. Example: A,
			// B, C give "A - C", and a single A gives "A".
			sb.append(locations.get(0).getLocation());
			if (locations.size() > 1) {
				sb.append(" - ");
				sb.append(locations.get(locations.size() - 1).getLocation());
			}

			AlarmNotification notification = new AlarmNotification(this);
			notification.notify(sb.toString(), mRouteId, events);

			playAlarm();

			try {
				// Blocks this thread for the timeout while the looping sound plays. stopAlarm then
				// ends it even if the sleep was interrupted.
				Thread.sleep(ALARM_TIMEOUT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			stopAlarm();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void playAlarm() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (prefs.getBoolean("alarm", true)) {

			if (prefs.getBoolean("notifications_new_message_vibrate", true)) {
				mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Waits 500 ms and vibrates 500 ms, looping from index 0 until stopAlarm cancels
				// it.
				mVibrator.vibrate(new long[] { 500, 500 }, 0);
			}

			final String alarmUrl = prefs.getString("notifications_new_message_ringtone", null);
			Uri alert;

			if (alarmUrl == null) {
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			} else {
				alert = Uri.parse(alarmUrl);
			}

			try {
				// The player of the last alarm is released before its reference is replaced.
				if (mMediaPlayer != null) mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(this, alert);
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// With the alarm volume at zero, the player is created but never started.
				if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mMediaPlayer.setLooping(true);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}

			} catch (Exception e) {
				Log.e(TAG, "Unable to play alert sound", e);
			}

		}
	}

	public static void stopAlarm() {
		if (mVibrator != null) {
			mVibrator.cancel();
		}

		if (mRingtone != null && mRingtone.isPlaying()) {
			mRingtone.stop();
		}

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}
}
