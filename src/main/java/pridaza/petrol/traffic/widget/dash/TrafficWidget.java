/*
 * A dashboard tile for the saved route whose reminder time of day comes next: it shows that
 * route's start and end names, draws the route on an embedded map, and counts traffic events on
 * the road plus distinct weather events along it. displayData starts a directions request and a
 * traffic-events request at the same time. mRoute and mEvents are shared between their callbacks,
 * and whichever answer arrives second runs the on-road check, so those events are counted once.
 * Weather requests start only after directions arrive, because they sample the route's polyline.
 * Every request carries getUniqueTag(), so onStop can cancel them all, and mReload tells onStart
 * whether to load again.
 */
package pridaza.petrol.traffic.widget.dash;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Api;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.directions.DirectionsResponse;
import pridaza.petrol.api.directions.model.LatLng;
import pridaza.petrol.api.traffic.model.Event;
import pridaza.petrol.api.traffic.model.Promet;
import pridaza.petrol.api.weather.WeatherListEvent;
import pridaza.petrol.api.weather.WeatherResponse;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.stations.MapActivity;
import pridaza.petrol.traffic.TrafficActivity;
import pridaza.petrol.traffic.db.model.Location;
import pridaza.petrol.traffic.db.model.Route;
import pridaza.petrol.traffic.event.EventsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TrafficWidget extends WidgetFragment implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "TrafficWidget";

    /**
     * Fetched on the first displayData call and reused after that.
     */
    private DatabaseHelper mHelper;
    /**
     * The saved route shown by the tile; while it is null, a tap opens the route setup screen
     * instead of that route's events.
     */
    private Route mDbRoute;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private pridaza.petrol.api.directions.model.Route mRoute; // route returned by the directions API
    /**
     * The full, unfiltered event list from the traffic response; it is null until that response
     * arrives, and the directions callback checks for that.
     */
    private List<Event> mEvents;
    private TextView mNumEventsView;
    /**
     * Running total shown in the tile: events on the road plus distinct weather events;
     * displayData resets it to zero.
     */
    private int mNumEvents;
    /**
     * Weather events already counted in this run, so the same event reported for two sample points
     * is counted once.
     */
    private List<WeatherListEvent> mWeatherEvents;
    private boolean mReload;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root, Bundle savedState) {
        View v = inflater.inflate(R.layout.dash_widget_traffic, root, false);

        // The map is added as a child fragment and commit only schedules the add, so the map is
        // read in onStart, not here.
        mMapFragment = SupportMapFragment.newInstance();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.map_container, mMapFragment, "map");
        ft.commit();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        View clickView = view.findViewById(R.id.click_handler);
        clickView.setOnClickListener(this);
        clickView.setOnLongClickListener(this);

        mNumEventsView = (TextView) view.findViewById(R.id.count);

        displayData();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getMap can return null, for example when the map cannot be created; every use of mMap
        // checks for that, so the tile then works without a map.
        mMap = mMapFragment.getMap();

        if (mMap != null) {
            mMap.setIndoorEnabled(false);
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mMap.setMyLocationEnabled(false);

            UiSettings settings = mMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setMyLocationButtonEnabled(false);

            // Shows the chosen country until a route arrives and refits the camera.
            setMapCenter();
        }

        // keep the transparent overlay above the map
        View mapView = getView().findViewById(R.id.map_frame_transparent);
        mapView.bringToFront();

        // Loads again what onStop cancelled before the route or its events arrived.
        if (mReload) displayData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refits the camera when a route is already loaded, for example on return from another
        // screen; moveCamera jumps without animation. The padding is 20 dip in pixels, so 40 px at
        // density 2, with 30 px kept if the fragment is detached.
        if (mMap != null && mRoute != null) {
            // focus map on polyline
            float padding = 30f;
            if (this.getActivity() != null) {
                Display display = this.getActivity().getWindowManager().getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);

                padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mRoute.getBounds().toMapsBounds(), (int) padding));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels all requests tagged by this widget, so no callbacks run after stop. onStart
        // loads again if the route or its events were still due.
        mReload = !getLoader().isError() && (mRoute == null || mEvents == null);
        PetrolApp.get().getApi().cancel(getUniqueTag());
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // A tap goes to setup when no route is saved, otherwise to the events of the displayed
        // route by its id.
        if (mDbRoute == null) {
            intent = new Intent(getActivity(), TrafficActivity.class);
        } else {
            intent = new Intent(getActivity(), EventsActivity.class);
            intent.putExtra("route_id", mDbRoute.getId());
        }
        getActivity().startActivityForResult(intent, getRequest());
    }

    @Override
    public boolean onLongClick(View v) {
        // Hands the fragment's root view, not the click-handler view, to the base long-click
        // handling.
        return super.onLongClick(getView());
    }

    private void setNumEvents(int n) {
        mNumEvents = n;
        // getResources fails on a detached fragment, so only the stored count changes then. The
        // quantity form is chosen from n, so 1 and 5 can read differently.
        if (isAdded()) {
            String text = getResources().getQuantityString(R.plurals.traffic_widget_num_events, n, n);
            mNumEventsView.setText(text);
        }
    }

    private void displayData() {
        getLoader().showProgress();
        // A second run counts afresh, without the route, events or count of an earlier one.
        mRoute = null;
        mEvents = null;
        mNumEvents = 0;

        if (mHelper == null) {
            mHelper = Utils.getHelper(getActivity());
        }

        // After sorting, index 0 is the route whose time of day comes soonest after now; routes
        // without a time (negative) sort last.
        List<Route> routes = mHelper.getRouteDataDao().queryForAll();
        if (routes.size() > 0) {
            Collections.sort(routes, new RouteReminderComparator());
            mDbRoute = routes.get(0);

            View v = getView();
            TextView from = (TextView) v.findViewById(R.id.from);
            TextView to = (TextView) v.findViewById(R.id.to);

            // Sorts a copy, so the route's own collection keeps its order; the locations' natural
            // order makes the first the origin and the last the destination.
            List<Location> locations = new ArrayList<>(mDbRoute.getLocations());
            Collections.sort(locations);
            from.setText(locations.get(0).getLocation());
            to.setText(locations.get(locations.size() - 1).getLocation());

            fetchDirections(mDbRoute, locations);
            fetchTrafficEvents();
        } else {
            getLoader().showMessage(R.string.traffic_widget_no_routes, false);
        }
    }

    private void fetchDirections(final Route route, List<Location> locations) {
        List<String> waypoints = new ArrayList<>();
        // Only the locations between origin and destination become waypoints, skipping nulls; with
        // 4 locations, indices 1 and 2 are used.
        if (locations.size() > 2) {
            for (int i = 1; i < locations.size() - 1; i++) {
                Location item = locations.get(i);
                if (item == null) continue;

                waypoints.add(item.getLocation());
            }
        }

        String[] waypointsArray = new String[waypoints.size()];
        PetrolApp.get().getApi().directions(
                getUniqueTag(),
                locations.get(0).getLocation(),
                locations.get(locations.size() - 1).getLocation(),
                waypoints.toArray(waypointsArray),
                new Request.OnApiResult<DirectionsResponse>() {
                    @Override
                    public void onApiResult(DirectionsResponse response) {
                        // Only the first route of the answer is used.
                        mRoute = response.getRoutes()[0];

                        // focus map on polyline
                        if (mMap != null) {
                            // Fitting bounds fails while the map view has no size yet, so on that
                            // failure the fit is retried once after the next layout. The listener
                            // removes itself first, using the pre-JELLY_BEAN method name on older
                            // devices.
                            try {
                                animateMapToRoute();
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "Error displaying data on map", e);

                                final View mapView = mMapFragment.getView();
                                if (mapView.getViewTreeObserver().isAlive()) {
                                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            } else {
                                                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            }
                                            animateMapToRoute();
                                        }
                                    });
                                }
                            }
                        }

                        // If the events are not here yet, the events callback does this check once
                        // they arrive.
                        if (mEvents != null) {
                            checkForEventsOnRoad();
                        }
                        // Weather reads mRoute's polyline, so it can start only now.
                        executeWeather(route);

                        // The loader hides once directions are in; the event and weather counts
                        // keep updating afterwards.
                        getLoader().setVisibility(View.GONE);
                    }
                },
                new Request.OnApiError() {
                    @Override
                    public void onApiError(pridaza.petrol.api.Error error) {
                        getLoader().showMessage(R.string.dash_widget_error, false);
                        // Also cancels the traffic request, so the count stops changing under the
                        // error message.
                        PetrolApp.get().getApi().cancel(getUniqueTag());
                    }
                });
    }

    private void animateMapToRoute() {
        float padding = 30f;
        if (this.getActivity() != null) {
            Display display = this.getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        }
        // Clears earlier drawings so a reload does not stack polylines.
        mMap.clear();
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mRoute.getBounds().toMapsBounds(), (int) padding));
        mMap.addPolyline(mRoute.getMapsPolyline().color(Color.BLUE).width(10f));
    }

    private void fetchTrafficEvents() {
        PetrolApp.get().getApi().promet(getUniqueTag(), new Request.OnApiResult<Promet>() {
            @Override
            public void onApiResult(Promet response) {
                // Filtering to the road needs mRoute, so until the directions arrive the list is
                // only stored.
                mEvents = response.getDogodki().getDogodek();
                if (mRoute != null) {
                    checkForEventsOnRoad();
                }
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                // Only logged: the tile then shows weather events without traffic events.
                Log.e(TAG, error.getMessage(), error);
            }
        });
    }

    private void checkForEventsOnRoad() {
        // Adds to the count rather than setting it, because weather results may already have been
        // added.
        List<Event> eventsOnRoad = mRoute.getEventsOnRoad(mEvents, EventsActivity.ROAD_OFFSET);
        setNumEvents(mNumEvents + eventsOnRoad.size());
    }

    private void setMapCenter() {
        // The country is stored as a string and used as an index into COUNTRY_CENTERS; when no
        // value is set, "0" gives the first entry.
        int country = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("country", "0"));

        mMap.moveCamera(CameraUpdateFactory.newLatLng(MapActivity.COUNTRY_CENTERS[country]));
    }

    private void executeWeather(Route route) {
        LatLng[] points = new LatLng[mRoute.getOverviewPolyline().getPath().size()];
        mRoute.getOverviewPolyline().getPath().toArray(points);

        // One weather sample per WEATHER_CHECK_DISTANCE of route length, and at least one. A route
        // 2.5 times that length gives 2 checks, and with 50 path points they sit at indices 0 and
        // 25.
        int numCheck = (int) (route.getDistance() / EventsActivity.WEATHER_CHECK_DISTANCE);
        numCheck = Math.max(1, numCheck);
        int pointsMargin = points.length / numCheck;

        Api api = PetrolApp.get().getApi();
        // A fresh list per run, so duplicates are detected only within that run.
        mWeatherEvents = new ArrayList<>();
        for (int i = 0; i < numCheck; i++) {
            final LatLng point = points[i * pointsMargin];
            api.weather(getUniqueTag(), point, new Request.OnApiResult<WeatherResponse>() {
                @Override
                public void onApiResult(WeatherResponse response) {
                    if (response != null) {
                        List<WeatherListEvent> weatherEvents = response.getWeatherEvents();
                        for (WeatherListEvent e : weatherEvents) {
                            // Duplicates are detected through WeatherListEvent equality; each new
                            // event adds 1 to the count.
                            if (!mWeatherEvents.contains(e)) {
                                mWeatherEvents.add(e);
                                setNumEvents(mNumEvents + 1);
                            }
                        }
                    }
                }
            }, new Request.OnApiError() {
                @Override
                public void onApiError(pridaza.petrol.api.Error error) {
                }
            });
        }
    }

    /**
     * Orders routes by how long until their time of day next comes around from now.
     */
    private class RouteReminderComparator implements Comparator<Route> {

        private final static long TIME_DAY = 24 * 60 * 60 * 1000;
        private long mCurrentTime;

        public RouteReminderComparator() {
            // Time of day in milliseconds, taken from the epoch clock, so it lines up with route
            // times reduced the same way.
            mCurrentTime = System.currentTimeMillis() % TIME_DAY;
        }

        @Override
        public int compare(Route a, Route b) {
            long aTime, bTime;
            if (a.getTime() >= 0) {
                // Times earlier today wrap to tomorrow. At 22:00 (79,200,000 ms), a 07:00 route
                // (25,200,000 ms) gives -54,000,000, plus 86,400,000 is 32,400,000, which is nine
                // hours ahead. A route at the current minute gives 0 and sorts first.
                aTime = (a.getTime() % TIME_DAY) - mCurrentTime;
                if (aTime < 0) aTime += TIME_DAY;
            } else aTime = Long.MAX_VALUE;

            if (b.getTime() >= 0) {
                bTime = (b.getTime() % TIME_DAY) - mCurrentTime;
                if (bTime < 0) bTime += TIME_DAY;
            } else bTime = Long.MAX_VALUE;

            return Long.compare(aTime, bTime);
        }
    }

}
