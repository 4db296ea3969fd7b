/* Stand-in for the Google Maps Android API: a camera move, which works out the camera position it leads to. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Width of the world in dp at zoom 0. */
    private static final double TILE_DP = 256.0;

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /** A bounds move centres on the box and picks the zoom that fits it into the view (Web Mercator); with no view size yet it keeps the zoom. */
    CameraPosition apply(CameraPosition current, View view) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, Float.isNaN(mZoom) ? current.zoom : mZoom);
        }
        double south = mercatorY(mBounds.southwest.latitude);
        double north = mercatorY(mBounds.northeast.latitude);
        double west = mBounds.southwest.longitude;
        double east = mBounds.northeast.longitude;
        LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((south + north) / 2))), (west + east) / 2);
        float zoom = current.zoom;
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            float density = view.getResources().getDisplayMetrics().density;
            double width = Math.max(1, view.getWidth() - 2 * mPadding) / density;
            double height = Math.max(1, view.getHeight() - 2 * mPadding) / density;
            double zoomX = log2(width / (TILE_DP * (east - west) / 360.0));
            double zoomY = log2(height / (TILE_DP * (north - south) / (2 * Math.PI)));
            zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        }
        return new CameraPosition(center, zoom);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
