/* Stand-in for the Google Maps Android API: a support-library fragment whose view is a plain FrameLayout and whose map keeps what it is given. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        // Never null here; the Maps API gives null until the view and Play services are ready.
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }
}
