/*
 * Shows a driving route from an origin to a destination through optional via stops, fetched from
 * the app's directions API and drawn on a map. When confirmed, the route is saved with its ordered
 * locations in the database, and its alarm is set or cancelled. onCreate reads the intent extras
 * and calls makeRequest. The response callback stores mDirections, draws the first route and
 * enables the OK item, and okClick turns that same route into Route and Location rows. addVia
 * opens ViaActivity, and a confirmed result replaces mVia and starts a new request. Requests are
 * tagged with TAG: onStop cancels them and notes in mReload whether one was still loading, so
 * onResume can request again.
 */
package pridaza.petrol.traffic.route;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.directions.DirectionsResponse;
import pridaza.petrol.api.directions.model.Leg;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.TrafficActivity;
import pridaza.petrol.traffic.alarm.Alarm;
import pridaza.petrol.traffic.db.model.Location;
import pridaza.petrol.traffic.db.model.Route;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FindRouteActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "FindRouteActivity";
	/**
	 * Keys for the intent extras read in onCreate; EXTRAS_VIA also carries mVia to ViaActivity in
	 * addVia.
	 */
	public static final String EXTRAS_ORIGIN = "origin";
	public static final String EXTRAS_DESTINATION = "destination";
	public static final String EXTRAS_VIA = "via";
	public static final String EXTRAS_TIME = "time";
	public static final String EXTRAS_ROUTE_ID = "route_id";
	/**
	 * Request code for ViaActivity; onActivityResult does not compare it and acts on any
	 * RESULT_OK.
	 */
	private static final int REQUEST_VIA = 1;
	private String mOrigin;
	private String mDestination;
	/**
	 * Via stops as given; may be null or hold null or empty entries, which makeRequest and okClick
	 * both skip.
	 */
	private String[] mVia;
	private long mTime;
	/**
	 * Zero when the extra is missing; okClick treats a value above zero as an existing route whose
	 * locations are replaced and whose alarm may be cancelled.
	 */
	private long mRouteId;
	/**
	 * Null until the first successful response; okClick reads its first route, so OK is enabled
	 * only after a response arrived.
	 */
	private DirectionsResponse mDirections;
	private DatabaseHelper mHelper;
	private MenuItem mOkButton;
	private Loader mProgressHandler;
	private GoogleMap mMap;
	/**
	 * Set in onStop when the loader was still showing progress without an error; consumed by
	 * onResume.
	 */
	private boolean mReload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_traffic_find_route);
		FlurryAgent.onPageView();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		mOrigin = extras.getString(EXTRAS_ORIGIN);
		mDestination = extras.getString(EXTRAS_DESTINATION);
		// With no time extra the route gets Route.TIME_DISABLED, which makes okClick skip setting
		// an alarm.
		mTime = extras.getLong(EXTRAS_TIME, Route.TIME_DISABLED);
		mVia = extras.getStringArray(EXTRAS_VIA);
		mRouteId = extras.getLong(EXTRAS_ROUTE_ID);

		mHelper = Utils.getHelper(this);

		try {
			// A missing Play Services install only prints the stack trace; the activity goes on
			// and initMaps reports the reason with a toast.
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}

		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The response callback checks mMap for null before drawing.
		mMap = fm.getMap();

		// The loader covers the map while loading; clicking it calls onClick, which repeats the
		// request.
		mProgressHandler = new Loader((FrameLayout) findViewById(android.R.id.empty));
		mProgressHandler.setOnClickListener(this);
		mProgressHandler.showBackground(true);

		// initialize Map
		initMaps();

		// make request to get route
		makeRequest();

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
		// Directions that onStop cancelled before they arrived are requested again. This runs
		// after onActivityResult, so a new via list from ViaActivity is already in mVia.
		if (mReload) {
			mReload = false;
			makeRequest();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels API requests made under TAG, so a response does not arrive after the screen
		// stops. onResume requests them again if they were still loading.
		mReload = mProgressHandler.getView().getVisibility() == View.VISIBLE && !mProgressHandler.isError();
		PetrolApp.get().getApi().cancel(TAG);
		Utils.endAnalyticsTracking(this);
	}

	/**
	 * initialize maps if possible. If Google play services are not available show a toast with the reason
	 */
	private void initMaps() {
		// Only these four results are handled; any other status leaves the map as it is and shows
		// nothing.
		int gps = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		switch (gps) {
			case ConnectionResult.SUCCESS:

				// center map on a default location
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(46.151241, 14.995463)));
				break;

			case ConnectionResult.SERVICE_MISSING:
				Toast.makeText(this, "google play services missing", Toast.LENGTH_LONG).show();
				break;

			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				Toast.makeText(this, "google play services version update required", Toast.LENGTH_LONG).show();
				break;

			case ConnectionResult.SERVICE_DISABLED:
				Toast.makeText(this, "google play services disabled", Toast.LENGTH_LONG).show();
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_traffic_find_route, menu);

		// Takes the first menu item as the OK action; if the menu is created after directions
		// arrived, it starts enabled.
		mOkButton = menu.getItem(0);
		mOkButton.setEnabled(mDirections != null);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
			break;

			case R.id.action_ok:
				okClick();
			break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void okClick() {
		RuntimeExceptionDao<Route, Long> routeDao = mHelper.getRouteDataDao();
		RuntimeExceptionDao<Location, Long> locationDao = mHelper.getLocationDataDao();

		// Only the first route of the response is stored, matching the one drawn in the response
		// callback.
		pridaza.petrol.api.directions.model.Route apiRoute = mDirections.getRoutes()[0];

		Route route = new Route();
		route.setId(mRouteId);
		route.setBoundsNorth(apiRoute.getBounds().getNortheast().getLng());
		route.setBoundsEast(apiRoute.getBounds().getNortheast().getLat());
		route.setBoundsSouth(apiRoute.getBounds().getSouthwest().getLng());
		route.setBoundsWest(apiRoute.getBounds().getSouthwest().getLat());
		route.setPoints(apiRoute.getOverviewPolyline().getData());
		route.setTime(mTime);
		// Total length is the sum of the leg distances as the API reports them, e.g. legs of 1200
		// and 3400 give 4600.
		long distance = 0;
		for (Leg l : apiRoute.getLegs()) {
			distance += l.getDistance().getValue();
		}
		route.setDistance(distance);

		routeDao.createOrUpdate(route);

		// delete all info about locations along the route
		if (mRouteId > 0) {
			try {
				DeleteBuilder<Location, Long> db = locationDao.deleteBuilder();
				db.where().eq("route", mRouteId);
				locationDao.delete(db.prepare());

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// save fresh information about route and set proper time to be notified
		int i = 0;
		locationDao.create(new Location(route, mOrigin, i));
		if (mVia != null) {
			// Empty via entries were left out of the request, so they have no waypoint order.
			int w = 0;
			for (i = 0; i < mVia.length; i++) {
				if (mVia[i] == null || mVia[i].length() == 0) continue;
				locationDao.create(new Location(route, mVia[i], apiRoute.getWaypointOrder()[w++] + 1));
			}
		}
		// After the via loop i equals mVia.length, or 0 without vias, so the destination is always
		// ordered after every via.
		i++;
		locationDao.create(new Location(route, mDestination, i));

		// A set time schedules the alarm for this route; a disabled time on an existing route
		// cancels its earlier alarm, and a new route without time needs neither.
		if (mTime != Route.TIME_DISABLED) {
			Alarm.setAlarm(this, route.getId(), mTime, true);
			Log.d(TAG, "route ID is " + route.getId());
		}
		else if (mRouteId > 0) {
			Alarm.cancelAlarm(this, route.getId());
		}

		Intent intent = new Intent(this, TrafficActivity.class);
		// CLEAR_TOP returns to an existing TrafficActivity in the task and closes the activities
		// above it, this one included.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void addVia(View v) {
		Intent intent = new Intent(this, ViaActivity.class);
		// The current list, which may be null, seeds ViaActivity's rows; its reply arrives in
		// onActivityResult.
		intent.putExtra(EXTRAS_VIA, mVia);
		startActivityForResult(intent, REQUEST_VIA);
	}

	@Override
	public void onClick(View v) {
		// The only registered click source is the loader view, so a click retries the directions
		// request.
		makeRequest();
	}

	private void makeRequest() {
		mProgressHandler.showProgress();

		// mOkButton is still null on the first call from onCreate, because the options menu has
		// not been created yet; onCreateOptionsMenu then enables it only once directions arrived.
		if (mOkButton != null) mOkButton.setEnabled(false);

		// Empty via entries are dropped here, and okClick skips the same entries so waypoint-order
		// indexes line up with this list.
		List<String> waypoints = new ArrayList<String>();
		if (mVia != null && mVia.length > 0) {

			// skip empty via entries
			for (int i = 0; i < mVia.length; i++) {
				String item = mVia[i];
				if (item != null && item.length() > 0) waypoints.add(item);

			}

		}

		String[] waypointsArray = new String[waypoints.size()];

		// The TAG argument lets onStop cancel this request by tag.
		PetrolApp.get().getApi().directions(TAG, mOrigin, mDestination, waypoints.toArray(waypointsArray), new Request.OnApiResult<DirectionsResponse>() {

			@Override
			public void onApiResult(DirectionsResponse response) {
				mDirections = response;

				// directions response object
				pridaza.petrol.api.directions.model.Route route = mDirections.getRoutes()[0];

				// map padding
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// 40dp of padding in pixels, e.g. 80 px at density 2.0.
				float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, dm);

				if (mMap != null) {
					mMap.clear();

					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					mMap.getUiSettings().setZoomControlsEnabled(false);

					// Zooms to the route bounds so the whole polyline fits inside the padding.
					mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(route.getBounds().toMapsBounds(), (int) padding));
					mMap.addPolyline(route.getMapsPolyline().color(Color.BLUE).width(10));
				}

				if (mOkButton != null) mOkButton.setEnabled(true);
				// Hiding the loader also makes the next onStop leave mReload false.
				mProgressHandler.setVisibility(View.GONE);
			}
		}, new Request.OnApiError() {

			@Override
			public void onApiError(pridaza.petrol.api.Error error) {
				mProgressHandler.showMessage(error.getCode(), true);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled ViaActivity keeps the previous via list and makes no new request.
		if (resultCode == RESULT_OK) {
			mVia = data.getExtras().getStringArray(ViaActivity.EXTRAS_VIA);
			makeRequest();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the helper taken in onCreate; clearing the field keeps a second onDestroy call
		// from releasing it again.
		if (mHelper != null) {
			OpenHelperManager.releaseHelper();
			mHelper = null;
		}
	}
}
