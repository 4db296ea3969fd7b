/* Stand-in for the Urban Airship GCM receiver: handles the GCM registration broadcast; other GCM intents are left to subclasses. */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GCMPushReceiver extends BroadcastReceiver {

    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            // "unregistered" carries no registration_id, so the stored id is cleared.
            PushManager.setGcmId(intent.getStringExtra("registration_id"));
        } else {
            // A received push is only logged here, where the SDK's receiver hands received
            // messages on to its push handling.
            Log.d("GCMPushReceiver", "Ignored GCM intent " + intent.getAction());
        }
    }
}
