/*
 * Shows one gas station from the intent extras as a marker on a map centred on it. The marker icon
 * depends on whether its timetable reports the station open. The marker's info window opens at
 * once, and tapping it or the up button finishes the activity. onStart and onStop bracket the
 * analytics tracking.
 */
package pridaza.petrol.stations;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import pridaza.petrol.R;
import pridaza.petrol.api.petrol.gas_station.GasStation;
import pridaza.petrol.api.petrol.gas_station.Timetable;
import pridaza.petrol.essentials.Utils;

public class ShowOnMapActivity extends Activity implements GoogleMap.OnInfoWindowClickListener {

    public static final String EXTRA_GAS_STATION = "gas_station";
    public static final String EXTRA_TIMETABLE = "timetable";

    private GoogleMap mMap;

    private GasStation mStation;
    private Timetable mTimetable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_on_map);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();

        // Both extras are Parcelables; the timetable may be absent, and the icon choice below
        // allows for that.
        mStation = bundle.getParcelable(EXTRA_GAS_STATION);
        mTimetable = bundle.getParcelable(EXTRA_TIMETABLE);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // getMap can return null when the map is not available; then everything below is skipped,
        // leaving the map fragment with no camera move and no marker.
        mMap = mapFragment.getMap();

        if (mMap != null) {

            mMap.setOnInfoWindowClickListener(this);
            mMap.setMyLocationEnabled(false);

            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            UiSettings mapSettings = mMap.getUiSettings();
            mapSettings.setZoomControlsEnabled(false);
            mapSettings.setMyLocationButtonEnabled(false);

            // Zoom level 15, centred on the same coordinates the marker uses below.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mStation.getLocation().getLatLng(),
                    15));

            BitmapDescriptor icon;
            // A missing timetable gets the closed icon, as does a station whose calculated
            // timetable is not open.
            if (mTimetable != null && mTimetable.getOtCalculated().isOpen())
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_opened_normal);
            else icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_closed_normal);

            LatLng latLng = mStation.getLocation().getLatLng();
            Marker marker = mMap.addMarker(new MarkerOptions().position(latLng)
                    .title(mStation.getTitle()).icon(icon));

            // Opening the info window at once shows the title and gives the tap target that
            // onInfoWindowClick handles.
            marker.showInfoWindow();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                FlurryAgent.logEvent("Show on map up");
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        finish();
    }

    @Override
    protected void onStart() {

        super.onStart();

        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStop() {

        super.onStop();

        Utils.endAnalyticsTracking(this);
    }
}
