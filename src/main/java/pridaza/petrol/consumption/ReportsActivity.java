package pridaza.petrol.consumption;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.api.petrol.consumption.OthersConsumptionResult;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.tutorials.ConsTutorialActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The consumption hub: a pager with the default car's fuel entries, its expenses and the
 * comparison with other users' cars, and a side menu with the poraba account and the car list.
 * The editors go back here with Up, which recreates this activity and so redraws the pages.
 */
public class ReportsActivity extends FragmentActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private static final String TAG = "ReportsActivity";

	private static final int PAGE_CONSUMPTION = 0;
	private static final int PAGE_EXPENSES = 1;
	private static final int PAGE_OTHERS = 2;

	private boolean isFromSlidingMenu = false;

	private ViewPager mPager;
	private ReportsPagerAdapter mAdapter;
	// default car the pages were built for
	private long mPagesCarId;

	private SlidingMenu mSlidingMenu;
	private ListView mCarsList;
	private List<TableCar> mCars;

	private ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consumption_review);

		if (getIntent().getExtras() != null) {
			isFromSlidingMenu = getIntent().getExtras().getBoolean("from_sliding_menu_extra", false);
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.activity_consumption_review);

		mPager = (ViewPager) findViewById(R.id.consumption_viewpager);
		// each page has its own action bar items
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidateOptionsMenu();
			}
		});
		buildPages();

		initSlidingMenu();

		// Show the tutorial the first time the reports are opened
		boolean consTutHasBeenShown = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("consTutHasBeenShown", false);
		if (!consTutHasBeenShown) {
			Intent intent = new Intent(this, ConsTutorialActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
		if (isFromSlidingMenu) {
			FlurryAgent.logEvent("ReportsActivity_Access_From_SlidingMenu");
		} else {
			FlurryAgent.logEvent("ReportsActivity_Access_From_DashBoard");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A car added, or removed by a synchronisation, can change the default car.
		refreshSidebar();
		TableCar car = FastDb.getDefaultCar(this);
		if ((car != null ? car.getId() : 0) != mPagesCarId) {
			buildPages();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled comparison never answers, so its progress dialog is closed here.
		PetrolApp.get().getApi().cancel(TAG);
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		Utils.endAnalyticsTracking(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		switch (mPager.getCurrentItem()) {
		case PAGE_CONSUMPTION:
			getMenuInflater().inflate(R.menu.fragment_consuption_report, menu);
			break;
		case PAGE_EXPENSES:
			getMenuInflater().inflate(R.menu.fragment_expenses_report, menu);
			break;
		case PAGE_OTHERS:
			getMenuInflater().inflate(R.menu.fragment_others_consumption, menu);
			break;
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			FlurryAgent.logEvent("Consumption reports up");
			return true;
		case R.id.action_add_consumption:
			startActivity(new Intent(this, AddFuelEntryActivity.class));
			FlurryAgent.logEvent("Consumption add fuel entry");
			return true;
		case R.id.action_add_expense:
			startActivity(new Intent(this, AddExpenseEntryActivity.class));
			FlurryAgent.logEvent("Consumption add expense");
			return true;
		case R.id.action_check_consumption:
			compareWithOthers();
			FlurryAgent.logEvent("Consumption compare with others");
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open side menu before leaving the activity.
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.toggle();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Public with a single View parameter, the signature android:onClick needs.
	 */
	public void toggle(View view) {
		mSlidingMenu.toggle();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.consumption_sidebar_button_login:
			startActivity(new Intent(this, LoginActivity.class));
			FlurryAgent.logEvent("Consumption sidebar login");
			break;
		case R.id.consumption_sidebar_button_register:
			startActivity(new Intent(this, RegisterActivity.class));
			FlurryAgent.logEvent("Consumption sidebar register");
			break;
		case R.id.button_add_vehicle:
			startActivity(new Intent(this, AddCarActivity.class));
			FlurryAgent.logEvent("Consumption sidebar add car");
			break;
		}
	}

	/**
	 * A tap in the car list makes that car the default one; every page follows the default car.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FastDb.setDefaultCar(this, mCars.get(position).getId());
		buildPages();
		mSlidingMenu.toggle(true);
		FlurryAgent.logEvent("Consumption sidebar car selected");
	}

	/**
	 * Installs a new adapter with fresh pages, so each page reloads the default car's data.
	 */
	private void buildPages() {
		TableCar car = FastDb.getDefaultCar(this);
		mPagesCarId = car != null ? car.getId() : 0;

		int page = mPager.getCurrentItem();
		mAdapter = new ReportsPagerAdapter(getSupportFragmentManager(), new TitleFragment[] {
				ConsumptionFragment.newInstance(mPagesCarId, getString(R.string.fragment_consumption)),
				ExpensesFragment.newInstance(mPagesCarId, getString(R.string.fragment_expenses)),
				OthersExpensesFragment.newInstance(getString(R.string.fragment_others_consumption)) });
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(page);
	}

	private void initSlidingMenu() {
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		mSlidingMenu.setMenu(R.layout.sidebar_consumption);

		mSlidingMenu.findViewById(R.id.consumption_sidebar_button_login).setOnClickListener(this);
		mSlidingMenu.findViewById(R.id.consumption_sidebar_button_register).setOnClickListener(this);
		mSlidingMenu.findViewById(R.id.button_add_vehicle).setOnClickListener(this);

		mCarsList = (ListView) mSlidingMenu.findViewById(R.id.consumption_vehicles_list);
		mCarsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mCarsList.setOnItemClickListener(this);
	}

	/**
	 * Shows who is logged in to poraba (or the login and register buttons) and lists the cars
	 * with the default one checked.
	 */
	private void refreshSidebar() {
		TextView loggedInAs = (TextView) mSlidingMenu.findViewById(R.id.sidebar_loggedinas);
		View accountButtons = mSlidingMenu.findViewById(R.id.poraba_account_buttons);
		if (FastDb.isUserLoggedInToPoraba(this)) {
			loggedInAs.setText(getString(R.string.reports_sidebar_youareloggedinas) + " "
					+ FastDb.getUser(this).getPoraba_username());
			loggedInAs.setVisibility(View.VISIBLE);
			accountButtons.setVisibility(View.GONE);
		} else {
			loggedInAs.setVisibility(View.GONE);
			accountButtons.setVisibility(View.VISIBLE);
		}

		TableCar defaultCar = FastDb.getDefaultCar(this);
		try {
			mCars = Utils.getHelper(this).getCarDao().queryForAll();
		} catch (SQLException e) {
			Log.e(TAG, "Unable to load cars", e);
			mCars = new ArrayList<TableCar>();
		}
		List<String> carNames = new ArrayList<String>();
		for (TableCar car : mCars) {
			carNames.add(FastDb.getBrandAndModelFromIds(this, car.getBrand_id(), car.getModel_id()) + " "
					+ car.getModel_info());
		}
		mCarsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				carNames));
		for (int i = 0; i < mCars.size(); i++) {
			if (defaultCar != null && mCars.get(i).getId() == defaultCar.getId()) {
				mCarsList.setItemChecked(i, true);
			}
		}
	}

	/**
	 * Asks the server for the consumption of other users' cars of the brand, model and fuel chosen
	 * on the others page. The page keeps its models in spinner order; its brands come from
	 * FastDb.getPorabaCarBrands in the same order.
	 */
	private void compareWithOthers() {
		OthersExpensesFragment others = (OthersExpensesFragment) mAdapter.getPrimaryItem();
		View page = others.getView();
		int brandPos = ((Spinner) page.findViewById(R.id.spinner_brand)).getSelectedItemPosition();
		int modelPos = ((Spinner) page.findViewById(R.id.spinner_model)).getSelectedItemPosition();
		int fuelPos = ((Spinner) page.findViewById(R.id.spinner_fuel)).getSelectedItemPosition();
		// Nothing to compare while brands or models are not downloaded.
		if (brandPos < 0 || modelPos < 0) {
			Toast.makeText(this, R.string.error_others_consumption_no_results, Toast.LENGTH_LONG).show();
			return;
		}
		long brandId = FastDb.getPorabaCarBrands(this).get(brandPos).getId();
		long modelId = others.models.get(modelPos).getId();

		loadingDialog = ProgressDialog.show(this, "", getString(R.string.common_loading), true);
		// Fuel ids start at 1, spinner positions at 0. No year, ccm or kW range is set.
		PetrolApp.get().getApi().porabaConsumptionStats(TAG, "" + brandId, "" + modelId, "" + (fuelPos + 1),
				"", "", "", "", "", "", new Request.OnApiResult<ResponseSingle<OthersConsumptionResult>>() {

					@Override
					public void onApiResult(ResponseSingle<OthersConsumptionResult> response) {
						loadingDialog.dismiss();
						OthersConsumptionResult result = response.getResult();
						if (result == null || result.getEntries() == 0) {
							Toast.makeText(ReportsActivity.this, R.string.error_others_consumption_no_results,
									Toast.LENGTH_LONG).show();
						} else {
							showOthersResult(result);
						}
					}
				}, new Request.OnApiError() {

					@Override
					public void onApiError(pridaza.petrol.api.Error error) {
						loadingDialog.dismiss();
						Toast.makeText(ReportsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
	}

	private void showOthersResult(OthersConsumptionResult result) {
		View v = LayoutInflater.from(this).inflate(R.layout.dialog_others_consumption_result, null);
		((TextView) v.findViewById(R.id.others_result_avg)).setText(String.format("%.2f", result.getAverage()));
		((TextView) v.findViewById(R.id.others_result_min)).setText(String.format("%.2f", result.getMin()));
		((TextView) v.findViewById(R.id.others_result_max)).setText(String.format("%.2f", result.getMax()));
		((TextView) v.findViewById(R.id.others_result_7)).setText(getString(R.string.result_is_based) + " "
				+ result.getEntries() + " "
				+ getString(R.string.others_consumption_entries) + ", " + result.getVehicles() + " "
				+ getString(R.string.others_consumption_vehicles));

		new AlertDialog.Builder(this).setTitle(R.string.others_consumption_results_title).setView(v)
				.setPositiveButton(R.string.common_ok, null).show();
	}

	private class ReportsPagerAdapter extends FragmentStatePagerAdapter {

		private TitleFragment[] mPages;
		private Fragment mPrimaryItem;

		private ReportsPagerAdapter(FragmentManager fm, TitleFragment[] pages) {
			super(fm);
			mPages = pages;
		}

		@Override
		public Fragment getItem(int position) {
			return mPages[position];
		}

		@Override
		public int getCount() {
			return mPages.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mPages[position].getTitle();
		}

		/**
		 * The pager calls this with the fragment of the page shown, which after a restore is not
		 * the one in mPages.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			mPrimaryItem = (Fragment) object;
		}

		private Fragment getPrimaryItem() {
			return mPrimaryItem;
		}
	}
}
