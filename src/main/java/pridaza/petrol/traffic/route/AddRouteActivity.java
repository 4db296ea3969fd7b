/*
 * Collects the start, the destination and an optional departure time for a route, and hands them
 * to FindRouteActivity, which does the search. onCreate reads an optional route id, and loadData
 * fills the form from that stored route, including its intermediate points in mVia. Tapping the
 * button of the From or To field fills it with an address. onClick takes a recent last known fix
 * or asks for one location update, and ParseAddress turns the coordinates into text off the main
 * thread before writing it into every field waiting in mCurrent. The OK menu action calls
 * addRoute.
 */
package pridaza.petrol.traffic.route;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import pridaza.petrol.R;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.helpers.LocationHelper;
import pridaza.petrol.traffic.db.model.Route;
import pridaza.petrol.view.ButtonEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Activity for adding new route that Show list of route matching search params
 */
public class AddRouteActivity extends FragmentActivity implements View.OnClickListener, LocationListener {

    /**
     * Last location time for geo fallback
     */
    public static final long MAX_TIME = 15 * 60 * 1000;
    /**
     * Key of the extra holding a stored route to edit; an absent key or 0 means a new route.
     */
    public static final String EXTRAS_ROUTE_ID = "route_id";

    private ButtonEditText mFrom;
    private ButtonEditText mTo;
    private Switch mTimeSwitch;

    /**
     * Intermediate points of the stored route, in order, passed on unchanged; stays null unless
     * loadData found a stored route.
     */
    private String[] mVia;

    private TimePicker mTimePicker;

