/* Stand-in for the Google Maps Android API: a framework fragment whose view is a plain FrameLayout and whose map keeps what it is given. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        // Never null here; the Maps API gives null until the fragment's view is made.
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }
}
