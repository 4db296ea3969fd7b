/*
 * Shows the share price screen: onCreate sets up a Loader overlay and the list, then makeRequest
 * asks the API for stock values under TAG. On success the values are sorted in natural order so
 * the last one is the newest, and its change and price fill the header. The chart is then built
 * from response.getResult(), the values are re-sorted newest first for the list, and the loader is
 * hidden. On error the loader shows the message, and clicking it retries through onClick. onStop
 * cancels requests tagged TAG, and onRestart issues a new one if the loader is still visible
 * without an error.
 */
package pridaza.petrol.stock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseMulti;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.stock.model.Value;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class StockActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "StockActivity";
	
	private Loader mLoader;
	private ListView mListView;
	/**
	 * Holds the chart view most recently built by displayChartView.
	 */
	private View mChart;
	
	/**
	 * Set from the intent extra in onCreate and read only in onStart to choose which access event
	 * is logged.
	 */
	private boolean isFromSlidingMenu = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock);

		if (getIntent().getExtras() != null) {
			isFromSlidingMenu = getIntent().getExtras().getBoolean("from_sliding_menu_extra", false);
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The loader wraps the android.R.id.empty frame; since this activity is its click
		// listener, a click on it re-runs makeRequest.
		mLoader = new Loader((FrameLayout) findViewById(android.R.id.empty));
		mLoader.setOnClickListener(this);
		mLoader.showBackground(true);
		
		mListView = (ListView) findViewById(R.id.list);

		TextView title = (TextView) findViewById(R.id.title);
		Spannable titleText = new SpannableString(getResources().getString(R.string.stock_title));
		// Only the first four characters of the title are bold, so the stock_title string needs at
		// least four characters or setSpan throws.
		titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setText(titleText);
		
		makeRequest();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean consumed = false;
		
        switch (item.getItemId()) {
	    	case android.R.id.home:

	            // Returns to the parent activity before the event is logged, and marks the item
	            // consumed so the superclass does not handle it too.
	            NavUtils.navigateUpFromSameTask(this);
	            FlurryAgent.logEvent("Shares up");
	            consumed = true;
	            
	        break;
	        
	        default:
	        	consumed = super.onMenuItemSelected(featureId, item);
	        break;
        }
        
        return consumed;
	}
	
	@Override
	public void onClick(View v) {
		makeRequest();
	}
	
	/**
	 * Opens the share price page in a browser, choosing the page by whether the device's default
	 * language code is "sl".
	 */
	public void openWeb(View v) {
		String linkUrl;
		if (Locale.getDefault().getLanguage().equals("sl")) {
			linkUrl = "http://sl.fuelco.example/investors/share/share-price";
		} else {
			linkUrl = "http://www.fuelco.example/investors/share-information-and-dividend-policy/share-price";
		}
		
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
		startActivity(browser);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
		if (isFromSlidingMenu) {
			FlurryAgent.logEvent("StockActivity_Access_From_SlidingMenu");
		} else {
			FlurryAgent.logEvent("StockActivity_Access_From_DashBoard");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop cancelled a request whose data had not arrived; it is made again.
		if (mLoader.getView().getVisibility() == View.VISIBLE && !mLoader.isError()) {
			makeRequest();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels any request made under TAG; onRestart relies on the still-visible loader to know
		// one must be issued again.
		PetrolApp.get().getApi().cancel(TAG);
		Utils.endAnalyticsTracking(this);
	}

	private void makeRequest() {
		PetrolApp.get().getApi().stock(TAG, new Request.OnApiResult<ResponseMulti<Value>>() {

			@Override
			public void onApiResult(ResponseMulti<Value> response) {
				
				Value[] values = response.getResult();
				// Sorts by Value's natural ordering, and the last element is taken as the newest,
				// so the result must hold at least one value.
				Arrays.sort(values);
				Value newest = values[values.length - 1];

				TextView diffText = (TextView) findViewById(R.id.diff);
				// The %+ flag always prints a sign and %% gives a literal percent, e.g. 1.234
				// becomes "+1.23 %" and -0.5 becomes "-0.50 %".
				diffText.setText(String.format("%+.2f %%", newest.getPercentChange()));
				
				// A negative change uses the state_closed colour, a positive one state_opened, and
				// exactly zero shows white.
				if (newest.getPercentChange() < 0) {
					diffText.setTextColor(getResources().getColor(R.color.state_closed));
				} else if (newest.getPercentChange() > 0) {
					diffText.setTextColor(getResources().getColor(R.color.state_opened));
				} else {
					diffText.setTextColor(Color.WHITE);
				}
				
				TextView priceText = (TextView) findViewById(R.id.price);
				Spannable text = new SpannableString(String.format("%.2f €", newest.getValue()));
				// The span covers only the last character, the euro sign, e.g. 12.5 becomes "12.50
				// €" with only "€" in bold.
				text.setSpan(new StyleSpan(Typeface.BOLD), text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				priceText.setText(text);
				
				displayChartView(response.getResult());
				
				// Reversing the order puts the newest value in the first list row.
				Arrays.sort(values, Collections.reverseOrder());
				mListView.setAdapter(new StockAdapter(StockActivity.this, values));

				mLoader.setVisibility(View.GONE);
			}
		}, new Request.OnApiError() {
			
			@Override
			public void onApiError(pridaza.petrol.api.Error error) {
				mLoader.showMessage(error.getMessage(), true);
			}
		});
		
		mLoader.showProgress();
	}
	
	/**
	 * Builds an AChartEngine line chart with one white series labelled by date, then adds it below
	 * the price inside the chart container.
	 */
	private void displayChartView(Value[] values) {

		final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		
		final float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
		final int chartHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, dm);
		final float labelsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, dm);
		
		XYMultipleSeriesDataset seriesDataset = new XYMultipleSeriesDataset();

		// The lowest and highest prices are tracked so the Y range can be padded by a tenth of
		// their spread.
		float minY = Float.MAX_VALUE;
		float maxY = Float.MIN_VALUE;
		
		CategorySeries series = new CategorySeries("");
		
		for (Value dataPoint : values) {
			// Each point becomes a category named by its date; the X labels set below at 1 and
			// values.length assume the points sit at x positions 1 through n.
			series.add(dateFormat.format(dataPoint.getDate()), dataPoint.getValue());
			minY = Math.min(minY, dataPoint.getValue());
			maxY = Math.max(maxY, dataPoint.getValue());
		}

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		seriesDataset.addSeries(series.toXYSeries());

		XYSeriesRenderer r = new XYSeriesRenderer();
		
		r.setColor(Color.WHITE);
		r.setLineWidth(lineWidth);
		
		renderer.addSeriesRenderer(r);
		
		// disable all unnecessary eye candy
		renderer.setPanEnabled(false);
		renderer.setShowLegend(false);
		renderer.setZoomEnabled(false);
		// Zero automatic X labels means only the two text labels added below appear on the X axis.
		renderer.setXLabels(0);
		renderer.setYLabels(3);
		renderer.setXLabelsAlign(Paint.Align.LEFT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setLabelsTextSize(labelsTextSize);
		// X runs from 0 to n plus a fifth, truncated, and Y is padded by 10% of the spread on each
		// side; e.g. 10 values between 10 and 12 give X 0 to 12 and Y 9.8 to 12.2.
		renderer.setRange(new double[] { 0, (int) (values.length + values.length * 0.2), minY - (maxY - minY) * 0.1, maxY + (maxY - minY) * 0.1 });
		renderer.setExternalZoomEnabled(false);
		renderer.setShowGridX(true);
		
		// Labels the first and last points with their dates; with the ascending order these are
		// the oldest and newest days.
		renderer.addXTextLabel(1, dateFormat.format(values[0].getDate()));
		renderer.addXTextLabel(values.length, dateFormat.format(values[values.length - 1].getDate()));
		
		// add new chart to the chart container
		mChart = ChartFactory.getLineChartView(this, seriesDataset, renderer);

		int layoutMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, chartHeight);
		// The BELOW rule takes effect only when the chart container is a RelativeLayout that also
		// holds the price view.
		params.addRule(RelativeLayout.BELOW, R.id.price);
		params.setMargins(layoutMarginPx, 0, layoutMarginPx, 0);
				
		mChart.setLayoutParams(params);
		
		ViewGroup chartParent = (ViewGroup) findViewById(R.id.chart);
		chartParent.addView(mChart);
		
	}

	/**
	 * Fills one list row per value with its date, change and price; every row is disabled, so none
	 * can be clicked or selected.
	 */
	private class StockAdapter extends ArrayAdapter<Value> {

		private LayoutInflater mInflater;
		private DateFormat mDateFormat;
		
		public StockAdapter(Context context, Value[] objects) {
			super(context, 0, objects);

			mInflater = LayoutInflater.from(context);
			mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			
			// A recycled row is reused as is; all three texts and the colour are set again below,
			// so nothing from its previous value stays.
			if (v == null) {
				v = mInflater.inflate(R.layout.list_item_stock, parent, false);
			}
			
			Value item = getItem(position);
			
			TextView timeText = (TextView) v.findViewById(R.id.time);
			TextView diffText = (TextView) v.findViewById(R.id.diff);
			TextView valueText = (TextView) v.findViewById(R.id.value);

			timeText.setText(mDateFormat.format(item.getDate()));
			diffText.setText(String.format("%+.2f %%", item.getPercentChange()));
			valueText.setText(String.format("%.2f €", item.getValue()));

			if (item.getPercentChange() > 0) {
				diffText.setTextColor(getResources().getColor(R.color.state_opened));
			} else if (item.getPercentChange() < 0) {
				diffText.setTextColor(getResources().getColor(R.color.state_closed));
			} else {
				// Zero change is drawn black here, while the header uses white for the same case.
				diffText.setTextColor(Color.BLACK);
			}
			
			return v;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
	
}
