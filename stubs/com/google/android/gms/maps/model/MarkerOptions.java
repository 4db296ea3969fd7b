/* Stand-in for the Google Maps Android API: what a marker is made of, set by chained calls. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    /**
     * May stay null; the Maps API's addMarker then throws, this stub's does not.
     */
    private LatLng mPosition;
    private String mTitle;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
