/*
 * Handles incoming GCM broadcasts. A data message carries only an id and a type, so the receiver
 * fetches the full payload from the app API, stores it as a JSON Push row and posts a system
 * notification. Every other broadcast goes to the superclass receiver. onReceive drops a message
 * whose id matches the last one seen, then dispatches on the type to one of three show methods.
 * Each show method saves and notifies only inside its API success callback, and all three post
 * with notification id 0. The stored type strings and JSON naming must match what
 * PushHistoryActivity reads back.
 */
package pridaza.petrol.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.urbanairship.push.GCMPushReceiver;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.gas_prices.ChangedPricesActivity;
import pridaza.petrol.push.model.GasPrice;
import pridaza.petrol.push.model.GasPrices;
import pridaza.petrol.push.model.Image;
import pridaza.petrol.push.model.Message;
import pridaza.petrol.push.model.Push;
import pridaza.petrol.push.model.PushMsg;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class will receive GCM push notifications, save them into the database and show a notification
 */
public class GcmPushReceiver extends GCMPushReceiver {

    private static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private static final String TAG = "GCMPushReceiver";

	/*
	 * Duplicate messages take a while to expire so we remember the ID of the
	 * last message we processed in order to ignore the duplicates
	 */
    public static long PUSH_ID = 0;

    /**
     * Runs for every broadcast routed to this receiver. Only GCM data messages are handled here;
     * any other message type, or a null type, falls through to the superclass.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);


        if (messageType != null && messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
            Bundle push = intent.getExtras();
            // The msg extra must hold a decimal long, because parseLong throws when it is missing
            // or not numeric.
            long pushMsgId = Long.parseLong(push.getString("msg"));

			/*
			 * Ignore same messages
			 */

            if (PUSH_ID == pushMsgId) return;
            // Recorded before the type is checked and before any network call. A duplicate that
            // arrives while the fetch is still running is dropped, and so is a repeat of a message
            // with an unknown type. Only the latest id is kept, so the sequence 5, 6, 5 processes
            // message 5 twice. The static value lasts only as long as the process.
            PUSH_ID = pushMsgId;

			/*
			 * Determine type of message
			 */
            String pushType = push.getString("type").toUpperCase();

            Log.i(TAG, "Push received");

            // The type extra must be present. Upper-casing makes the match case-insensitive, so
            // "gas_prices" becomes "GAS_PRICES". Any type other than these three is ignored, and
            // nothing is fetched or shown for it.
            if (pushType.equals("IMAGE")) {
                showImageNotification(context, pushMsgId);
            } else if (pushType.equals("TEXT")) {
                showMessageNotification(context, pushMsgId);
            } else if (pushType.equals("GAS_PRICES")) {
                showGasPricesNotification(context, pushMsgId);
            }

        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Inserts one Push row through the ORMLite DAO, then releases the helper reference obtained
     * just above. RuntimeExceptionDao reports database failures as unchecked exceptions rather
     * than SQLException.
     */
    private static void savePush(Context context, Push push) {
        DatabaseHelper helper = Utils.getHelper(context);
        RuntimeExceptionDao<Push, Long> pushDao = helper.getPushDataDao();
        pushDao.create(push);

        OpenHelperManager.releaseHelper();
    }

	/*
	 * Private methods
	 */

    private static void showMessageNotification(final Context context, long id) {

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("message_id", Long.toString(id)));

