/* Stand-in for the Google Maps Android API: a marker on a map, holding its options until it is removed. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String mId;
    private final MarkerOptions mOptions;
    private final List<Marker> mMapMarkers;
    private boolean mVisible = true;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker, which hands in the list of markers on the map. */
    public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
        mId = id;
        mOptions = options;
        mMapMarkers = mapMarkers;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mInfoWindowShown = false;
        }
    }

    public void showInfoWindow() {
        mInfoWindowShown = mVisible;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mMapMarkers.remove(this);
        mInfoWindowShown = false;
    }
}
