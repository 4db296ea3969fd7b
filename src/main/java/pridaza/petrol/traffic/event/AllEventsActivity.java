/*
 * Shows every traffic event from the promet API as a marker on a map and opens the event screen
 * when a marker's info window is tapped. onCreate centres the map on the country chosen in
 * preferences and then starts a location lookup and the API request. Both finish asynchronously
 * and share mHasLocation: if a location arrives first, the result does not zoom out to fit all
 * markers. mMarkers maps each marker to its event id for the click handler.
 */
package pridaza.petrol.traffic.event;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.RequestTask;
import pridaza.petrol.api.traffic.model.Event;
import pridaza.petrol.api.traffic.model.Promet;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.stations.MapActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllEventsActivity extends Activity implements LocationListener, GoogleMap.OnInfoWindowClickListener {

	/**
	 * 15 × 60 × 1000 = 900000 ms. This is both the age limit for a last known fix and the minimum
	 * interval for requested updates.
	 */
	public static final long                MAX_TIME = 15 * 60 * 1000;
	private static final String             TAG = "AllEventsActivity";

	private GoogleMap                       mMap;
	private RequestTask                     mPrometProvider;
	/**
	 * This stays null until the first API result. onInfoWindowClick reads it only for markers
	 * added in that same result.
	 */
	private HashMap<Marker, Long>           mMarkers;
	private Loader							mLoader;
	private LocationManager 				mLocationManager;
	private boolean							mHasLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);              	               	
		setContentView(R.layout.activity_traffic_all_events);    	
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// getMap can return null, so each later use checks mMap.
		mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();		
		if (mMap != null) {

			// Set map center on right country
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The preference stores the country index as a string, defaulting to "0". It must
			// parse to an int within the bounds of COUNTRY_CENTERS.
			int country = Integer.parseInt(sharedPreferences.getString("country", "0"));
			mMap.moveCamera(CameraUpdateFactory.newLatLng(MapActivity.COUNTRY_CENTERS[country]));
			mMap.setMyLocationEnabled(true);
			mMap.setOnInfoWindowClickListener(this);

			UiSettings uiSettings = mMap.getUiSettings();
			uiSettings.setZoomControlsEnabled(false);
			uiSettings.setMyLocationButtonEnabled(false);
		}

		mLoader = new Loader((FrameLayout) findViewById(android.R.id.empty));
		mLoader.showBackground(true);
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mHasLocation = false;
		
		// The location lookup runs first, so a fresh last known fix sets mHasLocation before any
		// result arrives.
		getCurrentLocation();
		handleRequest();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels API work tagged with TAG, the same tag passed to promet. A cancelled request is
		// not restarted, since handleRequest runs only from onCreate.
		PetrolApp.get().getApi().cancel(TAG);
		Utils.endAnalyticsTracking(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			FlurryAgent.logEvent("Traffic all events up");
			return true;              
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void handleRequest() {

		mLoader.showProgress();
		// A new request starts only if none exists or the last one has finished.
		if (mPrometProvider == null || mPrometProvider.getStatus() == AsyncTask.Status.FINISHED) {

			mPrometProvider = PetrolApp.get().getApi().promet(TAG, new Request.OnApiResult<Promet>() {		
				@Override
				public void onApiResult(Promet response) {

					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					List<Event> events = response.getDogodki().getDogodek();
					// The initial capacity is the square root of the event count, so 100 events
					// give 10. The map grows as markers are added.
					mMarkers = new HashMap<Marker, Long>((int)Math.sqrt(events.size()));
					for (Event event : events) {

						LatLng latLng = new LatLng(event.getY_wgs(), event.getX_wgs());
						if (mMap != null) {
							Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).title(event.getVzrok()).icon(BitmapDescriptorFactory.fromResource(event.getMapIcon())));
							mMarkers.put(marker, event.getId());
						}
						builder.include(latLng);
					}
					if (mMap != null && !mHasLocation) {

						// Zoom to all markers
						DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
						// 20 dp of padding converted to pixels, for example 40 px at density 2.0.
						int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
					}
					mLoader.setVisibility(View.GONE);
				}
			}, new Request.OnApiError() {		
				@Override
				public void onApiError(pridaza.petrol.api.Error error) {
					mLoader.showMessage(error.getMessage(), true);
				}
			});
		}
	}
	
	private void getCurrentLocation() {

		if (mMap != null) {

			Criteria criteria = new Criteria();
			// Only enabled providers are considered. With none, no location is sought and the
			// result zooms to fit all markers.
			String provider = mLocationManager.getBestProvider(criteria, true);
			if (provider != null) {

				// A fix 10 minutes old (600000 ms) is under the 900000 ms limit and moves the
				// camera at once. A 20-minute-old fix, or no fix, falls through to live updates.
				Location location = mLocationManager.getLastKnownLocation(provider);
				// Use the last known location only if it is recent enough
				if (location != null && System.currentTimeMillis() - location.getTime() < MAX_TIME) {
					moveToLocation(location);
				} else {
					mLocationManager.requestLocationUpdates(provider, MAX_TIME, 100, this);
				}
			}
		}
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {

		Intent intent = new Intent(this, TraficEventActivity.class);
		intent.putExtra("event_id", mMarkers.get(marker));
		startActivity(intent);

		Map<String, String> params = new HashMap<String, String>(1);
		params.put("id", Long.toString(mMarkers.get(marker)));
		FlurryAgent.logEvent("Traffic all events item click", params);
	}

	private void moveToLocation(Location location) {

		// The flag is set before the camera moves, so a later API result leaves the camera at the
		// user, at zoom level 10.
		mHasLocation = true;
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
	}
	
	@Override
	public void onLocationChanged(Location location) {
		moveToLocation(location);
		// Unregisters after the first update, so the camera jumps to the user only once.
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {	
	}

	@Override
	public void onProviderEnabled(String provider) {			
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also removes the listener if no update ever arrived before the activity closed.
		mLocationManager.removeUpdates(this);
	}
}
