/*
 * Builds one car's consumption page from the figures ConsumptionCalculator returns: summary texts,
 * one table row per fuel entry, and a chart of the positive per-100 km values. drawData fills the
 * view and runs again after a delete, so it clears the table first. Row listeners store the
 * touched row's id in tempId. A tap opens AddFuelEntryActivity with that id. A long press asks for
 * confirmation, and on Yes deleteEntry removes the local row and, when online and logged in, also
 * asks the remote API to delete the entry.
 */
package pridaza.petrol.consumption;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableConsumptionEntry;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.view.ConsumptionGraph;

import hirondelle.date4j.DateTime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the given car's average consumption, total cost, cost per 100 km, a table of fuel
 * entries and a chart of per-100 km values. Tapping a row opens it for editing; a long press
 * offers to delete it.
 */
public class ConsumptionFragment extends TitleFragment {
	private static final String TAG = "ConsumptionFragment";

	/**
	 * Arguments bundle read in onCreate; it holds the car id and the title.
	 */
	Bundle args;

	private static final String ARG_CAR_ID = "car_id";

	/**
	 * Read from the arguments in onCreate, then set again from the loaded car in drawData.
	 */
	private long mCarId;

	private DatabaseHelper mHelper;

	private ConsumptionGraph mChart;
	/**
	 * Result of the latest calculation, replaced on each drawData call.
	 */
	private CalculatedConsumption cc;

	private TableCar mCar;
	/**
	 * Root view kept from onViewCreated so the delete dialog can redraw the page after a
	 * successful delete.
	 */
	private View tempView;
	/**
	 * Entry id of the last tapped or long-pressed row, cast to int; written by the row listeners
	 * and read by deleteEntry.
	 */
	int tempId;

	/**
	 * The car id and the title go into the fragment arguments; the page shows that car.
	 */
	public static ConsumptionFragment newInstance(long id, String title) {
		ConsumptionFragment f = new ConsumptionFragment();
		Bundle args = new Bundle(1);
		args.putLong(ARG_CAR_ID, id);
		TitleFragment.setTitle(args, title);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = Utils.getHelper(getActivity());
		args = getArguments();
		// Bundle.getLong gives 0 when the key is absent.
		mCarId = args.getLong(ARG_CAR_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_consumption_layout,
				container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tempView = view;
		drawData(view);
	}

	private void drawData(View view) {
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView consumption = (TextView) view.findViewById(R.id.consumption);
		TableLayout listTable = (TableLayout) view.findViewById(R.id.list);
		// Clearing first stops rows from doubling when drawData runs again after a delete.
		listTable.removeAllViews();

		mHelper.getCarBrandDataDao();
		mHelper.getCarModelDataDao();

		TableCar car = FastDb.getCarWithId(getActivity(), mCarId);
		// With no car, nothing is filled in and the layout keeps its initial contents.
		if (car != null) {
			mCarId = car.getId();
			ConsumptionCalculator ccc = new ConsumptionCalculator(getActivity(),
					mCarId);
			cc = ccc.getConsumptions();
			String carName = FastDb.getBrandAndModelFromIds(getActivity(),
					car.getBrand_id(), car.getModel_id()) + " "
					+ car.getModel_info();

			Spannable titleText = new SpannableString(String.format("%s",
					carName));
			titleText.setSpan(new StyleSpan(Typeface.BOLD), 0,
					carName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The average is shown unrounded.
			consumption.setText("" + cc.getAverage());
			TextView moneySpent = (TextView) view
					.findViewById(R.id.total_cost);
			// Rounded to one decimal: 123.456 times 10 is 1234.56, which rounds to 1235, and
			// divided by 10 gives 123.5.
			moneySpent.setText("" + Math.round(cc.getMoney() * 10f) / 10f);
			TextView cost_of_driving = (TextView) view
					.findViewById(R.id.cost_of_driving);
			// Money per km times 100, kept to two decimals: 60 over 500 km is 0.12 per km, times
			// 10000 is 1200, divided by 100 is 12.0. With no km yet it is shown as "/".
			cost_of_driving.setText(cc.getKms() > 0 ? ""
					+ Math.round(cc.getMoney() / cc.getKms() * 10000f) / 100f : "/");
			title.setText(titleText);

			final LayoutInflater inflater = LayoutInflater.from(getActivity());
			if (cc.getValues().size() > 0) {
				ArrayList<Float> values = new ArrayList<Float>();
				for (int i = 0; i < cc.getValues().size(); i++) {
					final ConsumptionValue e = cc
							.getValues().get(i);

					final TableRow row = (TableRow) inflater.inflate(
							R.layout.table_row_consumption, listTable, false);
					// The entry id becomes the row's view id, so both listeners recover it from
					// the clicked view.
					row.setId((int) e.getId());
					TextView date = (TextView) row.findViewById(R.id.date);
					TextView km = (TextView) row.findViewById(R.id.km);
					TextView l = (TextView) row.findViewById(R.id.l);
					TextView per100 = (TextView) row.findViewById(R.id.per100);
					DateTime dateTime = new DateTime(e.getDate());

					date.setText(dateTime.format("DD.MM.YYYY"));
					// A relative distance of 0 or less is shown as "/".
					km.setText(e.getKmRel() > 0 ? e.getKmRel() + " km" : "/");
					l.setText(String.format("%.1f L", e.getLiters()));
					// Rounded to one decimal: 6.47 times 10 is 64.7, which rounds to 65, and
					// divided by 10 gives 6.5 L/100km; zero or negative values show "/".
					if (e.getValue() > 0f) {
						per100.setText(Math.round(e.getValue() * 10f) / 10f
								+ " L/100km");
					} else {
						per100.setText("/");
					}
					// Analytics parameters carrying this row's entry id, shared by both of its
					// listeners.
					final Map<String, String> params = new HashMap<String, String>(
							1);
					params.put("id", Long.toString(row.getId()));

					row.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							tempId = v.getId();
							Intent intent = new Intent(getActivity(),
									AddFuelEntryActivity.class);
							Bundle b = new Bundle();
							// Request code 31 is used for the edit screen.
							b.putLong("consumption_id", tempId);
							intent.putExtras(b);
							startActivityForResult(intent, 31);
							FlurryAgent.logEvent("consumption item selected",
									params);
						}
					});

					row.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {

							// Only the id is stored here; the delete happens in
							// dialogDeleteListener when Yes is pressed.
							tempId = v.getId();

							// dialog to ask to delete
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setMessage(
									getActivity().getString(
											R.string.do_you_want_to_delete))
									.setPositiveButton(
											getActivity().getString(
													R.string.common_yes),
											dialogDeleteListener)
									.setNegativeButton(
											getActivity().getString(
													R.string.common_no),
											dialogDeleteListener).show();

							FlurryAgent.logEvent("Consumption delete item (long press)", params);

							// Returning true consumes the long press, so the click listener does
							// not also fire.
							return true;
						}
					});

					listTable.addView(row);
					// Only positive values are charted, so the chart can have fewer points than
					// the table has rows.
					if (e.getValue() > 0f)
						values.add(Math.max(e.getValue(), 0f));
				}
				// Reversed, so the chart runs in the opposite order to the table rows.
				Collections.reverse(values);
				Float[] v = values.toArray(new Float[values.size()]);

