/*
 * Checks the move of the old database and the old login into the new tables on first start. The
 * test creates the old tables through OldDatabaseHelper and writes one car, a category of that
 * car, an expense in that category and a fill-up of the car, all tied by ids. It puts the old
 * username and password into the app's default preferences, starts SplashActivity and waits with
 * settle. Each row is then read back from the new DAOs by its old id, checking that renamed fields
 * carry over and that the login ends up on the TableUser.
 */
package pridaza.petrol.consumption;

import android.content.Context;

import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pridaza.petrol.SplashActivity;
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

import static org.junit.Assert.assertEquals;

public class MigrationTest extends ConsumptionAppTest {

	/** The first start moves the old database (version 7) and the old login into the new tables, ids kept. */
	@Test
	public void firstStartMovesTheOldLogAndLogin() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		OldDatabaseHelper old = OldDatabaseHelper.getHelper(app);
		TableUtils.createTable(old.getConnectionSource(), OldTableCar.class);
		TableUtils.createTable(old.getConnectionSource(), OldTableExpensesCategory.class);
		TableUtils.createTable(old.getConnectionSource(), OldTableExpenses.class);
		TableUtils.createTable(old.getConnectionSource(), OldTableConsumption.class);
		OldTableCar car = new OldTableCar();
		car.setId(7);
		car.setPoraba_id(70);
		car.setBrand_id(12);
		car.setModel_id(302);
		car.setModel_info("1.5 dCi");
		car.setFuel_type(2);
		car.setYear(2009);
		car.setShow_location(1);
		car.setCreated("2013-05-01 10:00:00.000");
		car.setUpdated("2013-05-01 10:00:00.000");
		old.getOldTableCarsDao().create(car);
		OldTableExpensesCategory category = new OldTableExpensesCategory();
		category.setId(21);
		// The category belongs to car 7.
		category.setCar_id(7);
		category.setName("Service");
		old.getOldTableExpensesCategoryDao().create(category);
		OldTableExpenses expense = new OldTableExpenses();
		expense.setId(31);
		// The expense's type holds the category id 21; after the move it becomes the expense's
		// category link.
		expense.setType(21);
		expense.setBuy_date("2013-06-01");
		expense.setPrice(120);
		expense.setCurrency("EUR");
		expense.setExchange_rate(1);
		expense.setKm(80000);
		old.getOldTableExpensesDao().create(expense);
		OldTableConsumption fuel = new OldTableConsumption();
		fuel.setId(41);
		// The fill-up belongs to car 7.
		fuel.setCar_id(7);
		fuel.setDate("2013-06-02");
		fuel.setLiters(45);
		fuel.setKm_type(1);
		fuel.setKm_rel(700);
		fuel.setTank_state(1);
		fuel.setTotal_price(63);
		fuel.setCurrency("EUR");
		fuel.setExchange_rate(1);
		old.getOldTableConsumptionsDao().create(fuel);
		old.close();
		// The old login sits in the app's default preference file under these keys.
		app.getSharedPreferences("pridaza.petrol_preferences", Context.MODE_PRIVATE).edit()
				.putString("pref_poraba_username", "ana").putString("pref_poraba_pass", "pw").commit();

		launch(SplashActivity.class);
		settle();

		// Every row is looked up by its old id (7, 21, 31, 41), so ids must survive the move.
		TableCar newCar = db().getCarDao().queryForId(7L);
		assertEquals(70, newCar.getPoraba_id());
		assertEquals(302, newCar.getModel_id());
		// The old fuel_type ends up in fuel_id.
		assertEquals(2, newCar.getFuel_id());
		assertEquals(1, newCar.getShow_location());
		TableExpensesCategory newCategory = db().getCategoryDao().queryForId(21L);
		assertEquals("Service", newCategory.getTitle());
		// The category's car_id becomes its car link.
		assertEquals(7, newCategory.getCar().getId());
		TableExpenseEntry newExpense = db().getExpenseDao().queryForId(31L);
		assertEquals(120f, newExpense.getPrice(), 0.001f);
		assertEquals(21, newExpense.getCategory().getId());
		TableConsumptionEntry newFuel = db().getConsumptionDao().queryForId(41L);
		// The old date field ends up in buy_date.
		assertEquals("2013-06-02", newFuel.getBuy_date());
		assertEquals(700, newFuel.getKm_rel());
		assertEquals(7, newFuel.getCar().getId());
		// The login moved from the preferences onto the user row.
		TableUser user = FastDb.getUser(app);
		assertEquals("ana", user.getPoraba_username());
		assertEquals("pw", user.getPoraba_password());
	}
}
