/* Stand-in for Google Play services' exception thrown when the services are unusable. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    /** One of the ConnectionResult codes. */
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
