/*
 * Handles the dismiss and snooze broadcasts from the alert notification. Each one first silences
 * AlarmService, then cancels the notification by the tag in its extras; a snooze also schedules a
 * one-shot alarm ten minutes later.
 */
package pridaza.petrol.traffic.alarm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

public class NotificationReciver extends BroadcastReceiver {

	public static final String ACTION_DISMISS = "notification_cancelled";
	public static final String ACTION_SNOOZE = "notification_snooze";
	
	public static final String EXTRA_NOTIFICATION_TAG = "notification_tag";
	public static final String EXTRA_ROUTE_ID = "route_id";
    
	private final static long SNOOZE_DELAY = DateUtils.MINUTE_IN_MILLIS * 10;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Sound and vibration stop for any broadcast, even one without extras or with another
		// action.
		AlarmService.stopAlarm();
		Bundle extras = intent.getExtras();
		
		if (extras != null) {
			String tag = extras.getString(EXTRA_NOTIFICATION_TAG);
			// Dismiss intents carry no route id, so this reads 0 for them; the value is only used
			// when snoozing.
			long routeId = extras.getLong(EXTRA_ROUTE_ID);
			
			if (intent.getAction().equals(ACTION_DISMISS)) {
				dismissAlert(context, tag, routeId, false);
			} else if (intent.getAction().equals(ACTION_SNOOZE)) {
				dismissAlert(context, tag, routeId, true);
			}
		}
	}

	private void dismissAlert(Context context, String tag, long routeId, boolean snooze) {
		final NotificationManager nm = (NotificationManager) 
		context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same tag-or-hash id scheme as AlarmNotification; otherwise the notification
		// would not be found and would stay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			nm.cancel(tag, 0);
		} else {
			nm.cancel(tag.hashCode());
		}
		
		if (snooze) {
			// A negative request code keeps the snooze alarm apart from the daily one
			Alarm.setAlarm(context, routeId * -1L, System.currentTimeMillis() + SNOOZE_DELAY, false);
		}
	}
}
