/* Stand-in for the Google Maps Android API: a marker image, kept as the drawable resource it comes from. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * The real class exposes no resource id.
     */
    public int getResourceId() {
        return mResourceId;
    }
}
