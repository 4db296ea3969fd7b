/*
 * Lists every stored push notification, newest first, and reopens the matching detail screen when
 * an entry is tapped. onCreate gets the database helper, reads all Push rows ordered by the
 * inserted column descending and shows them through PushAdapter. If there are none, or the query
 * fails, it shows a message in the empty view instead. A tap parses the stored JSON body back into
 * its model with the same underscore naming policy the receiver wrote it with, then starts the
 * activity for that type. The helper obtained in onCreate is released in onDestroy.
 */
package pridaza.petrol.push;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import pridaza.petrol.R;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.gas_prices.ChangedPricesActivity;
import pridaza.petrol.push.model.GasPrices;
import pridaza.petrol.push.model.Image;
import pridaza.petrol.push.model.Message;
import pridaza.petrol.push.model.Push;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Show the history of received push notifications
 */
public class PushHistoryActivity extends ListActivity {
	
	private Loader mLoader;
	
	private DatabaseHelper mHelper;
	
	private PushAdapter mAdapter;
	
	/**
	 * Set from the launching intent; it only chooses which access event onStart logs.
	 */
	private boolean isFromSlidingMenu = false;
	
	public PushHistoryActivity() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_history);
		
		// An intent without extras leaves the flag false, so the access is counted as coming from
		// the dashboard.
		if (getIntent().getExtras() != null) {
			isFromSlidingMenu = getIntent().getExtras()
					.getBoolean("from_sliding_menu_extra", false);
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mHelper = Utils.getHelper(this);
		
		// Wraps the list's empty view, which shows a status message when there is nothing to list.
		mLoader = new Loader((ViewGroup) findViewById(android.R.id.empty));
		
		RuntimeExceptionDao<Push, Long> pushDao = mHelper.getPushDataDao();
		
		QueryBuilder<Push, Long> qb = pushDao.queryBuilder();
		// false means descending, so the most recently inserted push is at the top.
		qb.orderBy("inserted", false);
		
		try {
			// Runs synchronously on the main thread during onCreate and loads every row at once.
			List<Push> entries = pushDao.query(qb.prepare());
			
			mAdapter = new PushAdapter(this, entries);
			
			setListAdapter(mAdapter);
			
			if (entries.size() == 0) {
				mLoader.showMessage(R.string.push_history_no_entries, false);
			} else {
				mLoader.setVisibility(View.GONE); // Entries are shown, hide the loader
			}
		} catch (SQLException e) {
			// The adapter is not set in this case, so the list stays empty and only the error
			// message shows.
			mLoader.showMessage(R.string.push_history_error, false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			
			FlurryAgent.logEvent("Push history up");
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With an ArrayAdapter the id argument equals the position, so the logged id is the row's
		// place in the list, not its database key.
		Push push = mAdapter.getItem(position);
		
		Map<String, String> params = new HashMap<String, String>(1);
		params.put("id", Long.toString(id));
		
		FlurryAgent.logEvent("Push history item", params);
		
		Gson gson = new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		
		// Must match the strings the receiver stores: "gas_prices", "text" and "image". Any other
		// type only shows a toast.
		String pushType = push.getType();
		
		if (pushType.equals("gas_prices")) {
			GasPrices prices = gson.fromJson(push.getBody(), GasPrices.class);
			
			Intent intent = new Intent(this, ChangedPricesActivity.class);
			intent.putExtra("gas_prices", prices);
			
			startActivity(intent);
		} else if (pushType.equals("text")) {
			Message message = gson.fromJson(push.getBody(), Message.class);
			
			Intent intent = new Intent(this, MessageActivity.class);
			intent.putExtra(MessageActivity.EXTRA_MESSAGE, message);
			
			startActivity(intent);
		} else if (pushType.equals("image")) {
			Image image = gson.fromJson(push.getBody(), Image.class);
			
			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra(ImageActivity.EXTRA_IMAGE, image);
			
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.push_history_invalid_type, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check and reset mean the helper is released at most once, matching the single
        // acquisition in onCreate.
        if (mHelper != null) {
        	OpenHelperManager.releaseHelper();
            mHelper = null;
        }
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
		// Uses the launch source captured in onCreate, so each start logs one of two access
		// events.
		if (isFromSlidingMenu) {
			FlurryAgent
					.logEvent("PushHistoryActivity_Access_From_SlidingMenu");
		} else {
			FlurryAgent
					.logEvent("PushHistoryActivity_Access_From_DashBoard");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Utils.endAnalyticsTracking(this);
	}
	
	/**
	 * Renders each Push as a row with a localized type label and its date.
	 */
	private class PushAdapter extends ArrayAdapter<Push> {
		
		private LayoutInflater mInflater;
		
		private DateFormat mDateFormat;
		
		public PushAdapter(Context context, List<Push> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
			
			// Two-digit day and month, then a four-digit year, separated by dots. The format is
			// created once per adapter rather than once per row.
			mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// Reuses the recycled row when the list supplies one and inflates a new one only
			// otherwise.
			if (v == null) {
				v = mInflater.inflate(R.layout.list_item_push, parent, false);
			}
			
			Push p = getItem(position);
			
			final TextView type = (TextView) v.findViewById(R.id.type);
			
			String pushType = p.getType();
			
			// The same three type strings as in onListItemClick. Any other type gets a generic
			// label instead of failing.
			if (pushType.equals("gas_prices")) {
				type.setText(R.string.push_history_type_gas_prices);
			} else if (pushType.equals("text")) {
				type.setText(R.string.push_history_type_text);
			} else if (pushType.equals("image")) {
				type.setText(R.string.push_history_type_image);
			} else {
				type.setText(R.string.push_history_type_oth);
			}
			
			final TextView date = (TextView) v.findViewById(R.id.date);
			// p.getDate() must not be null, since DateFormat.format needs a date.
			date.setText(mDateFormat.format(p.getDate()));
			
			return v;
		}
	}
	
}
