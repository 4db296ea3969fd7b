/*
 * Checks the two-way sync between the local database and the consumption server that the tests run
 * against. Rows are made on the server through post, serverCar and serverFuel, and locally through
 * car and fuel. known and heldBy then tie local rows to server ids. A PorabacomSynchronizator run
 * or the dashboard start follows, then settle, and the local tables and the server's dump-user
 * reply are compared. The stored credentials and the "down" and "up" latest-sync stamps kept by
 * FastDb decide what each run downloads and uploads.
 */
package pridaza.petrol.consumption;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import hirondelle.date4j.DateTime;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableConsumptionEntry;
import pridaza.petrol.consumption.db.model.TableExpenseEntry;
import pridaza.petrol.consumption.db.model.TableExpensesCategory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SyncTest extends ConsumptionAppTest {

	/** A row the server already knows: its id there and a sync stamp. */
	private static <T> T known(T row, long porabaId) throws Exception {
		// Any row that is not a TableCar is cast to TableConsumptionEntry, so another row type
		// throws ClassCastException here.
		if (row instanceof TableCar) {
			((TableCar) row).setPoraba_id(porabaId);
			((TableCar) row).setSynced("2014-01-01 10:00:00.000");
			db().getCarDao().update((TableCar) row);
		} else {
			((TableConsumptionEntry) row).setPoraba_id(porabaId);
			((TableConsumptionEntry) row).setSynced("2014-01-01 10:00:00.000");
			db().getConsumptionDao().update((TableConsumptionEntry) row);
		}
		// The same object comes back so calls can nest, as in known(fuel(known(car(...), id),
		// ...), id).
		return row;
	}

	/** The dashboard's start syncs a logged-in log: server rows come, rows gone there go, new rows go up. */
	@Test
	public void dashboardStartMergesTheServersLogAndUploadsTheNewRows() throws Exception {
		// On the server, user ana gets one car with two fuel entries and an expense of 120 in a
		// new Service category.
		long serverCar = serverCar("ana", 5, 101, 1, 0);
		long kept = serverFuel("ana", serverCar, "2014-03-01", 40, 600, 1);
		long fresh = serverFuel("ana", serverCar, "2014-04-01", 30, 450, 1);
		// id reads the new category's server id out of the reply, and the expense below needs it
		// as category_id.
		long service = id(post("/poraba/add-new-other-category", "username", "ana", "password", "pw",
				"car_id", "" + serverCar, "name", "Service", "public", "0"));
		post("/poraba/insert-other", "username", "ana", "password", "pw", "category_id", "" + service,
				"date", "2014-04-02", "price", "120", "km", "10500", "description", "oil");
		// With credentials stored, the dashboard start runs a sync.
		FastDb.storePorabaUsernameAndPassword("ana", "pw", RuntimeEnvironment.getApplication());
		// Locally, the car and the March 1 entry point at their server rows. The March 15 entry
		// points at server id 999, which the server does not list. The May entry has no server id,
		// and a second car points at 777, also unknown there.
		TableCar car = known(car(5, 101, 1, 0), serverCar);
		known(fuel(car, "2014-03-01", 40, 600, 1, 1.4f), kept);
		long goneThere = known(fuel(car, "2014-03-15", 20, 300, 2, 1.4f), 999).getId();
		long local = fuel(car, "2014-05-01", 35, 500, 1, 1.4f).getId();
		known(car(12, 301, 2, 0), 777);

		dashboard();

		List<TableCar> cars = db().getCarDao().queryForAll();
		// Only one car is left, so the car tied to 777 was removed.
		assertEquals(1, cars.size());
		assertNull(db().getConsumptionDao().queryForId(goneThere));
		List<Long> ids = new ArrayList<Long>();
		for (TableConsumptionEntry e : db().getConsumptionDao().queryForAll()) {
			ids.add(e.getPoraba_id());
		}
		// Three entries: kept and fresh from the server, and the May row that went up; the March
		// 15 row is gone.
		assertEquals(3, ids.size());
		assertTrue(ids.toString(), ids.contains(kept) && ids.contains(fresh));
		// The uploaded row keeps its local id and now holds the id the server gave it.
		long uploaded = db().getConsumptionDao().queryForId(local).getPoraba_id();
		assertTrue(uploaded > 0);
		List<TableExpenseEntry> expenses = db().getExpenseDao().queryForAll();
		assertEquals(1, expenses.size());
		// The server expense arrives together with its category, matched by title.
		assertEquals("Service", expenses.get(0).getCategory().getTitle());
		assertEquals(120f, expenses.get(0).getPrice(), 0.001f);

		JsonObject serverSide = post("/poraba/dump-user", "username", "ana", "password", "pw").getAsJsonObject("result")
				.getAsJsonArray("cars").get(0).getAsJsonObject();
		JsonArray gas = serverSide.getAsJsonArray("gas_entries");
		assertEquals(3, gas.size());
		// The id stored locally is the usage_fuel_id the server lists for the uploaded entry.
		assertTrue(gas.toString(), gas.toString().contains("\"usage_fuel_id\":" + uploaded));
		assertEquals(6, serverSide.getAsJsonArray("other_categories").size());
	}

	/** A server row replaces the local one only when it was changed there after the last download. */
	@Test
	public void serverChangeAfterTheLastDownloadOverwritesTheLocalEntry() throws Exception {
		long serverCar = serverCar("ana", 5, 101, 1, 0);
		long entry = serverFuel("ana", serverCar, "2014-03-01", 45, 600, 1);
		FastDb.storePorabaUsernameAndPassword("ana", "pw", RuntimeEnvironment.getApplication());
		TableCar car = known(car(5, 101, 1, 0), serverCar);
		long local = known(fuel(car, "2014-03-01", 40, 600, 1, 1.4f), entry).getId();

		// A download stamp far in the future makes the server's 45 l entry look unchanged since
		// the last download, so the local 40 l stays.
		FastDb.setLatestSync(new DateTime("2099-01-01 00:00:00.000"), RuntimeEnvironment.getApplication(), "down");
		new PorabacomSynchronizator(RuntimeEnvironment.getApplication(), "ana", "pw").startSynchronization();
		settle();
		assertEquals(40f, db().getConsumptionDao().queryForId(local).getLiters(), 0.001f);

		// With the stamp moved back to 2014-01-01, the server row counts as newer, and its 45 l
		// replaces the local value.
		FastDb.setLatestSync(new DateTime("2014-01-01 00:00:00.000"), RuntimeEnvironment.getApplication(), "down");
		new PorabacomSynchronizator(RuntimeEnvironment.getApplication(), "ana", "pw").startSynchronization();
		settle();
		assertEquals(45f, db().getConsumptionDao().queryForId(local).getLiters(), 0.001f);
	}

	/** A car is sent with its own public and show-location flags, and keeps the id the server gives it. */
	@Test
	public void newCarIsSentWithItsOwnFlagsAndKeepsTheServersId() throws Exception {
		// The account is registered directly and no credentials are stored, so only
		// uploadLocalData talks to the server.
		post("/poraba/register", "username", "ana", "password", "pw", "email", "ana@example.com");
		TableCar car = car(5, 101, 1, 0);
		car.setShow_location(1);
		db().getCarDao().update(car);

		new PorabacomSynchronizator(RuntimeEnvironment.getApplication(), "ana", "pw").uploadLocalData();
		settle();

		// Each entry of server.log holds a request path with its parameters, so the flags are
		// checked in the add-new-car request itself.
		assertTrue(server.log().toString(), server.log().stream().anyMatch(l -> l.contains("/poraba/add-new-car")
				&& l.contains("public=0") && l.contains("show_location=1")));
		// The car is read again from the database, because the upload writes the server id to the
		// stored row, not to this object.
		long id = db().getCarDao().queryForId(car.getId()).getPoraba_id();
		assertEquals(post("/poraba/dump-user", "username", "ana", "password", "pw").getAsJsonObject("result")
				.getAsJsonArray("cars").get(0).getAsJsonObject().get("id").getAsLong(), id);
	}

	/** A server category that two local categories hold, or a server car two local cars hold, is left alone and the sync goes on. */
	@Test
	public void rowsHeldTwiceHereDoNotStopTheSync() throws Exception {
		long serverCar = serverCar("ana", 5, 101, 1, 0);
		long tolls = id(post("/poraba/add-new-other-category", "username", "ana", "password", "pw",
				"car_id", "" + serverCar, "name", "Tolls", "public", "0"));
		post("/poraba/insert-other", "username", "ana", "password", "pw", "category_id", "" + tolls,
				"date", "2014-04-02", "price", "15", "km", "10500", "description", "");
		long van = serverCar("ana", 12, 301, 2, 0);
		long service = id(post("/poraba/add-new-other-category", "username", "ana", "password", "pw",
				"car_id", "" + van, "name", "Service", "public", "0"));
		FastDb.storePorabaUsernameAndPassword("ana", "pw", RuntimeEnvironment.getApplication());
		TableCar car = known(car(5, 101, 1, 0), serverCar);
		// Both local categories of the car are tied to the one Tolls category on the server.
		List<TableExpensesCategory> categories = db().getCategoryDao().queryForEq("car_id", car.getId());
		heldBy(categories.get(0), tolls);
		heldBy(categories.get(1), tolls);
		TableCar vanHere = known(car(12, 301, 2, 0), van);
		// A second local car made with the same values also claims the van's server id.
		known(car(12, 301, 2, 0), van);
		// Service is tied to a category of the first van only.
		TableExpensesCategory vanService = heldBy(db().getCategoryDao().queryForEq("car_id", vanHere.getId()).get(0), service);
		long local = fuel(car, "2014-05-01", 35, 500, 1, 1.4f).getId();

		new PorabacomSynchronizator(RuntimeEnvironment.getApplication(), "ana", "pw").startSynchronization();
		settle();
		// The new entry still gets a server id, so neither duplicate stopped the upload.
		assertTrue(db().getConsumptionDao().queryForId(local).getPoraba_id() > 0);
		// The Service category stays with the car that held it and is not moved to the duplicate
		// car.
		assertEquals(vanHere.getId(), db().getCategoryDao().queryForId(vanService.getId()).getCar().getId());
	}

	/**
	 * Ties a local category to a server category id with a fixed sync stamp and saves it, as known
	 * does for cars and entries.
	 */
	private static TableExpensesCategory heldBy(TableExpensesCategory category, long porabaId) throws Exception {
		category.setPoraba_id(porabaId);
		category.setSynced("2014-01-01 10:00:00.000");
		db().getCategoryDao().update(category);
		return category;
	}

	/** An edit that could not be sent (the server out of reach) is sent by the next upload. */
	@Test
	public void editThatFailedToUploadIsSentAgain() throws Exception {
		long serverCar = serverCar("ana", 5, 101, 1, 0);
		long entry = serverFuel("ana", serverCar, "2014-03-01", 40, 600, 1);
		FastDb.storePorabaUsernameAndPassword("ana", "pw", RuntimeEnvironment.getApplication());
		TableConsumptionEntry e = known(fuel(known(car(5, 101, 1, 0), serverCar), "2014-03-01", 40, 600, 1, 1.4f), entry);
		// With the last upload on 2014-02-01 and the edit on 2014-06-01, the edit is newer than
		// the last upload.
		FastDb.setLatestSync(new DateTime("2014-02-01 00:00:00.000"), RuntimeEnvironment.getApplication(), "up");
		e.setLiters(45);
		e.setUpdated("2014-06-01 10:00:00.000");
		db().getConsumptionDao().update(e);

		// The first upload cannot reach the server.
		serverUnreachable();
		new PorabacomSynchronizator(RuntimeEnvironment.getApplication(), "ana", "pw").uploadLocalData();
		settle();
		serverBack();
		// The test fails if the failed attempt left the edit counted as sent, because the second
		// upload would then skip it.
		new PorabacomSynchronizator(RuntimeEnvironment.getApplication(), "ana", "pw").uploadLocalData();
		settle();
		String dump = post("/poraba/dump-user", "username", "ana", "password", "pw").toString();
		assertTrue(dump, dump.contains("\"liters\":45.0"));
	}
}
