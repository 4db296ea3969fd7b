/*
 * Builds and posts the single traffic-alert notification for a route, and removes it again. notify
 * lists up to four events in inbox style, links the content to EventsActivity and adds snooze and
 * dismiss actions that broadcast to NotificationReciver, which also receives the delete intent.
 * Every post uses the same tag and id 0, so a new alert replaces the previous one. cancel and
 * NotificationReciver must use the same pair to remove it.
 */
package pridaza.petrol.traffic.alarm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import pridaza.petrol.R;
import pridaza.petrol.traffic.event.EventsActivity;
import pridaza.petrol.traffic.event.EventsAdapter;

import java.util.List;

public class AlarmNotification {

	private Context mContext;

	/**
	 * Distinct request codes keep the delete, snooze and open PendingIntents from matching one
	 * another.
	 */
	private static final int PENDING_INTENT_REMOVE = 1;
	private static final int PENDING_INTENT_SNOOZE = 2;
	private static final int PENDING_INTENT_OPEN = 3;

	private static final String NOTIFICATION_TAG = "Alert";

	public AlarmNotification(Context context) {
		mContext = context;
	}

	public void notify(String routeText, long routeId, List<EventsAdapter.ListEvent> events) {
		final Resources res = mContext.getResources();
		Bitmap picture = BitmapFactory.decodeResource(res, R.drawable.ic_notification);

		String ticker = routeText;
		String title = res.getString(R.string.alert_notification_title_template, routeText);
		String text = res.getString(R.string.alert_notification_placeholder_text_template);

		Intent intent = new Intent(mContext, EventsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("route_id", routeId);
		intent.putExtra("from_notification", true);
		// Embedding the intent's own URI as its data makes intents with different extras unequal,
		// so PendingIntents for different routes are not merged.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		for (int i = 0; i < 4 && i < events.size(); i++) {
			EventsAdapter.ListEvent e = events.get(i);
			style.addLine(e.getNotification());
		}
		style.setBigContentTitle(title);
		// Example: 6 events show 4 lines and a summary counting the other 2; with 4 or fewer
		// events no summary is set.
		if (events.size() > 4) {
			style.setSummaryText(String.format("In %d ostalih", events.size() - 4));
		}

		PendingIntent deletePendingIntent = getDeleteIntent();

		// The later setDefaults(0) and setSound(null) leave the notification without default
		// sound, vibration or lights; the audible alert comes from AlarmService.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.ic_stat_alert)
				.setContentTitle(title)
				.setContentText(text)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setSound(null)
				.setDefaults(0)
				.setOnlyAlertOnce(true)
				.setDeleteIntent(deletePendingIntent)
				.setLargeIcon(picture)
				.setTicker(ticker)
				.setNumber(events.size())
				.setContentIntent(PendingIntent.getActivity(mContext, PENDING_INTENT_OPEN, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setStyle(style)
				.addAction(R.drawable.ic_action_snooze,
						mContext.getResources().getString(R.string.snooze),
						getSnoozeIntent(routeId))
				.addAction(R.drawable.ic_action_delete,
						mContext.getResources().getString(R.string.dismiss),
						deletePendingIntent)
				.setAutoCancel(true);

		notify(builder.build());
	}

	protected PendingIntent getDeleteIntent() {
		Intent intent = new Intent(mContext, NotificationReciver.class);
		intent.setAction(NotificationReciver.ACTION_DISMISS);
		intent.putExtra(NotificationReciver.EXTRA_NOTIFICATION_TAG, NOTIFICATION_TAG);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this request, so the newest
		// extras are used.
		return PendingIntent.getBroadcast(mContext, PENDING_INTENT_REMOVE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	protected PendingIntent getSnoozeIntent(long routeId) {
		Intent intent = new Intent(mContext, NotificationReciver.class);
		intent.setAction(NotificationReciver.ACTION_SNOOZE);
		intent.putExtra(NotificationReciver.EXTRA_NOTIFICATION_TAG, NOTIFICATION_TAG);
		intent.putExtra(NotificationReciver.EXTRA_ROUTE_ID, routeId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// Carries the route id so NotificationReciver knows which route to snooze.
		return PendingIntent.getBroadcast(mContext, PENDING_INTENT_SNOOZE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private void notify(final Notification notification) {
		final NotificationManager nm = (NotificationManager) 
		mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Eclair on, the tag and id 0 identify the notification. Older versions only take an
		// int id, so the tag's hash serves as the id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			nm.notify(NOTIFICATION_TAG, 0, notification);
		} else {
			nm.notify(NOTIFICATION_TAG.hashCode(), notification);
		}
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void cancel(Context context) {
		final NotificationManager nm = (NotificationManager) 
		context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			// Mirrors the id scheme in notify so that the same notification is removed.
			nm.cancel(NOTIFICATION_TAG, 0);
		} else {
			nm.cancel(NOTIFICATION_TAG.hashCode());
		}
	}
}
