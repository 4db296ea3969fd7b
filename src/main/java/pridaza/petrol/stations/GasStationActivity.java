/*
 * Shows one gas station's details from the parcelables in its launching intent. It displays the
 * title, the open or closed state with working hours from the timetable, the address, phone, fax,
 * offers, and an image. Each row whose data is missing or empty is hidden rather than left blank.
 * Menu and button handlers pass the same station on to the dialer, a map screen, or a sharing
 * screen, logging each action to analytics.
 */
package pridaza.petrol.stations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.api.petrol.gas_station.Filter;
import pridaza.petrol.api.petrol.gas_station.GasStation;
import pridaza.petrol.api.petrol.gas_station.Time;
import pridaza.petrol.api.petrol.gas_station.Timetable;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.image.ImageFetcher;
import pridaza.petrol.teller.TellerActivity;

import java.util.ArrayList;
import java.util.List;

public class GasStationActivity extends Activity {

	public static final String EXTRA_GAS_STATION = "gas_station";
	public static final String EXTRA_TIMETABLE = "timetable";
	/**
	 * onMap reuses the first two keys when starting ShowOnMapActivity.
	 */
	public static final String EXTRA_FILTERS = "filters";
	
	private GasStation mGasStation;
	private Timetable mTimetable;
	/**
	 * Filters come from the caller and serve only as an id-to-label lookup for the offers row.
	 */
	private ArrayList<Filter> mFilters;
	private TextView mTitle;
	private TextView mStatus;
	private TextView mAddress;
	private TextView mPhone;
	private TextView mFax;
	private TextView mOffer;
	private TextView mWorkingHours;
	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gas_station);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			mGasStation = b.getParcelable(EXTRA_GAS_STATION);
			mTimetable = b.getParcelable(EXTRA_TIMETABLE);
			mFilters = b.getParcelableArrayList(EXTRA_FILTERS);
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);

		mTitle = (TextView) findViewById(R.id.title);
		mStatus = (TextView) findViewById(R.id.status);
		mAddress = (TextView) findViewById(R.id.address);
		mPhone = (TextView) findViewById(R.id.phone);
		mFax = (TextView) findViewById(R.id.fax);
		mOffer = (TextView) findViewById(R.id.offers);
		mWorkingHours = (TextView) findViewById(R.id.working_hours);
		mImageView = (ImageView) findViewById(R.id.image);

		mTitle.setText(mGasStation.getTitle());

		// With no timetable, the status and working-hours views keep whatever the layout shows.
		if (mTimetable != null) {
			// A missing calculated timetable counts as closed.
			if (mTimetable.getOtCalculated() != null && mTimetable.getOtCalculated().isOpen()) {
				mStatus.setText(R.string.opened);
				mStatus.setTextColor(getResources().getColor(R.color.state_opened));
			} else {
				mStatus.setText(R.string.closed);
				mStatus.setTextColor(getResources().getColor(R.color.state_closed));
			}
			// An empty list is used when there is no calculated timetable, so the loop adds
			// nothing and the working-hours row is hidden.
			List<Time> times = mTimetable.getOtCalculated() != null ? mTimetable.getOtCalculated().getTimes() : new ArrayList<Time>();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < times.size(); i++) {
				// Entries are joined by newlines, one per line.
				if (i > 0) {
					sb.append("\n");
				}
				Time time = times.get(i);
				// An OPENED entry shows only its label; every other entry shows its label, a
				// space, then its time.
				if (time.getDate() == Timetable.Dates.OPENED) {
					sb.append(getResources().getString(time.getDate().getStringResource()));
				} else {
					sb.append(getResources().getString(time.getDate().getStringResource()));
					sb.append(" ");
					sb.append(time.getTime());
				}
			}
			if (sb.length() > 0) {
				mWorkingHours.setText(sb.toString());
			} else {
				findViewById(R.id.row_working_hours).setVisibility(View.GONE);
			}
		}

		if (mGasStation.getLocation() != null && mGasStation.getLocation().getAddress() != null &&
				mGasStation.getLocation().getAddress().length() > 0) {
			mAddress.setText(mGasStation.getLocation().getAddress());
		} else {
			findViewById(R.id.row_address).setVisibility(View.GONE);
		}

		if (mGasStation.getPhone() != null && mGasStation.getPhone().length() > 0) {
			mPhone.setText(mGasStation.getPhone());
		} else {
			findViewById(R.id.row_phone).setVisibility(View.GONE);
			// The call button is hidden together with the phone row, since there is no number to
			// dial.
			findViewById(R.id.call).setVisibility(View.GONE);
		}

		if (mGasStation.getFax() != null && mGasStation.getFax().length() > 0) {
			mFax.setText(mGasStation.getFax());
		} else {
			findViewById(R.id.row_fax).setVisibility(View.GONE);
		}

		// The offers row needs both the filter lookup and at least one property id; otherwise it
		// is hidden.
		if (mFilters != null && mGasStation.getPropertiesIds() != null
				&& mGasStation.getPropertiesIds().size() > 0) {
			StringBuilder sb = new StringBuilder();
			// For each property id, the first filter with the same id supplies its label, and ids
			// without a filter are skipped. For example, ids 3 and 7 with filters 3→Shop and
			// 7→Wash give "Shop, Wash".
			for (String id : mGasStation.getPropertiesIds()) {
				for (Filter f : mFilters) {
					if (f.getId().equals(id)) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(f.getVal());
						break;
					}
				}
			}
			if (sb.length() > 0) {
				mOffer.setText(sb.toString());
			} else {
				findViewById(R.id.row_offers).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.row_offers).setVisibility(View.GONE);
		}

		// The station image is loaded into mImageView through an ImageFetcher that Utils builds
		// from this activity's fragment manager.
		ImageFetcher imageFetcher = Utils.getImageFetcher(this, getFragmentManager());
		imageFetcher.loadImage(mGasStation.getImageUri(), mImageView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_gas_station, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.action_share:
				showShareDialog();
				FlurryAgent.logEvent("Gas station share");
				result = true;
				break;
			case android.R.id.home:
				// Up just finishes, returning to the screen that started this one.
				finish();
				FlurryAgent.logEvent("Gas station up");
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Public with a single View parameter, which is the form a layout android:onClick handler
	 * takes.
	 */
	public void call(View view) {
		// Builds a tel: URI from the stored phone. ACTION_DIAL opens the dialer with the number
		// filled in but does not place the call.
		String uri = "tel: " + mGasStation.getPhone();
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
		startActivity(intent);
		FlurryAgent.logEvent("Gas station call");
	}

	public void onMap(View view) {
		// Passes the station and timetable under the same extra keys this activity reads.
		Intent intent = new Intent(this, ShowOnMapActivity.class);
		intent.putExtra(EXTRA_GAS_STATION, mGasStation);
		intent.putExtra(EXTRA_TIMETABLE, mTimetable);
		startActivity(intent);
		FlurryAgent.logEvent("Gas station map");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.endAnalyticsTracking(this);
	}

	private void showShareDialog() {
		Intent intent = new Intent(this, TellerActivity.class);
		// The station title is sent under the key "gas_station_id".
		intent.putExtra("gas_station_id", mGasStation.getTitle());
		startActivity(intent);
	}
}