        // The notification is built only in the success callback. On an API error nothing is
        // stored or shown; the error is only logged.
        PetrolApp.get().getApi().pushText("GCMPushReceiver", id, new Request.OnApiResult<ResponseSingle<PushMsg<Message>>>() {
            @Override
            public void onApiResult(ResponseSingle<PushMsg<Message>> response) {
                final Resources res = context.getResources();

                Message message = response.getResult().getMsg();

                // Field names are written in lower_case_with_underscores. PushHistoryActivity uses
                // the same policy to parse the stored body back into a Message.
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

				/*
				 * Save push notification
				 */

                savePush(context, new Push("text", gson.toJson(message)));

                Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.ic_notification);

                NotificationCompat.Builder b = new NotificationCompat.Builder(context);

                b.setLargeIcon(icon);
                b.setContentTitle(message.getTitle());
                // Red LED (ARGB 0xFFFF0000) blinking one second on and one second off.
                b.setLights(0xFFFF0000, 1000, 1000);
                b.setTicker(message.getTitle());
                b.setContentText(message.getMessage());
                b.setSmallIcon(R.drawable.ic_stat_alert);
                // The notification is dismissed when the user taps it.
                b.setAutoCancel(true);
                b.setDefaults(Notification.DEFAULT_ALL);

                Intent intent = new Intent(context, MessageActivity.class);

                // Put as a Parcelable extra, which MessageActivity reads back with getParcelable
                // under the same key.
                intent.putExtra(MessageActivity.EXTRA_MESSAGE, message);

                // Request code 0 with FLAG_UPDATE_CURRENT means each new text notification reuses
                // the one PendingIntent for MessageActivity, and that intent's extras are replaced
                // with the latest message.
                PendingIntent pi = PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                b.setContentIntent(pi);

                // The expanded form shows the whole message text instead of the single collapsed
                // line.
                NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
                textStyle.setBigContentTitle(message.getTitle());
                textStyle.bigText(message.getMessage());
                b.setStyle(textStyle);

                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = b.build();

                // Id 0 is shared by all three notification kinds, so this replaces whichever push
                // notification is still on screen.
                mNotificationManager.notify(0, notification);
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                Log.e(TAG, "Push notification could not be loaded", error);
            }
        });
    }

    /**
     * Same flow as the text case, except the notification is posted only after a background
     * download tries to fill a BigPictureStyle with the image.
     */
    private static void showImageNotification(Context context, long id) {

        PetrolApp.get().getApi().pushImage("GCMPushReceiver", id, new Request.OnApiResult<ResponseSingle<PushMsg<Image>>>() {
            @Override
            public void onApiResult(ResponseSingle<PushMsg<Image>> response) {

                Image image = response.getResult().getMsg();

                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

				/*
				 * Save push notification
				*/

                savePush(context, new Push("image", gson.toJson(image)));

                Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_notification);

                // Final so the AsyncTask callbacks can finish configuring this builder after the
                // download.
                final NotificationCompat.Builder b = new NotificationCompat.Builder(context);

                b.setLargeIcon(icon);
                b.setContentTitle(image.getTitle());
                b.setLights(0xFFFF0000, 1000, 1000);
                b.setTicker(image.getTitle());
                b.setSmallIcon(R.drawable.ic_stat_alert);
                b.setAutoCancel(true);
                b.setDefaults(Notification.DEFAULT_ALL);

                Intent intent = new Intent(context, ImageActivity.class);

                // ImageActivity reads this Parcelable back under the same key.
                intent.putExtra(ImageActivity.EXTRA_IMAGE, image);

                // The same request-code-0 PendingIntent is shared by every image notification, and
                // FLAG_UPDATE_CURRENT puts the newest image in its extras.
                PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                b.setContentIntent(pi);

                // Network access cannot run on the main thread, so the image URL is fetched in
                // doInBackground. THREAD_POOL_EXECUTOR lets this task run alongside other
                // AsyncTasks instead of queuing behind them on the serial default executor.
                new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap = null;

                        try {
                            // The content is cast to InputStream. Any exception here, such as a
                            // bad URL, a network failure or a failed cast, is logged and leaves
                            // bitmap null. decodeStream also returns null for data it cannot
                            // decode.
                            InputStream is = (InputStream) new URL(image.getImage()).getContent();

                            bitmap = BitmapFactory.decodeStream(is);
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing image from notification", e);
                        }

                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // Runs on the main thread. A null result still posts the notification,
                        // just without the big picture.
                        if (result != null) {
                            NotificationCompat.BigPictureStyle picStyle = new NotificationCompat.BigPictureStyle();
                            picStyle.setBigContentTitle(image.getTitle());
                            picStyle.bigPicture(result);

                            b.setStyle(picStyle);
                        }

                        NotificationManager mNotificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                        Notification notification = b.build();

                        // Shares id 0 with the other kinds, so this replaces the push notification
                        // currently shown.
                        mNotificationManager.notify(0, notification);
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                Log.e(TAG, "Push notification could not be loaded", error);
            }
        });
    }

    /**
     * Fetches the price changes for the id, stores them, and posts a notification whose title and
     * texts come from resources. On API level 16 and up it also attaches an expanded layout that
     * lists every price.
     */
    private static void showGasPricesNotification(final Context context, long id) {
        PetrolApp.get().getApi().pushGasPrices("GCMPushReceiver", id, new Request.OnApiResult<ResponseSingle<PushMsg<GasPrices>>>() {
            @Override
            public void onApiResult(ResponseSingle<PushMsg<GasPrices>> response) {
                final Resources res = context.getResources();

                GasPrices prices = response.getResult().getMsg();

                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

				/*
				 * Save push notification
				 */

                savePush(context, new Push("gas_prices", gson.toJson(prices)));

                Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.ic_notification);

                NotificationCompat.Builder b = new NotificationCompat.Builder(context);

                b.setLargeIcon(icon);
                b.setContentTitle(res.getString(R.string.notification_gas_prices_title));
                b.setLights(0xFFFF0000, 1000, 1000);
                b.setTicker(res.getText(R.string.notification_gas_prices_ticker));
                b.setContentText(res.getText(R.string.notification_gas_prices_subtext));
                b.setSmallIcon(R.drawable.ic_stat_alert);
                b.setAutoCancel(true);
                b.setDefaults(Notification.DEFAULT_ALL);

                Intent intent = new Intent(context, ChangedPricesActivity.class);

                // PushHistoryActivity uses the same "gas_prices" key when it opens
                // ChangedPricesActivity.
                intent.putExtra("gas_prices", prices);

                PendingIntent pi = PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                b.setContentIntent(pi);

                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                // Built before the expanded view is attached, because bigContentView is set
                // directly on the Notification object rather than through the builder.
                Notification notification = b.build();

                // Big content views are available from android JB
                if (Build.VERSION.SDK_INT >= 16) {

                    // The outer layout; one inflated row per price is added to its frame with
                    // addView.
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.notification_gas_prices_frame);

                    // Create a line for each price
                    GasPrice[] pr = prices.getPrices();

                    // Maps a price's name to its display label. A name missing from the map gives
                    // null for the gas text.
                    Map<String, String> gasNames = Utils.getGasNames(context);

                    for (int j = 0; j < pr.length; j++) {
                        final GasPrice currPr = pr[j];

                        RemoteViews row = new RemoteViews(context.getPackageName(),
                                R.layout.notification_gas_prices_line);

                        row.setTextViewText(R.id.gas, gasNames.get(currPr.getName()));
                        // A new price of 1.359 shows as "1.359 €". String.format uses the device's
                        // default locale here, so the decimal separator can be a comma.
                        row.setTextViewText(R.id.price,
                                String.format("%.3f \u20ac", currPr.getNewPrice()));

                        // Example: new 1.359 and old 1.329 give a diff of about 0.030, shown as
                        // "+0.030 €" in state_closed. A drop of the same size shows "-0.030 €" in
                        // state_opened. An unchanged price prints "+0.000 €" in the layout's
                        // default colour.
                        float diff = currPr.getNewPrice() - currPr.getOldPrice();

                        row.setTextViewText(R.id.diff, String.format("%+.3f \u20ac", diff));

                        if (diff > 0) {
                            row.setTextColor(R.id.diff, res.getColor(R.color.state_closed));
                        } else if (diff < 0) {
                            row.setTextColor(R.id.diff, res.getColor(R.color.state_opened));
                        }

                        views.addView(R.id.frame, row);
                    }

                    notification.bigContentView = views;
                }

                mNotificationManager.notify(0, notification);
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                Log.e(TAG, "Push notification could not be loaded");
            }
        });
    }
}
