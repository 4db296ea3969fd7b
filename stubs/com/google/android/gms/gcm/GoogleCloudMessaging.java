/* Stand-in for Google Cloud Messaging: tells the kind of a received GCM broadcast from its action and extras. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    /**
     * The context is ignored here; the real instance keeps it for registering and sending.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Null for a broadcast that is not a GCM receive; otherwise its "message_type" extra
     * ("deleted_messages", "send_error", ...), or MESSAGE_TYPE_MESSAGE for an app message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
