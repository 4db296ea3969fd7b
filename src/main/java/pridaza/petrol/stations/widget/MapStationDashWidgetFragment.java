/*
 * Dashboard tile that shows a small map of gas stations, draws open and closed stations with
 * different icons and highlights the nearest open one, along with the driving distance and time to
 * it. Each start fetches the map and sends two parallel requests, one for stations and one for
 * timetables; whichever answers second calls displayData, which draws the markers into
 * mMapMarkers. Location fixes arrive through onMyLocationChange between onResume and onStop. Once
 * markers exist, each fix re-marks the nearest station and asks for directions, and the first
 * route fills the distance and time views. All requests share the fragment's unique tag, so
 * cancelRequests drops them together.
 */
package pridaza.petrol.stations.widget;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Api;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.directions.DirectionsResponse;
import pridaza.petrol.api.directions.model.Route;
import pridaza.petrol.api.petrol.ResponseMulti;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.api.petrol.gas_station.GasStation;
import pridaza.petrol.api.petrol.gas_station.Timetable;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.stations.MapActivity;

import java.util.HashMap;
import java.util.Map;

public class MapStationDashWidgetFragment extends WidgetFragment implements View.OnClickListener, GoogleMap.OnMyLocationChangeListener {

    private static final String TAG = "MapStationDashWidgetFragment";
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    /**
     * Station list from the last request; it is null until the response arrives and is reset on
     * each start.
     */
    private GasStation[] mGasStations;
    private Location mLocation;
    /**
     * Timetables keyed by station id; a station without an entry is drawn as closed.
     */
    private Map<Long, Timetable> mTimetable;
    /**
     * Station currently drawn with a nearest icon; it is compared with equals so that markers are
     * not redrawn when the nearest station stays the same.
     */
    private GasStation mNearestGasStation;
    /**
     * Markers keyed by station id. It is non-null only after displayData has run, and
     * onMyLocationChange waits for that.
     */
    private Map<Long, Marker> mMapMarkers;
    private TextView mDistanceView;
    private TextView mTimeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through a Holo-themed context, so its views take that theme
        // whatever the activity's theme is.
        Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo);
        View v = inflater.cloneInContext(context).inflate(R.layout.dash_widget_station_map, container, false);
        // A new map fragment is added as a child into R.id.map_container each time the view is
        // created; the transaction is committed asynchronously, and the map is read later, in
        // onStart.
        mMapFragment = SupportMapFragment.newInstance();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.map_container, mMapFragment, "map");
        ft.commit();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDistanceView = (TextView)view.findViewById(R.id.distance);
        mTimeView = (TextView)view.findViewById(R.id.time);

        View clickView = view.findViewById(R.id.click_handler);
        clickView.setOnClickListener(this);
        clickView.setOnLongClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getMap may return null. The map setup is then skipped, and displayData draws nothing,
        // but the requests still run.
        mMap = mMapFragment.getMap();
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
            mMap.setIndoorEnabled(false);
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            UiSettings settings = mMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setMyLocationButtonEnabled(false);
            // The camera starts on the center of the country stored in preferences, keeping the
            // current zoom, until station bounds or a location move it.
            setMapCenter(false);
        }
        // Raises the transparent frame above its siblings, so it lies over the map fragment added
        // in createView.
        getView().findViewById(R.id.map_frame_transparent).bringToFront();
        makeRequests();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMap != null) {
            // Location changes are only listened to while the fragment is resumed; onStop detaches
            // the listener again.
            mMap.setOnMyLocationChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending requests are dropped on stop, and makeRequests fetches everything again on the
        // next start.
        cancelRequests();
        if (mMap != null) {
            mMap.setOnMyLocationChangeListener(null);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        getActivity().startActivityForResult(intent, getRequest());
    }

    @Override
    public boolean onLongClick(View view) {
        // The long press is handed to the base class with the fragment's root view, not with the
        // inner click handler that received it.
        return super.onLongClick(getView());
    }

    private void makeRequests() {
        // The progress indicator stays until displayData hides it or an error replaces it with a
        // message.
        getLoader().showProgress();
        // Results of an earlier start are dropped, so that the map is drawn once, from new ones.
        mGasStations = null;
        mTimetable = null;
        mMapMarkers = null;
        Api api = PetrolApp.get().getApi();
        api.gasStationsCalculated(getUniqueTag(), new Request.OnApiResult<ResponseMulti<GasStation>>() {
            @Override
            public void onApiResult(ResponseMulti<GasStation> response) {
                mGasStations = response.getResult();
                // Each callback checks that both results are present, so displayData runs once,
                // from whichever response arrives second.
                if (mTimetable != null && mGasStations != null) {
                    displayData();
                }
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                // An error in either request cancels the other one too, so displayData cannot run
                // with half the data.
                cancelRequests();
                getLoader().showMessage(R.string.dash_widget_error, false);
            }
        });
        api.gasStationsTimetable(getUniqueTag(), new Request.OnApiResult<ResponseSingle<Map<Long, Timetable>>>() {
            @Override
            public void onApiResult(ResponseSingle<Map<Long, Timetable>> response) {
                mTimetable = response.getResult();
                if (mTimetable != null && mGasStations != null) {
                    displayData();
                }
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                cancelRequests();
                getLoader().showMessage(R.string.dash_widget_error, true);
            }
        });
    }

    private void displayData() {
        // Get icons and markers on map
        mMapMarkers = new HashMap<Long, Marker>((int) Math.sqrt(mGasStations.length));
        // Collects every station position, so that when no location is known the camera can be
        // fitted to all of them.
        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        if (mMap != null) {
            // The markers of an earlier start are removed first.
            mMap.clear();
            for (GasStation gasStation : mGasStations) {
                // A station with no timetable entry, or whose getOtCalculated() reports it as not
                // open, gets the closed icon.
                Timetable timetable = mTimetable.get(gasStation.getId());
                BitmapDescriptor icon;
                if (timetable != null && timetable.getOtCalculated().isOpen()) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_opened_normal);
                } else {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_closed_normal);
                }
                LatLng latLng = gasStation.getLocation().getLatLng();
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(gasStation.getTitle())
                        .icon(icon));
                boundsBuilder.include(latLng);
                mMapMarkers.put(gasStation.getId(), marker);
            }

            // If a fix is already known, the nearest station is marked at once; otherwise marking
            // waits for onMyLocationChange.
            if (mLocation != null) {
                markNearestGasStation();
                getDirectionsToNearestStation();
            } else {
                // On the next camera change the view is fitted to all stations, unless a fix has
                // arrived in the meantime; the listener removes itself after that one call.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {
                        if (mLocation == null) {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            // A 20 dp margin converted to pixels; at a display density of 2.0 it
                            // is 40 px.
                            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
                            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), margin));
                        }
                        mMap.setOnCameraChangeListener(null);
                    }
                });
            }
        }
        // The loader is hidden even when mMap is null, which leaves an empty tile.
        getLoader().setVisibility(View.GONE);
    }

    private void cancelRequests() {
        // Cancels every request made with this fragment's tag, including a pending directions
        // request.
        PetrolApp.get().getApi().cancel(getUniqueTag());
    }

    private void markNearestGasStation() {
        if (mMap != null) {
            // Every fix moves the camera to the user's position at zoom level 10, even when the
            // nearest station is unchanged.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 10));
            if (mLocation != null) {
                GasStation nearestStation = findNearestGasStation();
                if (mNearestGasStation != null) {
                    // If the nearest station is unchanged, its marker already has the right icon.
                    if (mNearestGasStation.equals(nearestStation)) {
                        return;
                    } else {
                        // Replace with non-nearest marker icon
                        Marker marker = mMapMarkers.get(mNearestGasStation.getId());
                        if (marker != null) {
                            marker.remove();
                        }
                        mMapMarkers.remove(mNearestGasStation.getId());
                        Timetable timetable = mTimetable.get(mNearestGasStation.getId());
                        BitmapDescriptor icon;
                        if (timetable != null && timetable.getOtCalculated().isOpen()) {
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_opened_normal);
                        } else {
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_closed_normal);
                        }
                        marker = mMap.addMarker(new MarkerOptions()
                                .position(mNearestGasStation.getLocation().getLatLng())
                                .title(mNearestGasStation.getTitle())
                                .icon(icon));
                        mMapMarkers.put(mNearestGasStation.getId(), marker);
                    }
                }
                // Without an open station nothing is marked; getDirectionsToNearestStation then
                // shows the error.
                mNearestGasStation = nearestStation;
                if (mNearestGasStation == null) {
                    return;
                }
                // Replace with nearest marker icon
                Marker marker = mMapMarkers.get(mNearestGasStation.getId());
                marker.remove();
                mMapMarkers.remove(mNearestGasStation.getId());
                Timetable timetable = mTimetable.get(mNearestGasStation.getId());
                BitmapDescriptor icon;
                if (timetable != null && timetable.getOtCalculated().isOpen()) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_opened_nearest_normal);
                } else {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_closed_nearest_normal);
                }
                marker = mMap.addMarker(new MarkerOptions()
                        .position(mNearestGasStation.getLocation().getLatLng())
                        .title(mNearestGasStation.getTitle())
                        .icon(icon));
                mMapMarkers.put(mNearestGasStation.getId(), marker);
            }
        }
    }

    private void setMapCenter(boolean zoom) {
        // The country preference is stored as a string holding an index into
        // MapActivity.COUNTRY_CENTERS; when it is missing, index 0 is used.
        int country = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "0"));
        // With zoom set, the camera animates to zoom level 10; otherwise it jumps to the center
        // and keeps the current zoom.
        if (zoom) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MapActivity.COUNTRY_CENTERS[country], 10));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(MapActivity.COUNTRY_CENTERS[country]));
        }
    }

    /**
     * Picks the open station closest to mLocation and skips stations whose marker is hidden; a
     * station with no marker yet counts as visible, and one with no timetable entry is skipped.
     * The distance is plain Euclidean distance in degrees: a station 1° north and 2° east scores
     * sqrt(5) ≈ 2.24. On a tie the earlier station is kept, because only a strictly smaller
     * distance replaces it. Returns null if no station qualifies.
     */
    private GasStation findNearestGasStation() {
        LatLng myLocation = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        double distance = Double.MAX_VALUE;
        GasStation nearestGasStation = null;
        for (GasStation gasStation : mGasStations) {
            Marker marker = null;
            if (mMapMarkers != null) {
                marker = mMapMarkers.get(gasStation.getId());
            }
            Timetable timetable = null;
            if (mTimetable != null) {
                timetable = mTimetable.get(gasStation.getId());
            }
            if ((marker == null || marker.isVisible()) && timetable != null && timetable.getOtCalculated().isOpen()) {
                LatLng latLng = gasStation.getLocation().getLatLng();
                double newDistance = Math.sqrt(Math.pow(latLng.latitude - myLocation.latitude, 2)
                        + (Math.pow(latLng.longitude - myLocation.longitude, 2)));
                if (distance > newDistance) {
                    distance = newDistance;
                    nearestGasStation = gasStation;
                }
            }
        }
        return nearestGasStation;
    }

    @Override
    public void onMyLocationChange(Location location) {
        Log.i(TAG, "Location changed");
        mLocation = location;
        // Until displayData has built the markers there is nothing to mark, but the fix is still
        // kept for displayData to use.
        if (mMapMarkers != null) {
            markNearestGasStation();
            getDirectionsToNearestStation();
        }
    }

    private void getDirectionsToNearestStation() {
        // The search runs again instead of reading mNearestGasStation, so a null result here leads
        // to the error message.
        GasStation nearestStation = findNearestGasStation();
        if (nearestStation != null) {
            GasStation.Location location = nearestStation.getLocation();
            // The origin and destination are passed as "lat lon" strings, with a space between the
            // two numbers.
            PetrolApp.get().getApi().directions(getUniqueTag(), mLocation.getLatitude() + " " + mLocation.getLongitude(),
                    location.getLat() + " " + location.getLon(), null, new Request.OnApiResult<DirectionsResponse>() {
                @Override
                public void onApiResult(DirectionsResponse response) {
                    Route[] routes = response.getRoutes();
                    if (routes != null && routes.length > 0) {
                        displayRoute(routes[0]);
                    }
                }
            }, new Request.OnApiError() {
                @Override
                public void onApiError(pridaza.petrol.api.Error error) {
                }
            });
        } else {
            getLoader().showMessage(R.string.dash_widget_error, false);
        }
    }

    private void displayRoute(Route route) {
        // The first leg's distance is in metres and is divided by 1000 for km, so 12345 is shown
        // as "12.3 km".
        mDistanceView.setText(String.format("%.1f %s", route.getLegs()[0].getDistance().getValue() / 1000.0f, getResources().getString(R.string.km)));
        int time = route.getLegs()[0].getDuration().getValue();
        // The duration in seconds is split into hours and remaining minutes: 3725 s gives 1 and 2,
        // shown as "1:02".
        int hours = time / 3600;
        int mins = (time % 3600) / 60;
        mTimeView.setText(String.format("%d:%02d %s", hours, mins, getResources().getString(R.string.min)));
    }
}
