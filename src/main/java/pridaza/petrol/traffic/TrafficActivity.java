/*
 * List screen for the saved traffic routes, read from the ORMLite database, with a header row that
 * cannot be selected. onCreate records whether the screen was opened from the sliding menu and
 * adds the header. Each onStart reloads the routes; when there are none, it waits for layout to
 * find the add-route action button and opens HelpActivity pointing at that button. The menu
 * handles up navigation, adding a route and the map, and tapping a row opens EventsActivity for
 * that route's ID. The database helper is fetched lazily in displayData and released in onDestroy.
 */
package pridaza.petrol.traffic;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import pridaza.petrol.R;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.db.model.Location;
import pridaza.petrol.traffic.db.model.Route;
import pridaza.petrol.traffic.event.AllEventsActivity;
import pridaza.petrol.traffic.event.EventsActivity;
import pridaza.petrol.traffic.route.AddRouteActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * List activity displaying all user setup routes, and buttons to add new paths and to show all available traffic events
 * (incidents, obstacles etc).
 *
 */
public class TrafficActivity extends ListActivity {

    private DatabaseHelper mHelper;
    /**
     * Centre of the add-route action button, measured in onStart's layout listener and passed to
     * HelpActivity.
     */
    private Point mAddButtonCenter;

    /**
     * Set from the "from_sliding_menu_extra" intent flag; it only chooses which analytics event
     * onStart logs.
     */
    private boolean isFromSlidingMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic);

        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            isFromSlidingMenu = bundle.getBoolean("from_sliding_menu_extra", false);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The header is added here, before displayData sets the adapter in onStart, because older
        // ListView versions allow header views only before an adapter is set.
        addHeaderView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // if there is no data display help activity
        int size = displayData();
        if (size == 0) {
            ViewTreeObserver viewObserver = getWindow().getDecorView().getViewTreeObserver();
            // The action bar button exists only after the menu is inflated and laid out, so the
            // listener checks on every layout pass until it finds the button.
            viewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    View menuButton = findViewById(R.id.action_add_route);
                    if (menuButton != null) {
                        int[] ls = new int[2];
                        menuButton.getLocationInWindow(ls);

                        // x adds the button's window offset, but y is only half the button height,
                        // measured from the window top. For example, a 96x96 button at window x
                        // 600 gives the point (648, 48).
                        int y = menuButton.getHeight() / 2;
                        mAddButtonCenter = new Point(ls[0] + menuButton.getWidth() / 2, y);
                        showHelpView();

                        // Both calls remove the listener; the branch uses the method name
                        // available on the running Android version.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        }

        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();

        if (isFromSlidingMenu) {
            FlurryAgent.logEvent("TrafficActivity_Access_From_SlidingMenu");
        } else {
            FlurryAgent.logEvent("TrafficActivity_Access_From_DashBoard");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Utils.endAnalyticsTracking(this);
    }

    private int displayData() {
        if (mHelper == null) {
            mHelper = Utils.getHelper(this);
        }
        // Each route's locations are copied into its own list, in route order, which keeps the
        // parallel indexing that RoutesAdapter depends on.
        List<Route> routes = mHelper.getRouteDataDao().queryForAll();

        List<List<Location>> locations = new ArrayList<List<Location>>();
        for (Route r : routes) {
            ArrayList<Location> al = new ArrayList<Location>(r.getLocations());
            locations.add(al);
        }
        RoutesAdapter adapter = new RoutesAdapter(this, routes, locations);

        setListAdapter(adapter);

        // A count of zero is what makes onStart open the help screen.
        return routes.size();
    }

    private void addHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.list_header_routes, getListView(), false);
        // A null data object with isSelectable false means the header never receives list clicks.
        getListView().addHeaderView(headerView, null, false);
    }

    private void showHelpView() {
        Intent intent = new Intent(this, HelpActivity.class);
        // Point is Parcelable; HelpActivity reads it back with getParcelable under the same key.
        intent.putExtra(HelpActivity.EXTRA_PLUS_POSITION, mAddButtonCenter);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_traffic, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Returns to this activity's declared parent activity; true is then returned so the
            // superclass does not handle the item again.
            NavUtils.navigateUpFromSameTask(this);
            FlurryAgent.logEvent("Traffic up");
            break;

        case R.id.action_add_route:
            Intent intent = new Intent(this, AddRouteActivity.class);
            startActivity(intent);
            FlurryAgent.logEvent("Traffic add route");
            break;

        case R.id.action_show_map:
            Intent mapIntent = new Intent(this, AllEventsActivity.class);
            startActivity(mapIntent);
            FlurryAgent.logEvent("Traffic show map");
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position counts the header row, so the adapter's route ID in id, not the position,
        // identifies the route.
        Intent intent = new Intent(this, EventsActivity.class);
        intent.putExtra("route_id", id);
        startActivity(intent);

        FlurryAgent.logEvent("Traffic item selected");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The release is guarded because displayData may never have run, and mHelper is cleared so
        // it is released only once.
        if (mHelper != null) {
            OpenHelperManager.releaseHelper();
            mHelper = null;
        }
    }

}