				mChart = (ConsumptionGraph) view
						.findViewById(R.id.chart_view);
				mChart.setValues(v);
			} else {
				// No entries left, so the chart drops the values it showed
				((ConsumptionGraph) view.findViewById(R.id.chart_view)).setValues(new Float[0]);
			}
		}
	}

	// Dialog to delete entry
	DialogInterface.OnClickListener dialogDeleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Both dialog buttons share this listener; only the positive button acts.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Yes button clicked
				if (deleteEntry()) {
					Toast.makeText(
							getActivity(),
							getActivity().getString(R.string.success_delete),
							Toast.LENGTH_LONG).show();
					// The redraw recalculates the totals and rebuilds the table and chart without
					// the deleted row.
					drawData(tempView);
				}
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				// No button clicked
				break;
			}
		}
	};

	// function to delete Fuel Entry
	private boolean deleteEntry() {
		// Returns false only here or on an SQLException; otherwise it returns true, even when no
		// row matched and whatever the remote call later reports.
		if (tempId > 0) {

			long poraba_id = 0;

			try {
				Dao<TableConsumptionEntry, Long> consumptionDao = Utils
						.getHelper(getActivity()).getConsumptionDao();
				List<TableConsumptionEntry> dbConss = consumptionDao
						.queryBuilder().where().eq("_id", tempId).query();
				if (dbConss.size() > 0) {
					// The remote id is read before the local delete; it stays 0 when no row
					// matched.
					poraba_id = dbConss.get(0).getPoraba_id();
					consumptionDao.delete(dbConss.get(0));
				}

			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}

			// if user is logged in the api, delete also on there
			if (Utils.isNetworkAvailable(getActivity())
					&& FastDb.isUserLoggedInToPoraba(getActivity())) {
				TableUser user = FastDb.getUser(getActivity());

				// The remote delete is asynchronous and its outcome is only logged; deleteEntry
				// returns before it finishes.
				PetrolApp
						.get()
						.getApi()
						.porabaDeleteGasEntry(
								TAG,
								user.getPoraba_username(),
								user.getPoraba_password(),
								poraba_id,
								new Request.OnApiResult<ResponseSingle<Integer>>() {
									@Override
									public void onApiResult(
											ResponseSingle<Integer> apiResult) {
										Log.w("petrol",
												"successfully deleted entry");
									}
								}, new Request.OnApiError() {
									@Override
									public void onApiError(
											pridaza.petrol.api.Error error) {
										Log.w("petrol",
												"NOT successfully deleted entry");
									}
								});
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			// The field is cleared so a repeated onDestroy releases the helper only once.
			OpenHelperManager.releaseHelper();
			mHelper = null;
		}
	}
}
