/* Stand-in for the Google Maps Android API: prepares the map classes, failing when Play services are unusable. */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Nothing else happens here; the real call also readies the factories, which throw until
        // it has run.
        if (code != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(code);
        }
    }
}
