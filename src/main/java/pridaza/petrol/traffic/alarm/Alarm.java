/*
 * Schedules and receives per-route traffic alarms. setAlarm reduces a start time to its time of
 * day and passes the next such moment to setAlarmRelative, which registers a broadcast back to
 * this receiver with the route id as request code. onReceive then starts AlarmService for that
 * route under a wake lock. Snoozes use the negated id, so a snooze can be pending alongside the
 * daily alarm.
 */
package pridaza.petrol.traffic.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.format.DateUtils;

public class Alarm extends BroadcastReceiver {

	private static final String EXTRA_REQUEST_CODE = "request_code";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		long requestCode = intent.getLongExtra(EXTRA_REQUEST_CODE, 0L);
		
		// Hold a wakelock (to avoid the device switching off) while the service is started
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wakeLock.acquire();

		try {
			// Snooze alarms use a negative request code, the route id is its absolute value
			Intent serviceIntent = new Intent(context, AlarmService.class);
			serviceIntent.putExtra(AlarmService.EXTRAS_ROUTE_ID , Math.abs(requestCode));
			context.startService(serviceIntent);
		} catch (Exception e) {
			return;
		}
		finally {
			// Runs on both the normal and the exception path, so the lock is released either way.
			wakeLock.release();
		}
	}

	public static void setAlarm(Context context, long routeId, long startTime, boolean repeat) {
		long time = System.currentTimeMillis();
		int alarmHours = removeDays(startTime);
		int currentHours = removeDays(time);
		
		// Times are milliseconds past midnight UTC. Example: a start of 08:00 and a current time
		// of 20:00 give 28,800,000 < 72,000,000, so a day is added and diff becomes 43,200,000,
		// twelve hours ahead.
		if (alarmHours < currentHours) {
			alarmHours += DateUtils.DAY_IN_MILLIS;
		}

		int diff = alarmHours - currentHours;
		long alarm = time + diff;
		
		setAlarmRelative(context, routeId, alarm, repeat);
	}
	
	public static void setAlarmRelative(Context context, long routeId, long alarm, boolean repeat) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, Alarm.class);
		i.putExtra(EXTRA_REQUEST_CODE, routeId);
		// The request code is the route id, so a later call for the same route replaces its
		// pending alarm, and cancelAlarm can find it.
		PendingIntent pi = PendingIntent.getBroadcast(context, (int) routeId, i, 0);
		if (repeat) {
			// Repeats every 24 hours from the first trigger.
			am.setRepeating(AlarmManager.RTC_WAKEUP, alarm, AlarmManager.INTERVAL_DAY, pi);
		} else {		
			am.set(AlarmManager.RTC_WAKEUP, alarm, pi);
		}
	}

	private static int removeDays(long time) {
		return (int) (time % DateUtils.DAY_IN_MILLIS);
	}

	public static void cancelAlarm(Context context, long routeId) {
		Intent intent = new Intent(context, Alarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, (int) routeId, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
}
