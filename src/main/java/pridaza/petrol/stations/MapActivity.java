/*
 * Shows gas stations on a Google map, with each marker's icon set by whether the station's
 * timetable says it is open, and highlights the nearest open station to the user. It can also draw
 * a driving route to that station. onCreate gets the map, builds the sliding filter menu, and then
 * starts the station, timetable and filter requests plus a location lookup. The station and
 * timetable callbacks each wait for the other before displayStations places markers. Shared state
 * such as mGasStations, mTimetable, mMapMarkers, mMarkerToStation and mLocation fills in
 * asynchronously, so most methods check for null before using it. Filter choices only show or hide
 * existing markers, onStop removes the location listeners and cancels tagged requests, and
 * onRestart reissues whatever had not finished.
 */
package pridaza.petrol.stations;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.slidingmenu.lib.SlidingMenu;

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
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own info-window click listener, as the one-shot location listener for the first fix,
 * and as the click handler for the terrain, open-only, route, bottom bar and retry views. Route
 * tracking uses the separate mRouteLocationListener so the two kinds of location updates can be
 * removed independently.
 */
public class MapActivity extends Activity implements GoogleMap.OnInfoWindowClickListener, LocationListener,
    View.OnClickListener {
    /**
     * Passed with every API call, so cancel(TAG) in onStop reaches all of this activity's pending
     * requests at once.
     */
    private static final String TAG = "MapActivity";
    /**
     * Set from the launching intent's extra and used only to choose which analytics event onStart
     * logs.
     */
    private boolean isFromSlidingMenu = false;

    // map centers, indexed by the "country" preference
    public static final LatLng[] COUNTRY_CENTERS = {new LatLng(46.064600, 14.509350),
            new LatLng(44.190000, 17.940000),
            new LatLng(44.890000, 15.230000),
            new LatLng(44.000000, 20.930000),
    };

    /**
     * Holo-themed wrapper used to inflate the filter menu and its adapter, so the sliding menu is
     * styled with the dark theme whatever the activity's own theme is.
     */
    private Context holoDarkContext;
    // slidingmenu and filters
    private SlidingMenu mSlidingMenu;
    /**
     * The "open only" toggle; its checked state is passed to filterStations whenever the filters
     * are reapplied.
     */
    private ToggleButton mOpenedButton;
    /**
     * When checked, location updates drive repeated direction requests; it is disabled when no
     * location provider exists or when no marker is visible.
     */
    private ToggleButton mRouteButton;
    // struct
    private GoogleMap mMap;
    private Location mLocation;
    private LocationManager mLocationManager;
    /**
     * Null until the stations request succeeds; onRestart uses that null to decide whether to
     * reload.
     */
    private GasStation[] mGasStations;
    /**
     * Timetables keyed by station id; a station without an entry is treated as closed everywhere
     * in this class.
     */
    private Map<Long, Timetable> mTimetable;
    /**
     * Marker per station id, rebuilt by displayStations; marker visibility holds the current
     * filter state, which findNearestGasStation respects.
     */
    private Map<Long, Marker> mMapMarkers;
    /**
     * The route line currently drawn, or null; it is hidden and dropped before a new route is
     * drawn and when route mode ends.
     */
    private Polyline mNearestRoute;
    /**
     * Starts true and becomes false once no enabled provider is found; after that the camera no
     * longer fits all stations and filterStations never re-enables the route button.
     */
    private boolean mLocationAvailable;
    /**
     * The station whose marker carries the "nearest" icon.
     */
    private GasStation mNearestGasStation;
    // Assync Tasks
    private RequestTask mTimetableTask;
    /**
     * Both station-related tasks are kept so that a failure in one can cancel the other, leaving
     * the loader with one error message.
     */
    private RequestTask mStationsTask;
    /**
     * Null until the filters request succeeds; sorted on arrival and passed on to
     * GasStationActivity.
     */
    private ArrayList<Filter> mFilters;
    /**
     * Maps Marker.getId() strings back to stations for info-window clicks; every change to
     * mMapMarkers is mirrored here.
     */
    private Map<String, GasStation> mMarkerToStation;
    private int mScreenHeight;
    // views
    private TextView mNumStations;
    private TextView mEnabledFilters;
    private TextView mDistanceView;
    private TextView mTimeView;
    private ListView mFilterListView;
    /**
     * Shows either the station count and enabled filters (mInfoFrame) or the route distance and
     * time (mDirectionsFrame); the swap happens while the bar is animated out of view.
     */
    private FrameLayout mBottomActionBar;
    private LinearLayout mInfoFrame;
    private LinearLayout mDirectionsFrame;
    // loaders
    private Loader mLoader;
    /**
     * Separate loader inside the sliding menu, so filter errors and retries don't touch the map
     * loader.
     */
    private Loader mFilterLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gas_stations_map);

        // handle intent
        if (getIntent().getExtras() != null) {
            // Defaults to false when the extra is absent.
            isFromSlidingMenu = getIntent().getExtras().getBoolean("from_sliding_menu_extra", false);
        }

        holoDarkContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo);
        // Assumed available until retrieveUserLocation or handleRoute finds no enabled provider.
        mLocationAvailable = true;
        mLoader = new Loader((ViewGroup) findViewById(android.R.id.empty));
        mLoader.setOnClickListener(this);
        // getMap can leave mMap null; the branch at the end then hides the loader and bottom bar
        // and starts no requests.
        getMap();

        // main activity views
        mBottomActionBar = (FrameLayout) findViewById(R.id.bottom_action_bar);
        mBottomActionBar.setOnClickListener(this);
        mInfoFrame = (LinearLayout) findViewById(R.id.info);
        mNumStations = (TextView) findViewById(R.id.num_stations);
        mEnabledFilters = (TextView) findViewById(R.id.enabled_filters);
        mDirectionsFrame = (LinearLayout) findViewById(R.id.directions);
        mDistanceView = (TextView) findViewById(R.id.distance);
        mTimeView = (TextView) findViewById(R.id.time);

        // Must run before makeAllRequests, because the filter callbacks and retrieveUserLocation
        // use mFilterListView, mFilterLoader and mRouteButton, which are created here.
        initSlidingMenu();

        if (mMap != null) {
            makeAllRequests();
        } else {
            mLoader.setVisibility(View.GONE);
            mBottomActionBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.startAnalyticsTracking(this);

        FlurryAgent.onPageView();

        // log where the map was opened from
        if (isFromSlidingMenu) {
            FlurryAgent.logEvent("MapActivity_Access_From_SlidingMenu");
        } else {
            FlurryAgent.logEvent("MapActivity_Access_From_DashBoard");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The location manager is created lazily by retrieveUserLocation or handleRoute, so it can
        // still be null here.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mLocationManager.removeUpdates(mRouteLocationListener);
        }
        // Cancels the pending requests tagged with TAG; any field an unfinished request left null
        // is what onRestart checks in order to reissue it.
        PetrolApp.get().getApi().cancel(TAG);
        Utils.endAnalyticsTracking(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Starts again what onStop cancelled or removed before it was done.
        if (mMap != null) {
            // Stations and timetable are reloaded together since makeStationsRequest always issues
            // both requests.
            if (mGasStations == null || mTimetable == null) {
                makeStationsRequest();
            }
            if (mFilters == null) {
                makeFiltersRequest();
            }
            if (mLocation == null && mLocationAvailable) {
                retrieveUserLocation();
            }
        }
        // Route updates were removed in onStop, so an active route mode needs its listener
        // registered again; this runs even when mMap is null.
        if (mRouteButton.isChecked()) {
            handleRoute();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Markers are only added by displayStations and markNearestGasStation, and both register
        // them in mMarkerToStation.
        GasStation gasStation = mMarkerToStation.get(marker.getId());
        Intent intent = new Intent(this, GasStationActivity.class);
        // The station, its timetable (null when it has none) and the whole filter list travel to
        // the detail screen as extras.
        intent.putExtra("gas_station", gasStation);
        intent.putExtra("timetable", mTimetable.get(gasStation.getId()));
        intent.putParcelableArrayListExtra("filters", mFilters);
        startActivity(intent);

        Map<String, String> params = new HashMap<String, String>(1);
        params.put("id", Long.toString(gasStation.getId()));
        FlurryAgent.logEvent("Gas map info window");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned result, whatever its request or result code, shows the bar again and
        // reloads the map and all data.
        mBottomActionBar.setVisibility(View.VISIBLE);
        getMap();
        makeAllRequests();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix becomes the user location; the listener then unregisters itself, so only
        // one update is used.
        mLocation = location;
        // Before markers exist, displayStations marks the nearest station itself once they arrive.
        if (mMapMarkers != null) {
            markNearestGasStation();
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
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

    }

    private void makeAllRequests() {
        makeStationsRequest();
        makeFiltersRequest();
        retrieveUserLocation();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.terrain:
            if (mMap != null) {
                // Toggles between normal and satellite; any other map type switches back to
                // normal.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
            FlurryAgent.logEvent("Gas map change map type");
            break;
        case R.id.bottom_action_bar:
            // The bottom bar works as an up button and closes the activity.
            finish();
            FlurryAgent.logEvent("Gas map up");
            break;
        case R.id.show:
            // getSelectedFilters also refreshes the enabled-filters text; null means no filter is
            // selected.
            final List<String> filters = getSelectedFilters();
            filterStations(filters, mOpenedButton.isChecked());

            FlurryAgent.logEvent("Gas map togle open");

            break;
        case R.id.route:

            // The click has already flipped the toggle, so checked means route mode was just
            // turned on.
            if (mRouteButton.isChecked()) {

                // Starts route location updates; directions are fetched at once only when a
                // location is already known, and otherwise the route listener's first fix fetches
                // them.
                handleRoute();
                //location could be taken from last location
                if (mLocation != null) {
                    getDirectionsToNearestStation();
                }
            } else {
                // Leaving route mode zooms back to the user at level 10 and removes the route
                // line.
                if (mMap != null) {
                    if (mLocation != null) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 10));
                    }

                    if (mNearestRoute != null) {
                        mNearestRoute.setVisible(false);
                        mNearestRoute = null;
                    }
                }
                // Slides the bar out; because the toggle is now unchecked, the animator listener
                // swaps back to the station info.
                toggleBottomActionBar();
                // Both listeners are removed, so no later fix moves the camera or requests
                // directions.
                mLocationManager.removeUpdates(mRouteLocationListener);
                mLocationManager.removeUpdates(this);
            }

            FlurryAgent.logEvent("Gas map nearest route");
            break;
        case R.id.message_frame:
            // Retrying from the error message reloads stations and timetable; filters have their
            // own retry listener.
            mLoader.showProgress();
            makeStationsRequest();

            FlurryAgent.logEvent("Gas map retry");
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // With the menu open, back closes it instead of leaving the activity.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.toggle(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Has the public View-parameter signature of a layout onClick handler; it opens or closes the
     * filter menu.
     */
    public void toggle(View action) {
        mSlidingMenu.toggle();
    }

    private void toggleBottomActionBar() {
        // Animates the bar's y to minus its own height; when that ends, mBottomBarAnimatorListener
        // swaps its content and brings it back to y 0.
        mBottomActionBar.animate().y(-mBottomActionBar.getHeight()).setListener(mBottomBarAnimatorListener).start();
    }

    private void getMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // mMap stays null when the fragment gives no map; onCreate handles that by starting no
        // requests.
        mMap = mapFragment.getMap();

        if (mMap != null) {
            mMap.setOnInfoWindowClickListener(this);
            // Shows the user's location dot while the built-in location button and zoom controls
            // are hidden.
            mMap.setMyLocationEnabled(true);
            mMap.setIndoorEnabled(false);
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            UiSettings settings = mMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setMyLocationButtonEnabled(false);
            // Jumps without animation to the country center; the camera is moved again once
            // stations or the location arrive.
            setMapCenter(false);
        }
    }

    private void getDirectionsToNearestStation() {
        // Only open stations whose markers are visible count, so the route follows the current
        // filters.
        GasStation gasStation = findNearestGasStation();
        if (gasStation != null) {
            GasStation.Location gasLocation = gasStation.getLocation();
            Api api = PetrolApp.get().getApi();
            // Origin and destination are sent as "lat lon" strings built from the doubles.
            api.directions(TAG, mLocation.getLatitude() + " " + mLocation.getLongitude(), gasLocation.getLat() + " " +
                    gasLocation.getLon(),
                    null, new Request.OnApiResult<DirectionsResponse>() {
                @Override
                public void onApiResult(DirectionsResponse response) {
                    Route[] routes = response.getRoutes();
                    // Only the first route is drawn; an empty result leaves the previous route and
                    // the toggle unchanged.
                    if (routes != null && routes.length > 0) {
                        displayRoute(routes[0]);
                    }
                }
            }, new Request.OnApiError() {
                @Override
                public void onApiError(pridaza.petrol.api.Error e) {
                    Toast.makeText(MapActivity.this, R.string.activity_map_directions_not_available,
                            Toast.LENGTH_SHORT).show();
                    // Unchecking the toggle makes the next route-listener fix unregister that
                    // listener.
                    mRouteButton.setChecked(false);
                }

            });
        } else {
            // With no candidate station, route mode is switched off right away.
            Toast.makeText(this, R.string.no_services, Toast.LENGTH_LONG).show();
            mRouteButton.setChecked(false);
        }
    }

    private void setMapCenter(boolean animate) {
        // The "country" preference is stored as a string index into COUNTRY_CENTERS, with "0" as
        // the default.
        int country = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(
                "country", "0"));
        if (animate) {
            // The animated form also sets zoom 10; the non-animated form keeps the current zoom.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(COUNTRY_CENTERS[country], 10));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(COUNTRY_CENTERS[country]));
        }
    }

    private void makeStationsRequest() {
        // The loader stays visible until both stations and timetable have arrived.
        mLoader.showProgress();

        Api api = PetrolApp.get().getApi();
        // The two requests run in parallel; whichever callback runs second finds the other field
        // non-null and draws the markers, so the order of arrival does not matter.
        mStationsTask = api.gasStationsCalculated(TAG, new Request.OnApiResult<ResponseMulti<GasStation>>() {
            @Override
            public void onApiResult(ResponseMulti<GasStation> response) {
                mGasStations = response.getResult();
                // The count covers all stations, before any filter is applied.
                mNumStations.setText(Integer.toString(mGasStations.length));
                if (mTimetable != null) {
                    displayStations();
                    mLoader.setVisibility(View.GONE);
                }
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error e) {
                // Cancels the sibling timetable request and shows the error with a retry action,
                // which reaches onClick as message_frame.
                mTimetableTask.cancel(true);
                mLoader.showMessage(e.getMessage(), true);
            }
        });

        mTimetableTask = api.gasStationsTimetable(TAG,
                new Request.OnApiResult<ResponseSingle<Map<Long, Timetable>>>() {
                    @Override
                    public void onApiResult(ResponseSingle<Map<Long, Timetable>> response) {
                        mTimetable = response.getResult();
                        if (mGasStations != null) {
                            displayStations();
                            mLoader.setVisibility(View.GONE);
                        }
                    }
                }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error e) {
                mStationsTask.cancel(true);
                mLoader.showMessage(e.getMessage(), true);
            }
        }
        );
    }

    private void makeFiltersRequest() {
        Api api = PetrolApp.get().getApi();
        // Filter names are requested in the device's language code, for example "en".
        api.gasStationProperties(TAG, Locale.getDefault().getLanguage(),
                new Request.OnApiResult<ResponseSingle<ArrayList<Filter>>>() {
                    @Override
                    public void onApiResult(ResponseSingle<ArrayList<Filter>> response) {
                        mFilters = response.getResult();
                        // Sorted by Filter's natural ordering; adapter positions follow this
                        // sorted list, which getSelectedFilters reads back through getItem.
                        Collections.sort(mFilters);
                        mFilterListView.setAdapter(new FilterAdapter(holoDarkContext, mFilters));
                        mFilterLoader.setVisibility(View.GONE);
                    }
                }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error e) {
                // Clearing the adapter makes getSelectedFilters return null, so later filtering
                // treats it as no filter selected.
                mFilterListView.setAdapter(null);
                mFilterLoader.showMessage(e.getMessage(), true);
            }
        }
        );
    }

    private void displayStations() {
        // Nothing is drawn while the map is missing or the station list is null or empty; both
        // callers reach this only once mTimetable is set.
        if (mMap != null && mGasStations != null && mGasStations.length > 0) {
            Marker marker;
            Timetable timetable;
            BitmapDescriptor icon;
            // The markers of an earlier result are removed first, so that each station has one.
            if (mMapMarkers != null) {
                for (Marker old : mMapMarkers.values()) {
                    old.remove();
                }
            }
            // Initial capacity is the square root of the station count, for example 10 for 100
            // stations; the maps grow as markers are added, so this only affects resizing.
            int num = (int) Math.sqrt(mGasStations.length);
            mMapMarkers = new HashMap<Long, Marker>(num);
            mMarkerToStation = new HashMap<String, GasStation>(num);
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            for (GasStation station : mGasStations) {
                timetable = mTimetable.get(station.getId());
                // A missing timetable gets the closed icon.
                if (timetable != null && timetable.getOtCalculated().isOpen()) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_opened_normal);
                } else {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_closed_normal);
                }
                LatLng latLng = station.getLocation().getLatLng();
                marker = mMap.addMarker(new MarkerOptions().position(latLng).title(station.getTitle()).icon(icon));
                // Every station widens the bounds, so the camera can later fit all of them.
                boundsBuilder.include(latLng);

                mMapMarkers.put(station.getId(), marker);
                mMarkerToStation.put(marker.getId(), station);
            }

            // With a known location the camera goes to the user; otherwise a one-shot camera
            // listener fits all stations.
            if (mLocation != null) {
                markNearestGasStation();
            } else {
                // Fires on the next camera change and then removes itself; it fits the bounds only
                // if no location has arrived meanwhile and a provider was found.
                mMap.setOnCameraChangeListener(
                        new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition position) {
                                if (mLocation == null && mLocationAvailable) {
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    // 20 dp converted to pixels with the display density, for
                                    // example 40 px at density 2.0.
                                    final int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                            20, metrics));
                                    mMap.animateCamera(
                                            CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding));
                                }
                                mMap.setOnCameraChangeListener(null);
                            }
                        });
            }
        }
    }

    private void retrieveUserLocation() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Asks for a provider reporting high-accuracy speed; the true argument limits the choice
        // to enabled providers.
        criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setSpeedRequired(true);
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider != null) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            // A last known fix is reused only if it is at most 15 minutes old (900000 ms added to
            // its time must reach the current clock); otherwise updates with zero interval and
            // distance are requested and onLocationChanged takes the first fix.
            if (location != null && location.getTime() + 15 * 60 * 1000 >= System.currentTimeMillis()) {
                mLocation = location;
                if (mMapMarkers != null) {
                    markNearestGasStation();
                }
            } else {
                mLocationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        } else {
            // No enabled provider: the map animates to the country center at zoom 10, and the
            // route button stays disabled because mLocationAvailable remains false.
            mLocationAvailable = false;
            setMapCenter(true);
            Toast.makeText(this, R.string.no_location, Toast.LENGTH_LONG).show();
            mRouteButton.setEnabled(false);
        }
    }

    private void handleRoute() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // Unlike retrieveUserLocation, any enabled provider qualifies here.
        Criteria criteria = new Criteria();
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider != null) {
            // Updates come at least 10000 ms and 100 m apart, and each one triggers a new
            // directions request through mRouteLocationListener.
            mLocationManager.requestLocationUpdates(provider, 10000, 100, mRouteLocationListener);
        } else {
            mLocationAvailable = false;
            Toast.makeText(this, R.string.no_location, Toast.LENGTH_LONG).show();
            mRouteButton.setEnabled(false);
        }
    }

    private void markNearestGasStation() {
        if (mMap != null) {
            // The camera zooms to the user at level 10 before the nearest marker is replaced.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 10));

            Timetable timetable;
            BitmapDescriptor icon;
            if (mLocation != null) {
                mNearestGasStation = findNearestGasStation();
                // no open station to highlight
                if (mNearestGasStation == null) {
                    return;
                }
                // The station's ordinary marker is replaced by one with a "nearest" icon; both
                // maps are updated so info-window lookups still resolve.
                Marker marker = mMapMarkers.get(mNearestGasStation.getId());
                marker.remove();
                mMapMarkers.remove(mNearestGasStation.getId());
                mMarkerToStation.remove(marker.getId());

                timetable = mTimetable.get(mNearestGasStation.getId());
                if (timetable != null && timetable.getOtCalculated().isOpen()) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_opened_nearest_normal);
                } else {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_closed_nearest_normal);
                }
                marker = mMap.addMarker(new MarkerOptions().position(mNearestGasStation.getLocation().getLatLng())
                        .title(mNearestGasStation.getTitle()).icon(icon));
                mMapMarkers.put(mNearestGasStation.getId(), marker);
                mMarkerToStation.put(marker.getId(), mNearestGasStation);
            }

        }
    }

    private GasStation findNearestGasStation() {
        LatLng userLocation = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        // Distance is plain Euclidean distance in degrees, used only to compare stations; for
        // example offsets of 0.03 latitude and 0.04 longitude give 0.05.
        double distance = Double.MAX_VALUE;
        double distanceTemp;
        GasStation gasNearest = null;
        LatLng gasLocation;
        Marker marker;
        Timetable timetable;
        // Before the stations have come there is none to go to.
        if (mGasStations == null) {
            return null;
        }
        for (GasStation gasStation : mGasStations) {
            marker = null;
            timetable = null;
            if (mMapMarkers != null) {
                marker = mMapMarkers.get(gasStation.getId());
            }
            if (mTimetable != null) {
                timetable = mTimetable.get(gasStation.getId());
            }

            // A station counts when its marker is visible, or no marker exists yet, and its
            // timetable says it is open.
            if ((marker == null || marker.isVisible())
                    && (timetable != null && timetable.getOtCalculated().isOpen())) {
                gasLocation = gasStation.getLocation().getLatLng();
                distanceTemp = Math.sqrt(Math.pow(gasLocation.latitude - userLocation.latitude, 2) +
                        Math.pow(gasLocation.longitude - userLocation.longitude, 2));
                // The strict comparison keeps the earlier station when two are at equal distance.
                if (distance > distanceTemp) {
                    distance = distanceTemp;
                    gasNearest = gasStation;
                }
            }
        }
        return gasNearest;
    }

    private void initSlidingMenu() {
        // left menu
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

        LayoutInflater inflater = LayoutInflater.from(holoDarkContext);
        // Inflated with the Holo context, with attachToRoot false, so that setMenu can install it
        // as the menu.
        ViewGroup sideMenu = (ViewGroup) inflater.inflate(R.layout.activity_gas_stations_filters, mSlidingMenu, false);
        mSlidingMenu.setMenu(sideMenu);

        // Looked up through the sliding menu after setMenu has attached the inflated view.
        mFilterListView = (ListView) mSlidingMenu.findViewById(R.id.list);
        mFilterListView.setOnItemClickListener(mFilterClickListener);

        // The header with the three toggles goes in at index 0, above the list.
        addFilterHeaders(inflater, sideMenu);

        mFilterLoader = new Loader((ViewGroup) mSlidingMenu.findViewById(android.R.id.empty));
        mFilterLoader.setOnClickListener(mFilterLoaderClickListener);
    }

    private void addFilterHeaders(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_header_filters_map, parent, false);

        // All three header controls route their clicks to onClick.
        mOpenedButton = (ToggleButton) v.findViewById(R.id.show);
        mOpenedButton.setOnClickListener(this);

        v.findViewById(R.id.terrain).setOnClickListener(this);

        mRouteButton = (ToggleButton) v.findViewById(R.id.route);
        mRouteButton.setOnClickListener(this);

        parent.addView(v, 0);
    }

    private List<String> getSelectedFilters() {
        FilterAdapter fAdapter = (FilterAdapter) mFilterListView.getAdapter();
        List<String> filters = null;
        StringBuilder sb = new StringBuilder();

        if (fAdapter != null) {
            if (mFilterListView.getCheckedItemCount() > 0) {
                filters = new ArrayList<String>();
                SparseBooleanArray array = mFilterListView.getCheckedItemPositions();

                // Scans positions from 0 until it has collected as many ids as there are checked
                // items; for example, checked positions 1 and 4 stop the loop after i reaches 4,
                // while a comma-separated list of filter values is built.
                for (int i = 0; filters.size() < mFilterListView.getCheckedItemCount(); ++i) {
                    if (array.get(i)) {
                        Filter filter = fAdapter.getItem(i);
                        filters.add(filter.getId());
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        sb.append(filter.getVal());
                    }
                }
            }
        }
        // With no adapter or nothing checked, the text is cleared and null is returned.
        mEnabledFilters.setText(sb.toString());
        return filters;
    }

    private void filterStations(List<String> filters, boolean filterOpenedOnly) {

        // An empty list makes containsAll true for every station, so no property filter applies.
        if (filters == null) {
            filters = new ArrayList<String>();
        }
        // Before the stations and their timetable have come there is nothing to filter.
        if (mGasStations == null || mTimetable == null) {
            return;
        }

        int markers = 0;
        Marker marker;
        Timetable timetable;

        for (GasStation station : mGasStations) {
            marker = null;

            if (mMapMarkers != null) {
                marker = mMapMarkers.get(station.getId());
            }

            timetable = mTimetable.get(station.getId());

            if (marker != null) {
                // A marker stays visible only when its station has every selected property id and,
                // with open-only on, an open timetable.
                if (station.getPropertiesIds().containsAll(filters) && (!filterOpenedOnly ||
                        (filterOpenedOnly && (timetable != null && timetable.getOtCalculated().isOpen())))) {
                    mMapMarkers.get(station.getId()).setVisible(true);
                    ++markers;
                } else {
                    mMapMarkers.get(station.getId()).setVisible(false);
                }
            }
        }

        // With no visible station the route button is disabled; it is re-enabled only if a
        // location provider was found.
        if (markers == 0) {
            mRouteButton.setEnabled(false);
        } else {
            if (mLocationAvailable) {
                mRouteButton.setEnabled(true);
            }
        }

        // Counts visible markers only.
        mNumStations.setText(Integer.toString(markers));
    }

    private void displayRoute(Route route) {

        if (mNearestRoute != null) {
            mNearestRoute.setVisible(false);
            mNearestRoute = null;
        }

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        LatLng latLng;
        PolylineOptions rectOptions = new PolylineOptions();

        // Each point of the route's overview polyline is added both to the line and to the bounds
        // the camera fits.
        for (pridaza.petrol.api.directions.model.LatLng p : route.getOverviewPolyline().getPath()) {
            latLng = new LatLng(p.getLat(), p.getLng());
            rectOptions.add(latLng);
            boundsBuilder.include(latLng);
        }

        if (mMap != null) {
            mNearestRoute = mMap.addPolyline(rectOptions);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics));
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding));
        }

        // The distance value is divided by 1000 and shown with one decimal, for example 12345
        // becomes 12.3.
        mDistanceView.setText(String.format("%.1f", route.getLegs()[0].getDistance().getValue() / 1000.0f));
        int time = route.getLegs()[0].getDuration().getValue();
        // The duration in seconds is split into hours and zero-padded minutes, for example 3725
        // gives 1 and 2, shown as "1:02"; leftover seconds are dropped.
        int hours = time / 3600;
        int mins = (time % 3600) / 60;
        mTimeView.setText(String.format("%d:%02d", hours, mins));

        // The bar is animated only when the directions frame isn't shown yet; later route updates
        // just refresh the texts.
        if (mDirectionsFrame.getVisibility() == View.GONE) {
            toggleBottomActionBar();
        }
    }

    private LocationListener mRouteLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // Each route location update replaces the stored location and requests new directions.
            // Once route mode has been turned off for want of a station or route, it removes itself.
            mLocation = location;
            if (mRouteButton.isChecked()) {
                getDirectionsToNearestStation();
            } else {
                mLocationManager.removeUpdates(this);
            }
        }
    };

    /**
     * Each tap reapplies the filters and, in route mode, requests a new route, since the nearest
     * visible open station may have changed.
     */
    AdapterView.OnItemClickListener mFilterClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final List<String> filters = getSelectedFilters();
            filterStations(filters, mOpenedButton.isChecked());

            if (mRouteButton.isChecked()) {
                getDirectionsToNearestStation();
            }

        }
    };

    View.OnClickListener mFilterLoaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mFilterLoader.showProgress();
            makeFiltersRequest();
        }
    };

    Animator.AnimatorListener mBottomBarAnimatorListener = new Animator.AnimatorListener() {
        // Reset at each start and set on cancel, so an interrupted slide-out neither swaps the
        // content nor slides back.
        private boolean mCanceled;

        @Override
        public void onAnimationStart(Animator animator) {
            mCanceled = false;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (!mCanceled) {
                // The content is chosen from the toggle's state at the end of the animation, not
                // at its start.
                if (!mRouteButton.isChecked()) {
                    mInfoFrame.setVisibility(View.VISIBLE);
                    mDirectionsFrame.setVisibility(View.GONE);
                } else {
                    mInfoFrame.setVisibility(View.GONE);
                    mDirectionsFrame.setVisibility(View.VISIBLE);
                }
                // Slides back after a 300 ms delay; clearing the listener stops this return
                // animation from triggering another swap.
                mBottomActionBar.animate().y(0).setStartDelay(300).setListener(null).start();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            mCanceled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

}
