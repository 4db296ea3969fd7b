/* Stand-in for the Urban Airship push manager: keeps whether push is on and the GCM registration id. */
package com.urbanairship.push;

import com.urbanairship.UAirship;

public final class PushManager {

    private static boolean sInitialized;
    private static boolean sPushEnabled;
    private static String sGcmId;

    private PushManager() {
    }

    /** Must follow UAirship.takeOff, as in the real SDK. */
    public static void init() {
        if (!UAirship.isFlying()) {
            throw new IllegalStateException("UAirship.takeOff must be called before PushManager.init");
        }
        sInitialized = true;
    }

    public static void enablePush() {
        setPushEnabled(true);
    }

    public static void disablePush() {
        setPushEnabled(false);
    }

    private static void setPushEnabled(boolean enabled) {
        if (!sInitialized) {
            throw new IllegalStateException("PushManager.init must be called first");
        }
        // Only the flag changes; the SDK also starts or stops GCM registration, so getGcmId stays
        // as the last broadcast left it.
        sPushEnabled = enabled;
    }

    public static boolean isPushEnabled() {
        return sPushEnabled;
    }

    /** The id the last GCM registration broadcast gave, or null when unregistered. */
    public static String getGcmId() {
        return sGcmId;
    }

    static void setGcmId(String gcmId) {
        sGcmId = gcmId;
    }
}
