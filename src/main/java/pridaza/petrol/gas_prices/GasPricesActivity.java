/*
 * Shows fuel price histories for the country chosen in preferences, with one pager page per fuel
 * type. onCreate fills the shared name and colour maps, installs a one-page loading adapter and
 * sends the price request. A successful response installs a data adapter whose keys are sorted
 * with GasComparator, and the pager jumps to the default fuel. Each GasPriceFragment sorts its own
 * history and shows the latest entry's price breakdown and a line chart, plus a full list on
 * tablet layouts. onStop cancels the pending request, and onRestart sends it again when no prices
 * were received.
 */
package pridaza.petrol.gas_prices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.LoaderFragment;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.gas_prices.model.Country;
import pridaza.petrol.gas_prices.model.Gas;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GasPricesActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Intent extra naming the fuel key whose page opens first; when it is absent, the "gas"
	 * preference is used instead.
	 */
	public static final String EXTRA_DEFAULT_GAS = "default_gas";
	private static final String TAG = GasPricesActivity.class.getSimpleName();

	/**
	 * Maps a fuel key to its display name and is rebuilt by init on every onCreate; page titles
	 * and fragment headings read it, so it must be filled before any page is built.
	 */
	public static Map<String, String> GAS_NAMES;
	
	/**
	 * Read from a boolean intent extra; it only decides which analytics event onStart logs.
	 */
	private boolean isFromSlidingMenu = false;
	
	private GasPricesPagerAdapter mAdapter;
	private ViewPager mPager;
	private PagerTabStrip mPagerTabStrip;

	/**
	 * Maps a fuel key to its chart line colour; displayChartView unboxes the entry for its page's
	 * key, so every fuel key shown needs an entry here.
	 */
	public static final Map<String, Integer> GAS_GRAPH_COLOR = new HashMap<String, Integer>();
	
	/**
	 * Fuel key to select after loading: taken from the extra, otherwise filled from preferences on
	 * the first success and then kept for later requests.
	 */
	private String mDefaultFuel;
	/**
	 * Index into Constants.COUNTRY_CODES and Constants.GAS_COUNTRY_FORMAT, re-read at each
	 * request; fragments read it through a cast of their activity.
	 */
	private int mCountry;

	
	// ---------------------------------------------------
	// Activity Lifecycle
	// ---------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gas_prices);

		// getExtras returns null when the activity was started without extras, so it is checked
		// before reading.
		if (getIntent().getExtras() != null){
			isFromSlidingMenu = getIntent().getExtras().getBoolean("from_sliding_menu_extra", false);
		}
		
		// Runs before any adapter exists because getPageTitle and the fragments read GAS_NAMES.
		init();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mDefaultFuel = extras.getString(EXTRA_DEFAULT_GAS, null);
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerTabStrip = (PagerTabStrip) findViewById(R.id.page_title_strip);
		mPagerTabStrip.setDrawFullUnderline(true);
		
		// Placeholder adapter with a single loading page; makeRequest installs another one
		// straight away.
		mAdapter = new GasPricesPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		
		makeRequest();
	}

	/**
	 * Loads the graph colors and the gas names.
	 */
	private void init() {		
		Resources res = getResources();
		GAS_GRAPH_COLOR.put("gas100", res.getColor(R.color.gas_graph_gas100));
		GAS_GRAPH_COLOR.put("gas98", res.getColor(R.color.gas_graph_gas98));
		GAS_GRAPH_COLOR.put("gas95", res.getColor(R.color.gas_graph_gas95));
		GAS_GRAPH_COLOR.put("diesel", res.getColor(R.color.gas_graph_diesel));
		GAS_GRAPH_COLOR.put("lpg", res.getColor(R.color.gas_graph_lpg));
		GAS_GRAPH_COLOR.put("ko", res.getColor(R.color.gas_graph_ko));

		GAS_NAMES = Utils.getGasNames(this);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			FlurryAgent.logEvent("Fuel price up");
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
		if(isFromSlidingMenu){
			FlurryAgent.logEvent("GasPricesActivity_Access_From_SlidingMenu");
		}else{
			FlurryAgent.logEvent("GasPricesActivity_Access_From_DashBoard");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels requests tagged with TAG so their callbacks do not run while the activity is
		// stopped.
		PetrolApp.get().getApi().cancel(TAG);
		Utils.endAnalyticsTracking(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// A request that onStop cancelled before the prices arrived is made again.
		if (mAdapter.mValues == null) {
			makeRequest();
		}
	}
	
	// ---------------------------------------------------
	// Private
	// ---------------------------------------------------

	private void makeRequest() {
		// Each request, including a retry through onClick, first resets the pager to one loading
		// page and drops any prices already shown.
		mAdapter = new GasPricesPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		
		// The preference is stored as a string, so it is parsed; with no stored value, "0" selects
		// index 0 of COUNTRY_CODES.
		mCountry = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("country", "0"));
		PetrolApp.get().getApi().gasPrices(TAG, Constants.COUNTRY_CODES[mCountry], new Request.OnApiResult<ResponseSingle<Country>>() {
			
			@Override
			public void onApiResult(ResponseSingle<Country> response) {
				Country country = response.getResult();
				// Replacing the adapter, rather than updating the old one, discards the loading
				// page and builds fresh fuel pages.
				mAdapter = new GasPricesPagerAdapter(getSupportFragmentManager(), country.getValues(), country.getCurrency());
				mPager.setAdapter(mAdapter);
				mPagerTabStrip.invalidate();
				
				if (mDefaultFuel == null) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GasPricesActivity.this);
					// Used only when no extra was given, and the result is stored in mDefaultFuel
					// for later reloads.
					mDefaultFuel = preferences.getString("gas", "gas95");
				}
				
				// Stays 0 when the default fuel is not among the returned keys, so the first page
				// is shown.
				int index = 0;
				String[] keys = new String[country.getValues().size()];
				country.getValues().keySet().toArray(keys);
				// Sorted with the same comparator as the adapter's mKeys, so position i here is
				// page i in the pager; for example, with sorted keys [a, b, c] and default b, the
				// pager opens page 1.
				Arrays.sort(keys, new GasComparator());
				
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].equals(mDefaultFuel)) {
						index = i;
						break;
					}
				}
				
				mPager.setCurrentItem(index);
			}
		}, new Request.OnApiError() {
			
			@Override
			public void onApiError(final pridaza.petrol.api.Error error) {
				// This uses the loader fragment of the adapter installed at the start of
				// makeRequest. If a success has already swapped in a data adapter, this call
				// creates a new, unattached loader. It is posted to the pager, so that an error
				// coming before the first layout waits for the loader page to be made.
				mPager.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.getLoaderFragment().getLoader().showMessage(error.getMessage(), true);
					}
				});
			}
		});
	}
	
	// ---------------------------------------------------
	// Implementation
	// ---------------------------------------------------

	@Override
	public void onClick(View v) {
		makeRequest();
	}
	
	// ---------------------------------------------------
	// Inner classes
	// ---------------------------------------------------

	private class GasPricesPagerAdapter extends FragmentStatePagerAdapter {		
		
		/**
		 * Created on first use and handed back for every loading-page request; setGasPrices clears
		 * it.
		 */
		private LoaderFragment mLoaderFragment;
		
		/**
		 * A null value puts the adapter in loading mode, with exactly one page.
		 */
		private Map<String, ArrayList<Gas>> mValues;
		/**
		 * Sorted fuel keys; page position p shows the history stored under mKeys[p].
		 */
		private String[] mKeys;
		private String mCurrency;
		
		private GasPricesPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		private GasPricesPagerAdapter(FragmentManager fm, Map<String, ArrayList<Gas>> values, String currency) {
			this(fm);
			mCurrency = currency;
			setGasPrices(values);
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// In loading mode, every call returns the same loader fragment, so the error callback
			// in makeRequest reaches the page that is shown.
			if (mValues == null) {
				fragment = getLoaderFragment();
			} else {
				fragment = new GasPriceFragment();
				Bundle args = new Bundle();
				// Each page receives only its own fuel's history and name, plus the shared
				// currency, through its arguments.
				args.putParcelableArrayList(GasPriceFragment.ARG_GAS_PRICE, mValues.get(mKeys[position]));
				args.putString(GasPriceFragment.ARG_GAS_NAME, mKeys[position]);
				args.putString(GasPriceFragment.ARG_CURRENCY, mCurrency);
				fragment.setArguments(args);
			}
			return fragment;
		}
		
		@Override
		public int getCount() {
			return mValues == null ? 1 : mValues.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The loading page uses a fixed English title; data pages look up the display name of
			// their key.
			return mValues == null ? "Loading..." : GAS_NAMES.get(mKeys[position]);
		}
		
		private LoaderFragment getLoaderFragment() {
			if (mLoaderFragment == null) {
				mLoaderFragment = new LoaderFragment();
			}
			return mLoaderFragment;
		}
		
		@SuppressWarnings("unused")
		private boolean hasLoaderFragment() {
			return mLoaderFragment != null;
		}
		
		/**
		 * Also used for null, which puts the adapter back into loading mode.
		 */
		private void setGasPrices(Map<String, ArrayList<Gas>> values) {
			mValues = values;
			if (mValues == null) {
				mKeys = null;
			} else {
				mKeys = new String[values.size()];
				values.keySet().toArray(mKeys);
				Arrays.sort(mKeys, new GasComparator());
			}
			mLoaderFragment = null;
			// Makes the pager ask for getCount and the pages again after the data has changed.
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Page for one fuel: a heading, the latest price with its currency in bold, a chart of the
	 * whole history, the latest breakdown values and, on tablets, a list of every entry.
	 */
	public static class GasPriceFragment extends Fragment {

		/**
		 * Each fragment has its own formatter, used for the date label, the chart category names
		 * and the x-axis end labels.
		 */
		private DateFormat mDateFormat;
		
		private static final String ARG_GAS_PRICE = "gas_prices";
		private static final String ARG_GAS_NAME = "name";
		private static final String ARG_CURRENCY = "currency";

		private ArrayList<Gas> mHistory;
		private String mName;
		private String mCurrency;
		private boolean mTablet;
		private GraphicalView mChart;
		
		/**
		 * Fragments are re-created by the framework through a public no-argument constructor, so
		 * the data comes from the arguments and not from the constructor.
		 */
		public GasPriceFragment() {
			super();
			mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// getItem always sets these arguments; a re-created fragment gets them back from the
			// saved state.
			Bundle args = getArguments();
			mHistory = args.getParcelableArrayList(ARG_GAS_PRICE);
			mName = args.getString(ARG_GAS_NAME);
			mCurrency = args.getString(ARG_CURRENCY);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_gas_prices, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Tablet layouts are recognised by the activity having a view with id gas_data, and
			// this decides the date label, the chart anchor and the list.
			mTablet = getActivity().findViewById(R.id.gas_data) != null;
			
			// Sorts in the natural order of Gas; the code below treats the last element as the
			// latest update and the first as the oldest.
			Collections.sort(mHistory);
			
			ImageView link = (ImageView) view.findViewById(R.id.link);
			link.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = GasPriceFragment.this.getLink();
					if (url != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
				}
			});
			
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView priceTextView = (TextView) view.findViewById(R.id.price);
			TextView sellingPriceNoDutyTextView = (TextView) view.findViewById(R.id.selling_price_no_duty);
			TextView exciseDutyTextView = (TextView) view.findViewById(R.id.excise_duty);
			TextView co2TextView = (TextView) view.findViewById(R.id.co2);
			TextView taxTextView = (TextView) view.findViewById(R.id.tax);

			// The history needs at least one entry, because this reads index size - 1.
			final Gas lastUpdate = mHistory.get(mHistory.size() - 1);

			{
				String gasTitle = GAS_NAMES.get(mName);
				Spannable spannable = new SpannableString(gasTitle);
				spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, gasTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(spannable);
			}

			{
				// The country's number pattern formats the price, then " %s" appends the currency.
				Spannable spannable = new SpannableString(String.format(Constants.GAS_COUNTRY_FORMAT[((GasPricesActivity) getActivity()).mCountry] + " %s", lastUpdate.getPrice(), mCurrency));
				// Bolds only the trailing currency; for text "1.359 EUR" (length 9) and currency
				// "EUR", the span covers characters 6 to 9.
				spannable.setSpan(new StyleSpan(Typeface.BOLD), spannable.length() - mCurrency.length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				priceTextView.setText(spannable);
			}
			
			// Runs while mHistory is still in natural order, so the chart goes from the first
			// entry to the last.
			displayChartView(view);

			// Only the phone layout has a separate date label; on tablets the dates appear in the
			// list.
			if (!mTablet) {
				TextView date = (TextView) view.findViewById(R.id.date);
				date.setText(mDateFormat.format(lastUpdate.getUpdated()));
			}
			
			// Float.toString gives the plain float text, without the country pattern used for the
			// main price.
			sellingPriceNoDutyTextView.setText(Float.toString(lastUpdate.getPriceNeto()));
			exciseDutyTextView.setText(Float.toString(lastUpdate.getExciseDuty()));
			co2TextView.setText(Float.toString(lastUpdate.getTaxCo2()));
			taxTextView.setText(Float.toString(lastUpdate.getTax()));
			
			// Must stay last, because displayList reverses mHistory in place and the chart and
			// labels above rely on natural order.
			if(mTablet){
				displayList(view);
			}
		}
		
		private void displayList(View view) {
			// Reversed order puts the entry read as the latest at the top of the list.
			Collections.sort(mHistory, Collections.reverseOrder());
			
			TextView label = (TextView) view.findViewById(R.id.label_gas_price);
			// The label is a format string resource that takes the currency as its argument.
			label.setText(getString(R.string.gas_prices_list_retail, mCurrency));
			
			ListView list = (ListView) view.findViewById(R.id.list);
			list.setAdapter(new GasPricesAdapter(getActivity(), mHistory));
		}
		
		/**
		 * Gives the web page for this fuel and the country preference read at click time, or null
		 * when that country and key have no page, in which case the click does nothing.
		 */
		private String getLink() {
			int country = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "0"));
			String url = null;
			
			if(country==0){
				if (mName.equals("gas100")) {
					url = "http://www.fuel-si.example/na-poti/za-vozilo/goriva-q-max/gibanje-cen-goriv#100";
				} else if (mName.equals("gas95")) {
					url = "http://www.fuel-si.example/na-poti/za-vozilo/goriva-q-max/gibanje-cen-goriv#95";
				} else if (mName.equals("diesel")) {
					url = "http://www.fuel-si.example/na-poti/za-vozilo/goriva-q-max/gibanje-cen-goriv#diesel";
				} else if (mName.equals("lpg")) {
					url = "http://www.fuel-si.example/na-poti/za-vozilo/goriva-q-max/gibanje-cen-goriv#lpg";
				} else if (mName.equals("ko")) {
					url = "http://www.fuel-si.example/za-dom/izdelki/kurilno-olje/gibanje-cene";
				}
			}else if(country==2){
				if (mName.equals("gas100")) {
					url = "http://www.fuel-hr.example/na-putu/goriva-q-max/cijene-goriva#100";
				} else if (mName.equals("gas95")) {
					url = "http://www.fuel-hr.example/na-putu/goriva-q-max/cijene-goriva#95";
				} else if (mName.equals("diesel")) {
					url = "http://www.fuel-hr.example/na-putu/goriva-q-max/cijene-goriva#diesel";
				} else if (mName.equals("lpg")) {
					url = "http://www.fuel-hr.example/na-putu/goriva-q-max/cijene-goriva#lpg";
				} else if (mName.equals("ko")) {
					url = "http://www.fuel-hr.example/za-vas-dom/loz-ulje/kretanje-cijene";
				}
			}else if (country==3){
				// This branch has no gas100 entry, so that fuel's link is null here.
				if (mName.equals("gas95")) {
					url = "http://www.fuel-rs.example/ponuda-na-stanici/na-putu/q-max-goriva/kretanje-cijene#95";
				} else if (mName.equals("diesel")) {
					url = "http://www.fuel-rs.example/ponuda-na-stanici/na-putu/q-max-goriva/kretanje-cijene#diesel";
				} else if (mName.equals("lpg")) {
					url = "http://www.fuel-rs.example/ponuda-na-stanici/na-putu/q-max-goriva/kretanje-cijene#lpg";
				} else if (mName.equals("ko")) {
					url = "http://www.fuel-rs.example/kretanje-cijene-lo%C5%BE-ulja";
				}
			}else if (country==1){
				if (mName.equals("gas100")) {
					url = "http://www.fuel-ba.example/na-putu/goriva-petrol/kretanje-cijene#100";
				} else if (mName.equals("gas95")) {
					url = "http://www.fuel-ba.example/na-putu/goriva-petrol/kretanje-cijene#95";
				} else if (mName.equals("diesel")) {
					url = "http://www.fuel-ba.example/na-putu/goriva-petrol/kretanje-cijene#diesel";
				} else if (mName.equals("lpg")) {
					url = "http://www.fuel-ba.example/na-putu/goriva-petrol/kretanje-cijene#lpg";
				} else if (mName.equals("ko")) {
					url = "http://www.fuel-ba.example/za-vas-dom/loz-ulje/loz-ulje/kretanje-cijene-loz-ulja";
				}
			}
			
			return url;
		}

		private void displayChartView(View view) {
			//------------------------------------------
			// 	Canvas params
			//------------------------------------------
			
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Converts density-independent sizes to pixels; for example, 2 dp at a density of 2.0
			// gives a 4 px line and 150 dp gives a 300 px chart height.
			float chartLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
			int chartSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
			float labelsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, displayMetrics);
			
			//------------------------------------------
			// 	Data set
			//------------------------------------------
			
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			
			// These track the lowest and highest price so the y range can fit the data.
			float min = Float.MAX_VALUE;
			float max = Float.MIN_VALUE;
			
			// Each point is labelled with its formatted date; the untitled series is not shown
			// because the legend is turned off.
			CategorySeries series = new CategorySeries("");
			for (Gas gas : mHistory) {
				series.add(mDateFormat.format(gas.getUpdated()), gas.getPrice());
				min = Math.min(min, gas.getPrice());
				max = Math.max(max, gas.getPrice());
			}
			
			//------------------------------------------
			// 	Canvas setup
			//------------------------------------------
			
			XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();

			// toXYSeries numbers the points from 1, which is why the range and the text labels
			// start at x = 1.
			dataset.addSeries(series.toXYSeries());

			XYSeriesRenderer renderer = new XYSeriesRenderer();
			renderer.setColor(GAS_GRAPH_COLOR.get(mName));
			renderer.setLineWidth(chartLineWidth);
			chartRenderer.addSeriesRenderer(renderer);

			chartRenderer.setPanEnabled(false);
			chartRenderer.setShowLegend(false);
			chartRenderer.setZoomEnabled(false);
			// Zero automatic x labels leaves only the two date labels added below.
			chartRenderer.setXLabels(0);
			chartRenderer.setYLabels(3);
			chartRenderer.setXLabelsAlign(Paint.Align.LEFT);
			chartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
			chartRenderer.setLabelsTextSize(labelsTextSize);
			
			// The x range runs from 1 to n plus 20% of n, rounded down, to leave space on the
			// right, so 10 points end at 12 and 4 points end at 4. The y range is padded by 10% of
			// the spread, so a minimum of 1.20 and a maximum of 1.40 give a range of 1.18 to 1.42;
			// equal prices give a zero spread.
			chartRenderer.setRange(new double[] { 1, mHistory.size() + (int) (mHistory.size() * 0.2), min - ((max - min) * 0.1), max + ((max - min) * 0.1) });
			chartRenderer.setExternalZoomEnabled(false);
			chartRenderer.setShowGridX(true);

			int dataSetSize = mHistory.size();
			// Labels only the two ends of the x axis: the oldest date at x = 1 and the newest at x
			// = n.
			chartRenderer.addXTextLabel(1, mDateFormat.format(mHistory.get(0).getUpdated()));
			chartRenderer.addXTextLabel(dataSetSize, mDateFormat.format(mHistory.get(dataSetSize - 1).getUpdated()));

			//------------------------------------------
			// 	Chart drawing and layout
			//------------------------------------------
			
			mChart = ChartFactory.getLineChartView(getActivity(), dataset, chartRenderer);
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
			RelativeLayout.LayoutParams chartLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, chartSize);
			// On tablets the chart sits below the gas_data block, and on phones below the price.
			chartLayoutParams.addRule(RelativeLayout.BELOW, mTablet ? R.id.gas_data : R.id.price);
			chartLayoutParams.setMargins(margin, 0, margin, 0);
			mChart.setLayoutParams(chartLayoutParams);
			
			((ViewGroup) view.findViewById(R.id.chart)).addView(mChart);
		}
	}
	
	/**
	 * Builds the rows of the tablet history list, one row per Gas entry.
	 */
	private static class GasPricesAdapter extends ArrayAdapter<Gas> {

		private LayoutInflater mInflater;

		private DateFormat mDateFormat;

		private GasPricesAdapter(Context context, List<Gas> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
			mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		}

		/**
		 * Rows only show data, so none of them can be selected or clicked.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused, and all six fields are set below so no stale values from
			// an earlier entry remain.
			if (view == null) {
				view = mInflater.inflate(R.layout.list_item_gas_prices_tablet, parent, false);
			}
			Gas item = getItem(position);

			TextView date = (TextView) view.findViewById(R.id.date);
			TextView priceTextView = (TextView) view.findViewById(R.id.price);
			TextView sellingPriceNoDutyTextView = (TextView) view.findViewById(R.id.selling_price_no_duty);
			TextView exciseDutyTextView = (TextView) view.findViewById(R.id.excise_duty);
			TextView co2TextView = (TextView) view.findViewById(R.id.co2);
			TextView taxTextView = (TextView) view.findViewById(R.id.tax);

			priceTextView.setText(Float.toString(item.getPrice()));
			date.setText(mDateFormat.format(item.getUpdated()));
			sellingPriceNoDutyTextView.setText(Float.toString(item.getPriceNeto()));
			exciseDutyTextView.setText(Float.toString(item.getExciseDuty()));
			co2TextView.setText(Float.toString(item.getTaxCo2()));
			taxTextView.setText(Float.toString(item.getTax()));

			return view;
		}
	}
}
