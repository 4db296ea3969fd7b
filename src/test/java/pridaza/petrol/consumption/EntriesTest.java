/*
 * Drives the fuel and expense forms end to end: the hub opens a form, the test fills its fields,
 * saves through the action bar and then checks the local table, the replacement server's log or
 * dump, and what the hub shows once the form hands back. Prices in kuna are converted with the
 * served RATES, so a form must have loaded the rates before a save in another currency succeeds.
 * Server rows and local rows are tied through poraba_id, which is how uploads and deletes are
 * checked on both sides. Date pickers across a rotation and an expense edit with no car are
 * covered separately.
 */
package pridaza.petrol.consumption;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import pridaza.petrol.R;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableConsumptionEntry;
import pridaza.petrol.consumption.db.model.TableExpenseEntry;
import pridaza.petrol.consumption.db.model.TableExpensesCategory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EntriesTest extends ConsumptionAppTest {

	/**
	 * Units per euro; the tests use HRK at 7.5, so 75 HRK is 10 euros and 420 HRK is 56 euros.
	 */
	private static final String RATES = "{\"EUR\":1.0,\"HRK\":7.5,\"RSD\":117.0,\"BAM\":1.956}";

	/** A new fuel entry from the hub, with the server's fuel companies and rates, saved and uploaded. */
	@Test
	public void newFuelEntryIsSavedWithTheServersCompanyAndRateAndUploaded() throws Exception {
		// Two companies, the first with two locations; served before the form opens so its
		// spinners fill from this list.
		server.put("gas-stations.json", "[{\"id\":1,\"company\":\"Petrol\",\"locations\":[{\"id\":11,\"title\":\"Ljubljana\"},"
				+ "{\"id\":12,\"title\":\"Celje\"}]},{\"id\":2,\"company\":\"OMV\",\"locations\":[{\"id\":21,\"title\":\"Koper\"}]}]");
		server.put("rates.json", RATES);
		// The server car comes first so the local car can carry its id; the upload is later
		// matched on car_id of this id.
		long serverCar = serverCar("ana", 5, 101, 1, 0);
		// The stored login lets the app upload under the same account the test registered.
		FastDb.storePorabaUsernameAndPassword("ana", "pw", RuntimeEnvironment.getApplication());
		car(5, 101, 1, serverCar);

		ReportsActivity hub = openHub();
		shadowOf(hub).clickMenuItem(R.id.action_add_consumption);
		AddFuelEntryActivity add = follow(hub, AddFuelEntryActivity.class);
		// Waits until the companies and rates have been loaded into the form.
		settle();
		View form = add.getWindow().getDecorView();
		// The server has no price list of the day, so the price is left to the user.
		assertEquals("", text(form, R.id.price));
		Spinner companies = (Spinner) add.findViewById(R.id.gasCompany);
		// Three entries for two companies, OMV third, so one entry stands ahead of the companies
		// and index 1 is Petrol.
		assertEquals(3, companies.getCount());
		assertEquals("OMV", companies.getItemAtPosition(2));
		companies.setSelection(1);
		// Choosing a company refills the locations spinner; the idle lets that run before the
		// locations are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Spinner locations = (Spinner) add.findViewById(R.id.gasCompanyLocation);
		// Celje is listed first, so index 1 picks Ljubljana, stored as location 11 below.
		assertEquals("Celje", locations.getItemAtPosition(0));
		locations.setSelection(1);
		type(form, R.id.quantity, "40");
		((Spinner) add.findViewById(R.id.kilometerType)).setSelection(1);
		type(form, R.id.add_kilometers, "600");
		type(form, R.id.price, "10.5");
		((Spinner) add.findViewById(R.id.currency)).setSelection(1);
		shadowOf(add).clickMenuItem(R.id.action_consumption_login);

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.successfully_saved), toast());
		List<TableConsumptionEntry> saved = db().getConsumptionDao().queryForAll();
		assertEquals(1, saved.size());
		TableConsumptionEntry e = saved.get(0);
		assertEquals(600, e.getKm_rel());
		assertEquals(1, e.getGas_station());
		assertEquals(11, e.getLocation());
		assertEquals("HRK", e.getCurrency());
		assertEquals(7.5f, e.getExchange_rate(), 0.001f);
		// Total kept in the entry's currency: 40 L × 10.5 = 420 HRK.
		assertEquals(420f, e.getTotal_price(), 0.01f);
		settle();
		// The upload is found in the server log by its path, the server car id, the litres and the
		// distance.
		assertTrue(server.log().toString(), server.log().stream().anyMatch(l -> l.contains("/poraba/insert-gas")
				&& l.contains("car_id=" + serverCar) && l.contains("liters=40.0") && l.contains("kmdiff=600")));
		// poraba_id is set only after the server answered, so a positive value shows the upload
		// was linked back to the row.
		assertTrue(db().getConsumptionDao().queryForId(e.getId()).getPoraba_id() > 0);
		ReportsActivity back = follow(add, ReportsActivity.class);
		assertEquals("600 km", text(back.getWindow().getDecorView(), R.id.km));
	}

	/** An entry opens from its row of the fuel page with its values; the change is saved in its currency. */
	@Test
	public void fuelEntryOpensFromItsRowAndSavesTheChange() throws Exception {
		server.put("rates.json", RATES);
		TableCar car = car(5, 101, 1, 0);
		TableConsumptionEntry entry = fuel(car, "2014-03-01", 40, 600, 1, 10.5f);
		entry.setCurrency("HRK");
		entry.setExchange_rate(7.5f);
		db().getConsumptionDao().update(entry);
		ReportsActivity hub = openHub();
		// The hub shows the cost in euros: 40 × 10.5 = 420 HRK, divided by 7.5 gives 56.0.
		assertEquals("56.0", text(hub.getWindow().getDecorView(), R.id.total_cost));
		((TableLayout) hub.findViewById(R.id.list)).getChildAt(0).performClick();
		AddFuelEntryActivity edit = follow(hub, AddFuelEntryActivity.class);
		settle();
		View form = edit.getWindow().getDecorView();
		assertEquals("40.0", text(form, R.id.quantity));
		assertEquals("600", text(form, R.id.add_kilometers));
		assertEquals("10.5", text(form, R.id.price));
		// The stored date 2014-03-01 is shown as day.month.year.
		assertEquals("01.03.2014", text(form, R.id.add_consumption_date));
		type(form, R.id.quantity, "42");
		shadowOf(edit).clickMenuItem(R.id.action_consumption_login);

		// Still one row: saving an opened entry updates it rather than inserting a new one.
		assertEquals(1, db().getConsumptionDao().countOf());
		TableConsumptionEntry saved = db().getConsumptionDao().queryForId(entry.getId());
		assertEquals(42f, saved.getLiters(), 0.001f);
		// 42 L × 10.5 = 441 HRK, in the entry's currency.
		assertEquals(441f, saved.getTotal_price(), 0.01f);
		ReportsActivity back = follow(edit, ReportsActivity.class);
		assertEquals("42.0 L", text(back.getWindow().getDecorView(), R.id.l));
		// 441 HRK divided by 7.5 gives 58.8 euros on the hub.
		assertEquals("58.8", text(back.getWindow().getDecorView(), R.id.total_cost));
	}

	/** A new expense from the expenses page, in kuna, stored in euros and uploaded under its category. */
	@Test
	public void newExpenseIsStoredInEurosAndUploadedWithItsCategory() throws Exception {
		server.put("rates.json", RATES);
		long serverCar = serverCar("ana", 5, 101, 1, 0);
		FastDb.storePorabaUsernameAndPassword("ana", "pw", RuntimeEnvironment.getApplication());
		car(5, 101, 1, serverCar);
		ReportsActivity hub = openHub();
		((ViewPager) hub.findViewById(R.id.consumption_viewpager)).setCurrentItem(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(menu(hub).findItem(R.id.action_add_expense));
		shadowOf(hub).clickMenuItem(R.id.action_add_expense);
		AddExpenseEntryActivity add = follow(hub, AddExpenseEntryActivity.class);
		settle();
		View form = add.getWindow().getDecorView();
		Spinner category = (Spinner) add.findViewById(R.id.add_expense_category);
		// The five categories car() created for this car.
		assertEquals(5, category.getCount());
		category.setSelection(1);
		type(form, R.id.priceExpense, "75");
		((Spinner) add.findViewById(R.id.currency)).setSelection(1);
		type(form, R.id.kilometers, "120500");
		shadowOf(add).clickMenuItem(R.id.action_consumption_login);

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.successfully_saved), toast());
		TableExpenseEntry saved = db().getExpenseDao().queryForAll().get(0);
		// 75 HRK divided by 7.5 is stored as 10 euros.
		assertEquals(10f, saved.getPrice(), 0.001f);
		assertEquals("Tolls", saved.getCategory().getTitle());
		settle();
		// dump-user answers everything the account holds; the first car's other_categories lists
		// each category with its entries.
		JsonArray categories = post("/poraba/dump-user", "username", "ana", "password", "pw").getAsJsonObject("result")
				.getAsJsonArray("cars").get(0).getAsJsonObject().getAsJsonArray("other_categories");
		// All five categories were uploaded, and only Tolls carries the new expense.
		assertEquals(5, categories.size());
		for (JsonElement c : categories) {
			JsonArray entries = c.getAsJsonObject().getAsJsonArray("entries");
			boolean tolls = c.getAsJsonObject().get("val").getAsString().equals("Tolls");
			assertEquals(c.toString(), tolls ? 1 : 0, entries.size());
		}
		ReportsActivity back = follow(add, ReportsActivity.class);
		((ViewPager) back.findViewById(R.id.consumption_viewpager)).setCurrentItem(1);
		View item = expenses(back).getAdapter().getView(0, null, null);
		assertEquals("Tolls", text(item, R.id.category));
		// The list shows the amount in the currency typed, 75 HRK, not the stored euros.
		assertEquals("75.00 HRK", text(item, R.id.price));
	}

	/** A long press deletes a fuel entry and an expense, here and on the server. */
	@Test
	public void longPressDeletesAnEntryHereAndOnTheServer() throws Exception {
		// The server rows are made first so the local rows can point at them.
		long serverCar = serverCar("ana", 5, 101, 1, 0);
		long serverFuel = serverFuel("ana", serverCar, "2014-03-01", 40, 600, 1);
		long serverCategory = id(post("/poraba/add-new-other-category", "username", "ana", "password", "pw",
				"car_id", "" + serverCar, "name", "Tolls", "public", "0"));
		long serverExpense = id(post("/poraba/insert-other", "username", "ana", "password", "pw",
				"category_id", "" + serverCategory, "date", "2014-03-02", "price", "15", "km", "1000", "description", ""));
		FastDb.storePorabaUsernameAndPassword("ana", "pw", RuntimeEnvironment.getApplication());
		TableCar car = car(5, 101, 1, serverCar);
		TableConsumptionEntry entry = fuel(car, "2014-03-01", 40, 600, 1, 1.5f);
		// With poraba_id set, a local delete also has a server row to delete.
		entry.setPoraba_id(serverFuel);
		db().getConsumptionDao().update(entry);
		TableExpenseEntry expense = expense(car, "Tolls", "2014-03-02", 15, 1000);
		expense.setPoraba_id(serverExpense);
		db().getExpenseDao().update(expense);

		ReportsActivity hub = openHub();
		TableLayout table = (TableLayout) hub.findViewById(R.id.list);
		table.getChildAt(0).performLongClick();
		// The long press asks first; yes confirms it.
		yes();
		assertEquals("Deleted.", toast());
		// The row leaves the table at once, before any server answer.
		assertEquals(0, table.getChildCount());
		assertEquals(0, db().getConsumptionDao().countOf());

		((ViewPager) hub.findViewById(R.id.consumption_viewpager)).setCurrentItem(1);
		ListView list = expenses(hub);
		// The listener is called directly with position 0 and the expense's id, so no row view has
		// to exist.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, expense.getId());
		yes();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, db().getExpenseDao().countOf());

		// The server deletes run in the background; settle lets them finish before the dump is
		// read.
		settle();
		String dump = post("/poraba/dump-user", "username", "ana", "password", "pw").toString();
		// Both the fuel list and the category entries are empty on the server.
		assertTrue(dump, dump.contains("\"gas_entries\":[]") && dump.contains("\"entries\":[]"));
	}

	/** The date picker of each form is still there after a rotation, and its date goes into the new form. */
	@Test
	public void datePickersSurviveARotation() throws Exception {
		car(5, 101, 1, 0);
		dashboard();
		// The car form's oil-change date, the expense date and the fuel date are each checked on
		// their own activity.
		pickDateAfterRotation(AddCarActivity.class, R.id.vehicle_oil_change_last);
		pickDateAfterRotation(AddExpenseEntryActivity.class, R.id.date);
		pickDateAfterRotation(AddFuelEntryActivity.class, R.id.add_consumption_date);
	}

	private static void pickDateAfterRotation(Class<? extends Activity> form, int field) {
		// Built without extras, so each form opens for a new entry.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(form).setup();
		controller.get().findViewById(field).performClick();
		// Recreating while the picker is open: the picker is a DialogFragment, found again in the
		// new activity by its tag.
		controller.recreate();
		DialogFragment picker = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("datePicker");
		DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
		// DatePickerDialog counts months from 0, so 2 is March and the field should read 5.3.2014.
		dialog.updateDate(2014, 2, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Reads the field of the recreated activity, so the chosen date must reach the new form.
		assertEquals("5.3.2014", text(controller.get().getWindow().getDecorView(), field));
	}

	/** While the server can't be reached a price in kuna is not saved, not even as euros; once it answers it is. */
	@Test
	public void priceInAnotherCurrencyWaitsForTheRates() throws Exception {
		// A category with no car; since the form's index 1 still turns out Tolls, it does not take
		// a place among the car's choices.
		TableExpensesCategory noCar = new TableExpensesCategory();
		noCar.setTitle("Parking");
		db().getCategoryDao().create(noCar);
		car(5, 101, 1, 0);
		server.put("rates.json", RATES);
		// Both forms open while the server can't be reached, so neither gets the rates.
		serverUnreachable();
		AddFuelEntryActivity fuel = launch(AddFuelEntryActivity.class);
		AddExpenseEntryActivity expense = launch(AddExpenseEntryActivity.class);
		settle();
		View form = fuel.getWindow().getDecorView();
		type(form, R.id.quantity, "40");
		type(form, R.id.add_kilometers, "10600");
		type(form, R.id.price, "10.5");
		((Spinner) fuel.findViewById(R.id.currency)).setSelection(1);
		shadowOf(fuel).clickMenuItem(R.id.action_consumption_login);
		assertEquals("Could not save.", toast());
		// Without a rate the kuna price is not stored at all, not even as euros.
		assertEquals(0, db().getConsumptionDao().countOf());

		// The server is back, but the expense form has not loaded rates yet.
		serverBack();
		form = expense.getWindow().getDecorView();
		((Spinner) expense.findViewById(R.id.add_expense_category)).setSelection(1);
		type(form, R.id.priceExpense, "75");
		((Spinner) expense.findViewById(R.id.currency)).setSelection(1);
		type(form, R.id.kilometers, "120500");
		shadowOf(expense).clickMenuItem(R.id.action_consumption_login);
		// The first save after the server returns still fails.
		assertEquals("Could not save.", toast());
		assertEquals(0, db().getExpenseDao().countOf());
		// settle lets the requests in flight finish; the second press then stores 75 HRK as 10
		// euros.
		settle();
		shadowOf(expense).clickMenuItem(R.id.action_consumption_login);
		TableExpenseEntry saved = db().getExpenseDao().queryForAll().get(0);
		assertEquals(10f, saved.getPrice(), 0.001f);
		assertEquals("Tolls", saved.getCategory().getTitle());
	}

	/** An expense opened for editing when there is no car closes its screen. */
	@Test
	public void expenseEditWithoutACarClosesTheScreen() throws Exception {
		TableCar car = car(5, 101, 1, 0);
		TableExpenseEntry e = expense(car, "Tolls", "2014-03-02", 15, 1000);
		db().getCarDao().delete(car);
		chosen(0, 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddExpenseEntryActivity.class).putExtra("expense_id", e.getId());
		// setup runs onCreate, where the activity finishes itself when the car is gone.
		assertTrue(Robolectric.buildActivity(AddExpenseEntryActivity.class, intent).setup().get().isFinishing());
	}

	/**
	 * Presses the positive button of the latest dialog and runs the work it posts to the main
	 * thread.
	 */
	private static void yes() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
