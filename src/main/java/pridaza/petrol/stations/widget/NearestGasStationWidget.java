/*
 * Dashboard tile that finds the gas station nearest to the device and shows the driving distance,
 * the time and, where the layout has a view for it, the station name. When the view is created, it
 * sends three requests (stations, timetables and filters) and picks a location provider. The
 * request callbacks and the location listener call requestRoute once stations, a finished
 * timetable request and a fix are all present. requestRoute picks the nearest station once and
 * asks for directions, and updateView fills the views from the first route. Tapping opens
 * GasStationActivity for that station, and onDestroy drops the requests and the location updates.
 */
package pridaza.petrol.stations.widget;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Api;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.RequestTask;
import pridaza.petrol.api.directions.DirectionsResponse;
import pridaza.petrol.api.directions.model.Route;
import pridaza.petrol.api.petrol.ResponseMulti;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.api.petrol.gas_station.Filter;
import pridaza.petrol.api.petrol.gas_station.GasStation;
import pridaza.petrol.api.petrol.gas_station.Timetable;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.stations.GasStationActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class NearestGasStationWidget extends WidgetFragment implements View.OnClickListener {

    private static final String TAG = "NearestGasStationWidget";
    /**
     * Filter list from gasStationProperties; it stays null if that request fails and is passed on
     * as it is.
     */
    private ArrayList<Filter> mFilters;
    private TextView mDistance;
    private TextView mTime;
    private TextView mStation;
    private GasStation[] mGasStations;
    private Map<Long, Timetable> mTimetable;
    /**
     * Set by the first successful search in requestRoute; later fixes never replace it.
     */
    private GasStation mNearestStation;
    private Location mLocation;
    /**
     * Handle of the timetable request. Its FINISHED status tells the other callbacks that the
     * timetable request is done, whether it succeeded or failed.
     */
    private RequestTask mTimetableTask;
    /**
     * False when requestLocation found no enabled provider.
     */
    private boolean mLocationAvailable;
    private LocationManager mLocationManager;
    /**
     * Receives the fixes from the provider chosen in requestLocation.
     */
    private LocationListener mRouteLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
            // Fixes are delivered on the main looper after onViewCreated has returned, and by then
            // makeRequests has set mTimetableTask.
            if (mGasStations != null && mTimetableTask.getStatus() == AsyncTask.Status.FINISHED) {
                requestRoute();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // When the provider in use is turned off, the best enabled provider is looked up
            // again, and the error is shown if none is left.
            requestLocation();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // Only the 1x1 and 2-row by 1-column sizes have a layout; any other size returns null.
        if (rows == 1 && cols == 1) {
            v = inflater.inflate(R.layout.dash_widget_nearest_gas_station_1x1, container, false);
        } else if (rows == 2 && cols == 1) {
            v = inflater.inflate(R.layout.dash_widget_nearest_gas_station_1x2, container, false);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDistance = (TextView) view.findViewById(R.id.distance);
        mTime = (TextView) view.findViewById(R.id.time);
        mStation = (TextView) view.findViewById(R.id.station);

        view.setOnClickListener(this);

        getLoader().showProgress();
        // Requests come first, so that requestLocation can cancel them when there is no location.
        // Their callbacks run later, after mLocationAvailable and mLocation are set.
        makeRequests();
        requestLocation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both the pending requests and the location updates.
        cancelRequests();
    }

    @Override
    public void onClick(View view) {
        // Nothing to open until the nearest station is known
        if (mNearestStation == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), GasStationActivity.class);
        intent.putExtra("filters", mFilters);
        intent.putExtra("gas_station", mNearestStation);
        // The timetable extra is null when the timetable request failed or has no entry for this
        // station.
        intent.putExtra("timetable", mTimetable != null ? mTimetable.get(mNearestStation.getId()) : null);
        startActivity(intent);
    }

    private void requestLocation() {
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        mLocationAvailable = true;
        Criteria criteria = new Criteria();
        // An empty Criteria with enabledOnly set returns the best enabled provider, or null when
        // none is enabled.
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider != null) {
            // The last known fix lets a route be computed without waiting for the first update.
            mLocation = mLocationManager.getLastKnownLocation(provider);
            // Later fixes arrive at most every 10 s or every 100 m of movement.
            mLocationManager.requestLocationUpdates(provider, 10000, 100, mRouteLocationListener);
        } else {
            mLocationAvailable = false;
        }
        // Without a last known fix the widget gives up. cancelRequests also removes the listener
        // registered just above, so later fixes are not received.
        if (provider == null || mLocation == null) {
            cancelRequests();
            getLoader().showMessage(R.string.dash_widget_error, false);
        }
    }

    private void cancelRequests() {
        PetrolApp.get().getApi().cancel(getUniqueTag());
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mRouteLocationListener);
        }
    }

    /**
     * Uses Euclidean distance in degrees, and on a tie the earlier station is kept. If the
     * timetable request failed, mTimetable is null and every station is a candidate; otherwise
     * only stations with an open timetable entry count. Returns null when nothing qualifies.
     */
    private GasStation findNearestGasStation() {
        LatLng myLocation = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        double distance = Double.MAX_VALUE;
        GasStation nearestGasStation = null;
        for (GasStation gasStation : mGasStations) {
            Timetable timetable = null;
            if (mTimetable != null) {
                timetable = mTimetable.get(gasStation.getId());
            }
            if (mTimetable == null || timetable != null && timetable.getOtCalculated().isOpen()) {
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

    /**
     * A route needs three things: the stations, a finished timetable request and a fix (without a
     * provider requestLocation cancels these requests). Whichever of these comes last calls
     * requestRoute. Filters are only passed on to GasStationActivity, so if they fail the error is
     * just logged.
     */
    private void makeRequests() {
        Api api = PetrolApp.get().getApi();
        api.gasStationsCalculated(getUniqueTag(), new Request.OnApiResult<ResponseMulti<GasStation>>() {
            @Override
            public void onApiResult(ResponseMulti<GasStation> response) {
                mGasStations = response.getResult();
                if (mTimetableTask.getStatus() == AsyncTask.Status.FINISHED &&
                        (!mLocationAvailable || mLocation != null)) {
                    requestRoute();
                }
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                getLoader().showMessage(R.string.dash_widget_error, false);
            }
        });
        mTimetableTask = api.gasStationsTimetable(getUniqueTag(), new Request.OnApiResult<ResponseSingle<Map<Long, Timetable>>>() {
            @Override
            public void onApiResult(ResponseSingle<Map<Long, Timetable>> response) {
                mTimetable = response.getResult();
                if (mGasStations != null && (!mLocationAvailable || mLocation != null)) {
                    requestRoute();
                }
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                // After a timetable error, mTimetable stays null, so findNearestGasStation treats
                // every station as a candidate.
                if (mGasStations != null && (!mLocationAvailable || mLocation != null)) {
                    requestRoute();
                }
            }
        });
        // The request carries the language code of the default locale.
        api.gasStationProperties(getUniqueTag(), Locale.getDefault().getLanguage(),
                new Request.OnApiResult<ResponseSingle<ArrayList<Filter>>>() {
                    @Override
                    public void onApiResult(ResponseSingle<ArrayList<Filter>> response) {
                        mFilters = response.getResult();
                    }
                }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                Log.e(getUniqueTag(), "Error retrieving api filters");
            }
        });
    }

    private void requestRoute() {
        GasStation station = findNearestGasStation();
        // With no candidate station, the error message replaces the progress indicator.
        if (station == null) {
            getLoader().showMessage(R.string.dash_widget_error, false);
        } else if (mNearestStation == null) {
            mNearestStation = station;
            GasStation.Location location = mNearestStation.getLocation();
            // The origin and destination are passed as "lat lon" strings, with a space between the
            // two numbers.
            PetrolApp.get().getApi().directions(getUniqueTag(), mLocation.getLatitude() + " " + mLocation.getLongitude(),
                    location.getLat() + " " + location.getLon(), null, new Request.OnApiResult<DirectionsResponse>() {
                @Override
                public void onApiResult(DirectionsResponse response) {
                    // An empty route list is shown as an error.
                    if (response.getRoutes().length > 0) {
                        updateView(response.getRoutes()[0]);
                    } else {
                        getLoader().showMessage(R.string.dash_widget_error, false);
                    }
                }
            }, new Request.OnApiError() {
                @Override
                public void onApiError(pridaza.petrol.api.Error error) {
                    getLoader().showMessage(R.string.dash_widget_error, false);
                }
            });
        }
    }

    private void updateView(Route route) {
        getLoader().setVisibility(View.GONE);
        // The distance is shown in km with one decimal and no unit, so 12345 m gives "12.3". The
        // duration is shown as h:mm, so 3725 s gives "1:02".
        mDistance.setText(String.format("%.1f", route.getLegs()[0].getDistance().getValue() / 1000.0f));
        int time = route.getLegs()[0].getDuration().getValue();
        int hours = time / 3600;
        int mins = (time % 3600) / 60;
        mTime.setText(String.format("%d:%02d", hours, mins));
        // mStation is null when the inflated layout has no R.id.station view.
        if (mStation != null) {
            mStation.setText(mNearestStation.getTitle());
        }
    }
}
