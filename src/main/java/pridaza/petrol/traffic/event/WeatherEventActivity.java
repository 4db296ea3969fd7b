/*
 * Shows the description of a weather event identified only by its id, with no network call.
 * onCreate reads the event and route ids. A negative id is mapped to a WeatherListEvent type, and
 * the event built from that type supplies the text. Any other id logs an error, shows a short
 * toast and closes the activity. Up navigation returns to EventsActivity for the route when one is
 * known.
 */
package pridaza.petrol.traffic.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.api.weather.WeatherListEvent;
import pridaza.petrol.essentials.Utils;

public class WeatherEventActivity extends Activity {

    private static final String TAG = "WeatherEventActivity";

    public static final String EXTRA_EVENT_ID = "event_id";
    public static final String EXTRA_ROUTE_ID = "route_id";


    private long mEventId;
    private long mRouteId;

    private TextView mDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_weather_event);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        // parse intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mEventId = extras.getLong(EXTRA_EVENT_ID);
            mRouteId = extras.getLong(EXTRA_ROUTE_ID);
        }

        mDescription = (TextView) findViewById(R.id.description);

        // Weather events use negative ids here. Zero, which is also the value when the intent has
        // no extras, and every positive id are rejected.
        if (mEventId < 0) {
            handleWeatherEvent();
        } else {
            Log.e(TAG, "Weather event not recognized");
            Toast.makeText(this, "Unknown event", Toast.LENGTH_SHORT).show();
            finish();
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
        Utils.endAnalyticsTracking(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean isOk;
        switch (item.getItemId()) {
            case android.R.id.home:
                // A positive route id reopens EventsActivity for that route with
                // FLAG_ACTIVITY_SINGLE_TOP; otherwise the activity just closes.
                if (mRouteId > 0) {
                    Intent intent = new Intent(this, EventsActivity.class);
                    intent.putExtra("route_id", mRouteId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    finish();
                    startActivity(intent);
                } else {
                    finish();
                }
                FlurryAgent.logEvent("Traffic weather event up");
                isOk = true;
                break;
            default:
                isOk = super.onMenuItemSelected(featureId, item);
                break;
        }
        return isOk;
    }

    private void handleWeatherEvent() {
        // The id is turned into a WeatherListEvent.Type, and a Builder creates the event whose
        // message fills the description.
        WeatherListEvent.Type evType = WeatherListEvent.Type.getEvent(mEventId);
        WeatherListEvent event = new WeatherListEvent.Builder().getEvent(evType);
        mDescription.setText(event.getMessage());
    }
}
