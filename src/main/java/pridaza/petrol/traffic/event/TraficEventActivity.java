/*
 * Shows one traffic event, chosen by the id passed in the intent, as a text description and a
 * marker on a map. onCreate reads the event and route ids, places a Loader over the layout and
 * configures the map. handleTrafficEvent then asks the app's API for the whole traffic feed under
 * TAG. Its success callback searches the feed for the id and fills the text and the map, while a
 * failure shows a message in the Loader. onStop cancels requests under the same TAG, so a fetch
 * started in onCreate can be dropped before it answers.
 */
package pridaza.petrol.traffic.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.traffic.model.Event;
import pridaza.petrol.api.traffic.model.Promet;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;

public class TraficEventActivity extends Activity {

    public static final String EXTRA_EVENT_ID = "event_id";
    public static final String EXTRA_ROUTE_ID = "route_ed";

    private static final String TAG = "TraficEventActivity";

    private Loader mProgressHandler;
    private long mEventId;
    private long mRouteId;
    private TextView mDescription;

    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_event);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // parse intent
        Bundle extras = getIntent().getExtras();
        // Without extras both ids stay 0, which onCreate below treats as an unknown event and the
        // up action treats as having no route.
        if (extras != null) {
            mEventId = extras.getLong(EXTRA_EVENT_ID);
            mRouteId = extras.getLong(EXTRA_ROUTE_ID);
        }

        // setup loader
        mProgressHandler = new Loader((FrameLayout) findViewById(android.R.id.empty));
        mProgressHandler.showBackground(true);
        mDescription = (TextView) findViewById(R.id.description);
        // The map calls here and in the result callback are guarded because getMap can return null
        // when the map is not available; the event text is still shown in that case.
        mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        if(mMap != null) {
            // Draws the user's position on the map while the built-in my-location and zoom buttons
            // stay hidden.
            mMap.setMyLocationEnabled(true);
            UiSettings uiSettings = mMap.getUiSettings();
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(false);

        }

        // Only a positive id starts a request; 0 or a negative id shows the unknown-event message
        // at once.
        if (mEventId > 0) {
            handleTrafficEvent();
        } else {
            mProgressHandler.showMessage(R.string.unknown_event, false);
        }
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
        // Drops pending requests under TAG, the tag handleTrafficEvent uses, so no result is
        // delivered to a stopped activity.
        PetrolApp.get().getApi().cancel(TAG);
        Utils.endAnalyticsTracking(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean isOk;
        switch (item.getItemId()) {
            case android.R.id.home:
                // With a known route, this activity closes and EventsActivity opens with the route
                // id; FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already on top
                // instead of stacking another copy.
                if (mRouteId > 0) {
                    Intent intent = new Intent(this, EventsActivity.class);
                    intent.putExtra("route_id", mRouteId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    finish();
                    startActivity(intent);
                } else {
                    finish();
                }
                isOk = true;
                FlurryAgent.logEvent("Traffic event up");
                break;
            default:
                isOk = super.onMenuItemSelected(featureId, item);
                break;
        }
        return isOk;
    }

    private void handleTrafficEvent() {
        PetrolApp.get().getApi().promet(TAG, new Request.OnApiResult<Promet>() {
            @Override
            public void onApiResult(Promet response) {
                // Linear scan of every event in the feed; the first whose id equals mEventId is
                // shown and the callback returns, so any later event with the same id is ignored.
                for (Event e : response.getDogodki().getDogodek()) {
                    if (e.getId() == mEventId) {
                        showTrafficEvent(e);
                        // LatLng takes latitude first, so y_wgs is used as latitude and x_wgs as
                        // longitude.
                        LatLng location = new LatLng(e.getY_wgs(), e.getX_wgs());

                        if(mMap != null) {
                            mMap.addMarker(new MarkerOptions().position(location).title(e.getVzrok()).icon(BitmapDescriptorFactory.fromResource(e.getMapIcon())));
                            // Centres the camera on the marker at zoom level 13, without
                            // animation.
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 13));

                        }
                        // The loader is hidden only after a match, so the progress overlay covers
                        // the content while the feed loads.
                        mProgressHandler.setVisibility(View.GONE);
                        return;
                    }
                }
                // Reached when no event in the feed carries the requested id.
                mProgressHandler.showMessage(R.string.unknown_event, false);
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                // The error's own message replaces the progress indicator.
                mProgressHandler.showMessage(error.getMessage(), true);
            }
        });
    }

    private void showTrafficEvent(Event event) {
        mDescription.setText(event.getMessage());
    }
}
