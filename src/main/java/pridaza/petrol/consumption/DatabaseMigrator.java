/*
 * Copies cars, expense categories, expenses and fuel entries from the old database into the new
 * tables on a background thread. migrateDatabase reads the old login from a separate preferences
 * file and checks whether the old car table can be queried. It starts a Migrator task either when
 * old cars exist and there is no login, or when both login fields are set, storing them through
 * FastDb first. The task loads every old table into shared list fields. It then walks each old car
 * and creates the new car, its categories with their expenses, and its fuel entries, keeping the
 * old ids so children match their parents by id.
 */
package pridaza.petrol.consumption;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableConsumptionEntry;
import pridaza.petrol.consumption.db.model.TableExpenseEntry;
import pridaza.petrol.consumption.db.model.TableExpensesCategory;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.consumption.db.old.OldDatabaseHelper;
import pridaza.petrol.consumption.db.old.OldTableCar;
import pridaza.petrol.consumption.db.old.OldTableConsumption;
import pridaza.petrol.consumption.db.old.OldTableExpenses;
import pridaza.petrol.consumption.db.old.OldTableExpensesCategory;
import pridaza.petrol.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public class DatabaseMigrator {
	// database migration
	// migrate old database to the new, reworked version

	public static final int MIGRATION_ERROR = 0;
	/**
	 * migrateDatabase returns MIGRATION_NOTHINGTODO on every path, including the paths that start
	 * a migration.
	 */
	public static final int MIGRATION_OK = 1;
	public static final int MIGRATION_DO_SYNC = 2;
	public static final int MIGRATION_NOTHINGTODO = 3;

	/**
	 * Old login values from the constructor; each is an empty string when it was never stored.
	 */
	public String porabaUsername;
	public String porabaPassword;

	private SharedPreferences prefs;

	private Context ctx;

	private DatabaseHelper mHelper;
	private OldDatabaseHelper mOldHelper;

	private Dao<TableCar, Long> carDao;
	private Dao<TableExpensesCategory, Long> categoryDao;
	private Dao<TableConsumptionEntry, Long> consumptionDao;
	private Dao<TableExpenseEntry, Long> expenseDao;
	private Dao<TableUser, Long> userDao;

	/**
	 * Old rows loaded by Migrator on its background thread and read only there.
	 */
	List<OldTableCar> cars = null;
	List<OldTableExpensesCategory> categories = null;
	List<OldTableExpenses> expenses = null;
	List<OldTableConsumption> consumptions = null;

	public DatabaseMigrator(Context context) {
		super();
		this.ctx = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// The login is read from this named preferences file, not from the default preferences
		// held in prefs.
		SharedPreferences oldSettings = ctx.getSharedPreferences(
				"pridaza.petrol_preferences", Context.MODE_PRIVATE);
		porabaUsername = oldSettings.getString("pref_poraba_username", "");
		porabaPassword = oldSettings.getString("pref_poraba_pass", "");
	}

	/**
	 * Fetched lazily; Migrator closes it and sets the field back to null, so a later call fetches
	 * it again.
	 */
	private DatabaseHelper getHelper() {
		if (mHelper == null) {
			mHelper = DatabaseHelper.getHelper(ctx);
		}
		return mHelper;
	}

	private OldDatabaseHelper getOldDbHelper() {
		if (mOldHelper == null) {
			mOldHelper = OldDatabaseHelper.getHelper(ctx);
		}
		return mOldHelper;
	}

	/**
	 * Returns at once. A started migration runs on the AsyncTask thread pool, so the return value
	 * says nothing about its outcome.
	 */
	public int migrateDatabase() {
		boolean hasOldCars = false;
		try {
			Dao<OldTableCar, Long> oldCarDao = getOldDbHelper()
					.getOldTableCarsDao();
			// Any result, even an empty list, sets hasOldCars; only an SQLException leaves it
			// false.
			oldCarDao.queryForAll().size();
			hasOldCars = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		Log.w("petrol", porabaUsername + hasOldCars);

		// With username "" and a queryable old table, data is migrated. With both username and
		// password set, the login is stored and data is migrated whatever the probe found. With a
		// username but an empty password, nothing is started.
		if (porabaUsername.equals("") && hasOldCars) {
			// old data present but no login: migrate all data
			Migrator m = new Migrator();
			m.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else if (!porabaUsername.equals("") && !porabaPassword.equals("")) {
			// store the old login, then migrate all data
			FastDb.storePorabaUsernameAndPassword(porabaUsername,
					porabaPassword, ctx);

			Migrator m = new Migrator();
			m.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		return MIGRATION_NOTHINGTODO;
	}

	private class Migrator extends AsyncTask<Double, Void, String> {

		@Override
		protected String doInBackground(Double... params) {

			try {
				// All old rows are read up front; the loops below rescan these lists once per car
				// and once per category.
				cars = getOldDbHelper().getOldTableCarsDao().queryForAll();
				categories = getOldDbHelper().getOldTableExpensesCategoryDao()
						.queryForAll();
				expenses = getOldDbHelper().getOldTableExpensesDao()
						.queryForAll();
				consumptions = getOldDbHelper().getOldTableConsumptionsDao()
						.queryForAll();

				userDao = getHelper().getUserDao();
				carDao = getHelper().getCarDao();
				consumptionDao = getHelper().getConsumptionDao();
				categoryDao = getHelper().getCategoryDao();
				expenseDao = getHelper().getExpenseDao();
				// for each old car migrate all data (car + settings, expenses
				// category and expenses (+consumption data after this)
				for (OldTableCar oldCar : cars) {
					TableCar newCar = new TableCar();

					newCar.setBrand_id(oldCar.getBrand_id());
					newCar.setModel_id(oldCar.getModel_id());
					newCar.setModel_info(oldCar.getModel_info());
					newCar.setCcm(oldCar.getCcm());
					newCar.setKw(oldCar.getKw());
					newCar.setYear(oldCar.getYear());
					newCar.setFuel_id(oldCar.getFuel_type());

					// The old id is kept so the car_id comparisons below match the old child rows.
					newCar.setId(oldCar.getId());
					newCar.setPoraba_id(oldCar.getPoraba_id());
					newCar.setShow_location(oldCar.getShow_location());
					newCar.setIs_default(oldCar.getIs_default());

					newCar.setCreated(oldCar.getCreated());
					newCar.setUpdated(oldCar.getUpdated());
					newCar.setSynced(oldCar.getSynced());
					newCar.setIs_public(oldCar.getIs_public());

					// Every migrated car is assigned the user FastDb currently returns.
					newCar.setUser(FastDb.getUser(ctx));

					carDao.create(newCar);

					// migrate its expenses category
					for (OldTableExpensesCategory oldEC : categories) {
						// The category belongs to this car when its old car_id equals the copied
						// car id.
						if (oldEC.getCar_id() == newCar.getId()) {
							TableExpensesCategory newExpensesCategory = new TableExpensesCategory();
							newExpensesCategory.setId(oldEC.getId());
							newExpensesCategory.setSynced(oldEC.getSynced());
							newExpensesCategory.setPoraba_id(oldEC
									.getPoraba_id());
							newExpensesCategory.setCreated(oldEC.getCreated());
							newExpensesCategory.setIs_public(oldEC
									.getIs_public());
							newExpensesCategory.setCreated(oldEC.getCreated());
							newExpensesCategory.setTitle(oldEC.getName());
							newExpensesCategory.setUpdated(oldEC.getUpdated());
							newExpensesCategory.setCar(newCar);

							categoryDao.create(newExpensesCategory);

							// now migrate expenses
							for (OldTableExpenses oldEX : expenses) {
								// Old expenses point to their category through getType, which is
								// compared with the copied category id.
								if (oldEX.getType() == newExpensesCategory
										.getId()) {
									TableExpenseEntry newExpenseEntry = new TableExpenseEntry();
									newExpenseEntry.setPoraba_id(oldEX
											.getPoraba_id());
									newExpenseEntry
											.setCreated(oldEX.getCreated());
									newExpenseEntry.setBuy_date(oldEX
											.getBuy_date());
									newExpenseEntry.setCurrency(oldEX
											.getCurrency());
									newExpenseEntry.setExchange_rate(oldEX
											.getExchange_rate());
									newExpenseEntry.setId(oldEX.getId());
									newExpenseEntry.setKm(oldEX.getKm());
									newExpenseEntry.setNotes(oldEX.getNotes());
									newExpenseEntry.setPrice(oldEX.getPrice());
									newExpenseEntry.setSynced(oldEX.getSynced());
									newExpenseEntry
											.setUpdated(oldEX.getUpdated());
									newExpenseEntry.setCategory(newExpensesCategory);

									expenseDao.create(newExpenseEntry);
								}
							}
						}
					}

					// now migrate consumption data
					for (OldTableConsumption oldCON : consumptions) {
						// Fuel entries are matched to the car the same way, by old car_id.
						if (oldCON.getCar_id() == newCar.getId()) {
							TableConsumptionEntry newEntry = new TableConsumptionEntry();

							newEntry.setId(oldCON.getId());
							newEntry.setNotes(oldCON.getNotes());
							newEntry.setSynced(oldCON.getSynced());
							newEntry.setUpdated(oldCON.getUpdated());
							newEntry.setBuy_date(oldCON.getDate());
							newEntry.setCreated(oldCON.getCreated());
							newEntry.setCurrency(oldCON.getCurrency());
							newEntry.setDrive_mode(oldCON.getDrive_mode());
							newEntry.setExchange_rate(oldCON
									.getExchange_rate());
							newEntry.setDrive_type(oldCON.getDrive_type());
							newEntry.setFuel_price(oldCON.getFuel_price());
							newEntry.setGas_station(oldCON.getGas_station());
							newEntry.setKm_abs(oldCON.getKm_abs());
							newEntry.setKm_rel(oldCON.getKm_rel());
							newEntry.setKm_type(oldCON.getKm_type());
							newEntry.setLiters(oldCON.getLiters());
							newEntry.setPoraba_id(oldCON.getPoraba_id());
							newEntry.setFuel_type(oldCON.getFuel_type());
							newEntry.setLocation(oldCON.getLocation());
							newEntry.setTank_state(oldCON.getTank_state());
							newEntry.setTotal_price(oldCON.getTotal_price());

							newEntry.setCar(newCar);

							consumptionDao.create(newEntry);
						}
					}
				}
			} catch (SQLException e) {
				// An SQLException stops the copy at the failing step; the helpers are then closed
				// and set to null.
				e.printStackTrace();
				if (mHelper != null) {
					mHelper.close();
					mHelper = null;
				}
				if (mOldHelper != null) {
					mOldHelper.close();
					mOldHelper = null;
				}
			}
			// The null checks stop a second close when the catch block has already closed the
			// helpers.
			if (mHelper != null) {
				mHelper.close();
				mHelper = null;
			}
			if (mOldHelper != null) {
				mOldHelper.close();
				mOldHelper = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String status) {

		}
	}
}