    /**
     * Fields waiting for a geocoded address; onClick adds to it, and ParseAddress.onPostExecute
     * fills and clears it.
     */
    private List<ButtonEditText> mCurrent;
    private LocationHelper mLocationHelper;
    private LocationManager mLocationManager;
    private long mRouteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_add_route);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mRouteId = extras.getLong(EXTRAS_ROUTE_ID, 0);
        }

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationHelper = new LocationHelper(mLocationManager);

        mFrom = (ButtonEditText) findViewById(R.id.from);
        mFrom.setOnClickListener(this);

        mTo = (ButtonEditText) findViewById(R.id.to);
        mTo.setOnClickListener(this);

        mTimeSwitch = (Switch) findViewById(R.id.toggleTime);
        FrameLayout fl = (FrameLayout) findViewById(R.id.time_picker);
        // The picker is built in code with a Holo-themed context, so it takes that theme whatever
        // theme the activity uses, and it shows 24-hour time.
        Context ctx = new ContextThemeWrapper(this, android.R.style.Theme_Holo);
        mTimePicker = new TimePicker(ctx);
        mTimePicker.setIs24HourView(true);
        fl.addView(mTimePicker);

        mCurrent = new ArrayList<ButtonEditText>();

        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the location buttons match the setting after the user
        // returns from changing it.
        boolean isEnabled = mLocationHelper.isLocationEnabled();
        mFrom.setButtonEnabled(isEnabled);
        mTo.setButtonEnabled(isEnabled);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any pending one-shot location request so no fix arrives while the activity is
        // stopped.
        mLocationManager.removeUpdates(this);
        Utils.endAnalyticsTracking(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_traffic_add_route, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean isOK;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leads to the parent activity declared for this one in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                isOK = true;
                break;
            case R.id.action_ok:
                addRoute(null);
                isOK = true;
                break;
            default:
                isOK = super.onMenuItemSelected(featureId, item);
        }

        return isOK;
    }

    @Override
    public void onClick(View v) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // Picks the best enabled provider that meets fine accuracy; null means none is enabled,
        // and the tap then only shows a toast.
        String bestProvider = mLocationManager.getBestProvider(criteria, true);
        if (bestProvider != null) {
            Location currentLocation = mLocationManager.getLastKnownLocation(bestProvider);
            ButtonEditText bet = (ButtonEditText) v;
            bet.setLoading(true);
            mCurrent.add(bet);
            // A last known fix is used only when it is younger than MAX_TIME (900,000 ms). For
            // example, a fix from 10 minutes ago is geocoded at once, while one from 20 minutes
            // ago leads to a fresh request with no minimum time or distance.
            if (currentLocation != null && System.currentTimeMillis() - currentLocation.getTime() < MAX_TIME) {
                new ParseAddress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentLocation.getLatitude(), currentLocation.getLongitude());
            } else {
                mLocationManager.requestLocationUpdates(bestProvider, 0, 0f, this);
            }
        } else {
            Toast.makeText(this, R.string.location_not_avalible, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // execute async task
        new ParseAddress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location.getLatitude(), location.getLongitude());
        // Removing updates after the first fix makes each request one-shot.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // ignore
    }

    @Override
    public void onProviderEnabled(String provider) {
        // ignore
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // ignore
        Log.v("wrs", "status changed");
    }

    public void addRoute(View v) {
        // search for route and start next activity
        Intent intent = new Intent(this, FindRouteActivity.class);
        intent.putExtra("origin", mFrom.getText().toString());
        intent.putExtra("destination", mTo.getText().toString());
        if (mTimeSwitch.isChecked()) {
            // The chosen hour and minute are set on today's date, keeping the current seconds, so
            // a picker at 07:30 gives today's 07:30 in epoch milliseconds.
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
            cal.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
            intent.putExtra("time", cal.getTimeInMillis());
        } else {
            // Route.TIME_DISABLED marks a route with no departure time; loadData reads the same
            // marker back.
            intent.putExtra("time", Route.TIME_DISABLED);
        }
        intent.putExtra("via", mVia);
        // Passes 0 for a new route, otherwise the id of the route being edited.
        intent.putExtra("route_id", mRouteId);
        startActivity(intent);
    }

    private void loadData() {
        // Starts at the current time, which the picker shows unless the stored route has its own
        // time.
        Calendar cal = new GregorianCalendar();
        if(mRouteId > 0) {
            DatabaseHelper helper = Utils.getHelper(this);
            RuntimeExceptionDao<Route, Long> routeDao = helper.getRouteDataDao();
            Route route = routeDao.queryForId(mRouteId);
            if(route != null) {
                if(route.getTime() != Route.TIME_DISABLED) {
                    cal.setTimeInMillis(route.getTime());
                    mTimeSwitch.setChecked(true);
                } else {
                    mTimeSwitch.setChecked(false);
                }
                List<pridaza.petrol.traffic.db.model.Location> locations = new ArrayList<pridaza.petrol.traffic.db.model.Location>(route.getLocations());
                int size = locations.size();
                // A stored route needs at least two locations: the first fills From, the last
                // fills To, and those between go in order into mVia. With 4 locations, mVia gets 2
                // entries, taken from indices 1 and 2.
                mVia = new String[size-2];
                for (int i = 0; i < size; i++) {
                    if(i == 0) {
                        mFrom.setText(locations.get(i).getLocation());
                    } else if (i == size - 1){
                        mTo.setText(locations.get(i).getLocation());
                    } else {
                        mVia[i-1] = locations.get(i).getLocation();
                    }

                }
            }
            // Releases the ORMLite helper once the query is done.
            OpenHelperManager.releaseHelper();
        }

        mTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
    }

    private class ParseAddress extends AsyncTask<Double, Void, String> {
        @Override
        protected String doInBackground(Double... params) {
            Geocoder geo = new Geocoder(AddRouteActivity.this);
            try {
                // Asks for at most one address for the latitude and longitude passed by onClick or
                // onLocationChanged.
                List<Address> results = geo.getFromLocation(params[0], params[1], 1);
                if(!results.isEmpty()) {
                    Address address = results.get(0);
                    // Joins the first two address lines, for example "Main St 1, 1000 City", or gives
                    // the first alone when there is no second.
                    return address.getAddressLine(1) == null ? address.getAddressLine(0)
                            : String.format("%s, %s", address.getAddressLine(0), address.getAddressLine(1));
                }
            } catch (IOException e) {
                // When geocoding fails, the field gets the coordinates as text, in the form
                // "latitude longitude".
                return params[0] + " " + params[1];
            } catch (IndexOutOfBoundsException e) {
                // ignore
            }

            // With no address found, the raw coordinates go into the field as well.
            return params[0] + " " + params[1];
        }

        @Override
        protected void onPostExecute(String addr) {
            // Every waiting field gets the same text, and the list is then cleared so later taps
            // start anew.
            if (!isCancelled() && addr != null) {
                for (ButtonEditText c : mCurrent) {
                    c.setText(addr);
                    c.setLoading(false);
                }
                mCurrent.clear();
            }
        }
    }
}
