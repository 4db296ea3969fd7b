/*
 * Reports whether location is available by checking the network provider and then GPS.
 */
package pridaza.petrol.helpers;

import android.location.LocationManager;

public class LocationHelper {
    LocationManager mLocationManager;

    public LocationHelper(LocationManager locationManager){
        mLocationManager = locationManager;
    }

    public boolean isLocationEnabled() {
        boolean enabled = false;
        // Network is checked first and GPS only if network is off; a SecurityException counts as
        // disabled.
        try {
            enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!enabled) {
                enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException ex) {
            enabled = false;
        }

        return enabled;
    }
}
