/* Stand-in for the Urban Airship SDK entry point: takeOff keeps the application that push runs in. */
package com.urbanairship;

import android.app.Application;

public final class UAirship {

    private static Application sApplication;

    private UAirship() {
    }

    public static void takeOff(Application application) {
        sApplication = application;
    }

    /** True once takeOff has been called. */
    public static boolean isFlying() {
        return sApplication != null;
    }
}
