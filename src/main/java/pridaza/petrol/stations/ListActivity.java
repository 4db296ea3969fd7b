/*
 * Shows a list of gas stations that the user can narrow and reorder from a sliding side menu
 * (filter list, an open-only toggle, a sort-by-distance toggle) and from an action bar search. Two
 * API requests, stations and timetables, fill the list only once both have returned, and a third
 * fills the filter list; all are tagged with TAG so onStop can cancel them and onRestart can
 * repeat any that got no result. Each control stores its choice in a field and calls
 * filterStations, which hands every choice at once to the adapter. A cached or freshly requested
 * location fix enables the sort button.
 */
package pridaza.petrol.stations;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Api;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseMulti;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.api.petrol.gas_station.Filter;
import pridaza.petrol.api.petrol.gas_station.GasStation;
import pridaza.petrol.api.petrol.gas_station.Timetable;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ListActivity extends android.app.ListActivity implements View.OnClickListener, LocationListener {

    private static final String TAG = "ListActivity";

    private SlidingMenu mSlidingMenu;
    private Context holoDarkContext; // context with theme Holo

    private Loader mLoader;
    private Loader mFilterLoader;

    /**
     * Both stay null until their request succeeds; the list adapter is built only once both are
     * set, by whichever callback comes second.
     */
    private GasStation[] mGasStations;
    private Map<Long, Timetable> mTimetable;
    private ArrayList<Filter> mFilters;

    /**
     * Ids of the checked filters, or null when none is checked; it is kept between refilters so
     * every control reapplies the same selection.
     */
    private List<String> mSelectedFilters;

    private ListView mFilterListView;

    private ToggleButton mOpenedButton;
    private ToggleButton mSortButton;

    private Location mLocation;
    private LocationManager mLocationManager;

    /**
     * Current search text; set to null when the search action collapses.
     */
    private String mSearchString;

    /**
     * Read from the intent only to choose which analytics event onStart logs.
     */
    private boolean isFromSlidingMenu = false;


    /**
     * On each tap, rebuilds the selected filter ids from the list's checked positions and
     * refilters; it does nothing until both the station list and the filter list have adapters.
     */
    AdapterView.OnItemClickListener mFilterClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            GasStationAdapter listAdapter = (GasStationAdapter) getListAdapter();
            FilterAdapter filterAdapter = (FilterAdapter) mFilterListView.getAdapter();
            if (listAdapter != null && filterAdapter != null) {

                if (mFilterListView.getCheckedItemCount() > 0) {

                    List<String> filters = new ArrayList<>(mFilterListView.getCheckedItemCount());

                    SparseBooleanArray checkedItems = mFilterListView.getCheckedItemPositions();

                    // Scans positions upward and stops once it holds as many ids as there are
                    // checked items; e.g. with positions 1 and 3 checked (count 2) it visits 0 to
                    // 3 and collects the ids at 1 and 3.
                    for (int i = 0; filters.size() < mFilterListView.getCheckedItemCount(); i++) {

                        if (checkedItems.get(i))
                            filters.add(filterAdapter.getItem(i).getId());
                    }

                    mSelectedFilters = filters;
                } else mSelectedFilters = null;

                filterStations();
            }
        }
    };

    /**
     * Refilters on every keystroke and on submit. While the list has no adapter yet, both methods
     * return false and the text is not stored, so typing before the data loads has no lasting
     * effect.
     */
    SearchView.OnQueryTextListener mSearchQueryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {

            boolean handled = false;

            GasStationAdapter adapter = (GasStationAdapter) getListAdapter();
            if (adapter != null) {
                filter(adapter, query);
                handled = true;
            }
            return handled;
        }


        @Override
        public boolean onQueryTextChange(String newText) {

            boolean handled = false;

            GasStationAdapter adapter = (GasStationAdapter) getListAdapter();
            if (adapter != null) {
                filter(adapter, newText);
                handled = true;
            }
            return handled;
        }

        private void filter(GasStationAdapter adapter, String searchText) {

            mSearchString = searchText;
            filterStations();
        }
    };


    /**
     * Collapsing the search action drops the search text and refilters, so the full list comes
     * back without the user clearing the field.
     */
    MenuItem.OnActionExpandListener mSearchActionExpandListener = new MenuItem.OnActionExpandListener() {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) { return true; }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {

            mSearchString = null;
            filterStations();

            return true;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gas_stations_list);

        // Checking if ListActivity is coming from Sliding Menu (isFromSlidingMenu == true)
        // or from Dashboard (isFromSlidingMenu == false)
        if (getIntent().getExtras() != null) {
            isFromSlidingMenu = getIntent().getExtras().getBoolean("from_sliding_menu_extra", false);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Themed context used to inflate the side menu and its rows; it must be set before
        // initSlidingMenu and makeFiltersRequest use it.
        holoDarkContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo);

        // The main loader sits in the list's empty view; its clicks go to onClick, whose
        // message_frame case retries.
        mLoader = new Loader((ViewGroup) findViewById(android.R.id.empty));
        mLoader.setOnClickListener(this);

        // initSlidingMenu must run first: the filter request callbacks and retrieveUserLocation
        // use the filter list, filter loader and sort button that it creates.
        initSlidingMenu();
        makeRequests();
        makeFiltersRequest();
        retrieveUserLocation();
    }

    @Override
    protected void onStart() {

        super.onStart();

        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();

        if (isFromSlidingMenu)
            FlurryAgent.logEvent("ListActivity_Access_From_SlidingMenu");
        else
            FlurryAgent.logEvent("ListActivity_Access_From_DashBoard");
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Cancels every request made with this activity's tag, so no callback touches the views
        // while the activity is stopped.
        PetrolApp.get().getApi().cancel(TAG);
        Utils.endAnalyticsTracking(this);
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Requests that onStop cancelled before their results came are made again.
        if (mGasStations == null || mTimetable == null)
            makeRequests();
        if (mFilters == null)
            makeFiltersRequest();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A location fix that has not come by now is no longer wanted.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {

            // Up finishes this activity rather than starting a parent, returning to whichever
            // screen opened it.
            case android.R.id.home:
                finish();
                FlurryAgent.logEvent("Gas list up");
                break;

            default:
                handled = super.onMenuItemSelected(featureId, item);
                break;
        }

        return handled;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // The adapter maps the position to the filtered, sorted items; the timetable is looked up
        // in the full map and is null if the station has no entry.
        GasStationAdapter adapter = (GasStationAdapter) l.getAdapter();
        GasStation station = adapter.getItem(position);

        Intent intent = new Intent(this, GasStationActivity.class);
        intent.putExtra("gas_station", station);
        intent.putExtra("timetable", mTimetable.get(station.getId()));
        // Passed whole, and still null if the filter request has not returned yet.
        intent.putParcelableArrayListExtra("filters", mFilters);

        startActivity(intent);

        Map<String, String> params = new HashMap<>(1);
        params.put("id", Long.toString(id));
        FlurryAgent.logEvent("Gas list item", params);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Both header toggles only change inputs that filterStations reads, so either one just
            // refilters.
            case R.id.sort:
            case R.id.show:

                filterStations();
                FlurryAgent.logEvent("Gas list sort");
                break;

            // Retry after a failed station or timetable request: both are sent again, even one
            // that already succeeded; the filter request has its own retry in
            // mFilterLoaderClickListener.
            case R.id.message_frame:

                mLoader.showProgress();
                makeRequests();

                FlurryAgent.logEvent("Gas list retry");
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_gas_stations_list, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuItem.getActionView();

        searchView.setOnQueryTextListener(mSearchQueryListener);
        menuItem.setOnActionExpandListener(mSearchActionExpandListener);

        return true;
    }

    @Override
    public void onBackPressed() {

        // A back press first closes an open side menu; only a press with the menu closed leaves
        // the activity.
        if (mSlidingMenu.isMenuShowing())
            mSlidingMenu.toggle();
        else
            super.onBackPressed();
    }

    /**
     * Takes a View so it has the signature of a layout click handler; it opens or closes the side
     * menu.
     */
    public void toggle(View v) {

        mSlidingMenu.toggle();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Only the first fix is used: it is stored, distance sorting is enabled, and further
        // updates are stopped.
        mLocation = location;
        mSortButton.setEnabled(true);

        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Gathers every current choice and passes it to the adapter in one call, so the order of the
     * user's actions does not matter. It does nothing before the adapter exists. With no stations
     * left, the main loader shows a message; otherwise the loader is hidden.
     */
    private void filterStations() {

        Comparator<GasStation> comparator;
        // Distance order uses the location held when this runs; name order compares titles.
        if (mSortButton.isChecked())
            comparator = new DistanceComparator(mLocation);
        else
            comparator = new NameComparator();

        GasStationAdapter adapter = (GasStationAdapter) getListAdapter();

        if (adapter != null) {

            adapter.filterItems(mSelectedFilters,
                    mSearchString,
                    mOpenedButton.isChecked(),
                    comparator);

            if (adapter.getCount() == 0)
                mLoader.showMessage(R.string.no_stations, false);
            else
                mLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the station and timetable requests together; neither waits for the other. If either
     * fails, its message shows in the main loader, and clicking that loader repeats both requests.
     */
    private void makeRequests() {

        Api api = PetrolApp.get().getApi();
        api.gasStationsCalculated(TAG, new Request.OnApiResult<ResponseMulti<GasStation>>() {

            @Override
            public void onApiResult(ResponseMulti<GasStation> response) {

                mGasStations = response.getResult();
                // Waits for the timetable; if it arrives later, its own callback builds the
                // adapter.
                if (mTimetable != null)
                    setListAdapter(new GasStationAdapter(ListActivity.this,
                            mGasStations,
                            mTimetable));
            }
        }, new Request.OnApiError() {

            @Override
            public void onApiError(pridaza.petrol.api.Error error) {

                mLoader.showMessage(error.getMessage(), true);
            }
        });

        api.gasStationsTimetable(TAG, new Request.OnApiResult<ResponseSingle<Map<Long, Timetable>>>() {

            @Override
            public void onApiResult(ResponseSingle<Map<Long, Timetable>> response) {

                mTimetable = response.getResult();
                if (mGasStations != null)
                    setListAdapter(new GasStationAdapter(ListActivity.this,
                            mGasStations,
                            mTimetable));
            }
        }, new Request.OnApiError() {

            @Override
            public void onApiError(pridaza.petrol.api.Error error) {

                mLoader.showMessage(error.getMessage(), true);
            }
        });
    }

    private void makeFiltersRequest() {

        // Asks for filter names in the device language, e.g. "en" for an English locale.
        PetrolApp.get().getApi().gasStationProperties(TAG, Locale.getDefault().getLanguage(),
                new Request.OnApiResult<ResponseSingle<ArrayList<Filter>>>() {

                    @Override
                    public void onApiResult(ResponseSingle<ArrayList<Filter>> response) {

                        mFilters = response.getResult();
                        // Sorts by Filter's natural ordering before the adapter is built, so the
                        // side menu lists the filters in that order.
                        Collections.sort(mFilters);

                        mFilterListView.setAdapter(new FilterAdapter(holoDarkContext, mFilters));
                        mFilterLoader.setVisibility(View.GONE);
                    }
                }, new Request.OnApiError() {

                    @Override
                    public void onApiError(pridaza.petrol.api.Error error) {

                        // Drops any earlier filter rows and shows the error in the filter loader,
                        // whose click calls mFilterLoaderClickListener.
                        mFilterListView.setAdapter(null);
                        mFilterLoader.showMessage(error.getMessage(), true);
                    }
                });
    }

    private void initSlidingMenu() {

        mSlidingMenu = new SlidingMenu(this);

        mSlidingMenu.setMode(SlidingMenu.LEFT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

        LayoutInflater inflater = LayoutInflater.from(holoDarkContext);

        ViewGroup sideMenu = (ViewGroup) inflater.inflate(R.layout.activity_gas_stations_filters,
                mSlidingMenu, false); // side menu layout

        mSlidingMenu.setMenu(sideMenu);
        // Looked up through the sliding menu after setMenu, since the list is inside the side menu
        // layout.
        mFilterListView = (ListView) mSlidingMenu.findViewById(R.id.list);
        mFilterListView.setOnItemClickListener(mFilterClickListener);

        addFilterHeaders(inflater, sideMenu);

        mFilterLoader = new Loader((ViewGroup) mSlidingMenu.findViewById(android.R.id.empty));
        mFilterLoader.setOnClickListener(mFilterLoaderClickListener);
    }

    /**
     * Inflate views above filter list
     *
     * @param inflater  LayoutInflater, that can inflate views in Holo theme
     * @param sideMenu  side menu layout
     */
    private void addFilterHeaders(LayoutInflater inflater, ViewGroup sideMenu) {

        View headerButtons = inflater.inflate(R.layout.list_header_filters_list, sideMenu,
                false); // buttons that filter by opened state and sort by location

        mOpenedButton = (ToggleButton) headerButtons.findViewById(R.id.show);
        mOpenedButton.setOnClickListener(this);

        mSortButton = (ToggleButton) headerButtons.findViewById(R.id.sort);
        mSortButton.setOnClickListener(this);

        // Index 0 places the toggles above the filter list in the side menu.
        sideMenu.addView(headerButtons, 0);
    }

    /**
     * Retries only the filter request, showing progress in place of the error while it runs.
     */
    View.OnClickListener mFilterLoaderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            mFilterLoader.showProgress();
            makeFiltersRequest();
        }
    };

    /**
     * Retrieve location of user; uses a recent last known location or requests
     * network location updates, which set mLocation when they arrive
     */
    private void retrieveUserLocation() {

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // getBestProvider with true considers only enabled providers and returns null when none
        // matches these criteria, which leads to the Toast branch.
        Criteria criteria = new Criteria();
        criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setSpeedRequired(true);

        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider != null) {    // provider is enabled

            Location location = mLocationManager.getLastKnownLocation(provider);
            // A cached fix counts only if it is at most 15 minutes old: 15*60*1000 = 900000 ms, so
            // a fix from 10 minutes ago passes and one from 20 minutes ago does not. Otherwise
            // network updates are requested with no minimum time or distance, and
            // onLocationChanged keeps the first.
            if (location != null && location.getTime() + 15 * 60 * 1000 >= System.currentTimeMillis()) {
                mLocation = location;
                mSortButton.setEnabled(true);
            } else mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } else {  // provider is disabled

            Toast.makeText(this, R.string.no_location, Toast.LENGTH_LONG).show();
            // With no provider, no update is requested, so distance sorting stays off for the rest
            // of this activity's life.
            mSortButton.setEnabled(false);
        }
    }


}
