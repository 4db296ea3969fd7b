/*
 * Gives the consumption tests shared fixtures: ways to reach the hub through the dashboard, form
 * posts sent straight to the replacement server, and builders for local cars, fuel entries and
 * expenses. A test usually seeds server rows with serverCar and serverFuel, seeds the local log
 * with car, fuel and expense, opens the hub with openHub, then waits with settle for background
 * requests and their answers to finish. The hub's controller is kept in a field so backToHub can
 * drive it again. serverBack restores the server address after every test, which undoes
 * serverUnreachable.
 */
package pridaza.petrol.consumption;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableConsumptionEntry;
import pridaza.petrol.consumption.db.model.TableExpenseEntry;
import pridaza.petrol.consumption.db.model.TableExpensesCategory;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.db.DatabaseHelper;
import pridaza.petrol.essentials.Utils;

import static org.robolectric.Shadows.shadowOf;

/** Ways into the consumption part for its tests: the hub, the server's own calls, rows of the local log. */
@Config(shadows = ShadowUpActivity.class)
abstract class ConsumptionAppTest extends AppTest {

	/** The brands and models the server lists (/poraba/cars): Audi 5 (A3 101, A4 102), Renault 12 (Clio 301, Megane 302). */
	static final String CARS = "{\"result\":[{\"id\":5,\"brand\":\"Audi\",\"types\":{\"101\":\"A3\",\"102\":\"A4\"}},"
			+ "{\"id\":12,\"brand\":\"Renault\",\"types\":{\"301\":\"Clio\",\"302\":\"Megane\"}}]}";

	/**
	 * Set by hubFromDashboard (and so by openHub); backToHub dereferences it, so it must come
	 * after one of those calls in the same test.
	 */
	private ActivityController<ReportsActivity> hub;

	/** Opens the hub as a user does after the first start, its tutorial already seen. */
	ReportsActivity openHub() {
		// commit writes synchronously, so the flag is stored before the hub is built; when the
		// flag is unset the hub starts the tutorial screen first.
		prefs().edit().putBoolean("consTutHasBeenShown", true).commit();
		return hubFromDashboard();
	}

	/** The dashboard as after the first start (it downloads the brands and models of CARS and syncs), with a saved layout when given. */
	DashActivity dashboard(Class<?>... layout) {
		chosen(0, 0);
		prefs().edit().putBoolean("dashTutHasBeenShown", true).commit();
		// Served before dash builds the activity, because the first start downloads this list as
		// soon as the dashboard opens.
		server.put("cars.json", CARS);
		DashActivity dash = dash(layout);
		// Lets the brand download and the sync finish, so callers see the local log as it is after
		// syncing.
		settle();
		return dash;
	}

	/** The dashboard's side menu, then its Consumption item. */
	ReportsActivity hubFromDashboard() {
		DashActivity dash = dashboard();
		clickModuleInMenu(dash, R.string.module_consumption);
		// The hub is built from the intent the dashboard actually started, so whatever the
		// dashboard put into it reaches the hub as it would in the app; setup takes it through
		// create, start and resume.
		hub = Robolectric.buildActivity(ReportsActivity.class, startedIntent(dash, ReportsActivity.class)).setup();
		return hub.get();
	}

	/** The app's own server can't be reached (until serverBack, or the test's end). */
	static void serverUnreachable() {
		// Nothing listens on port 1 of the loopback address, so the app's requests that read this
		// property fail instead of reaching the replacement server.
		System.setProperty("petrol.api.url", "http://127.0.0.1:1");
	}

	@After
	public void serverBack() {
		// Runs after every test; a test may also call it mid-way so the app can reach the server
		// again.
		System.setProperty("petrol.api.url", server.url());
	}

	/** The hub comes back to the front, as after a screen it started finishes. */
	void backToHub() {
		// The path an activity takes when a screen above it finishes, so the hub's restart and
		// resume code runs again with the current local log.
		hub.pause().stop().restart().start().resume();
	}

	static DatabaseHelper db() {
		return Utils.getHelper(RuntimeEnvironment.getApplication());
	}

	/** Waits until no background request is left and their answers (and the requests those start) are handled. */
	void settle() {
		// Background requests run on AsyncTask's shared pool, so its active count and its queue
		// show whether any is still in flight.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// quiet[0] counts idle polls in a row; quiet[1] is the server log size seen at the
		// previous poll, starting at -1 so the first poll never counts as idle.
		int[] quiet = {0, -1};
		waitFor(() -> {
			// A poll is idle only when no task runs or waits and the server logged nothing new
			// since the previous poll, so a request that reached the server just now still resets
			// the count.
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && server.log().size() == quiet[1];
			quiet[1] = server.log().size();
			quiet[0] = idle ? quiet[0] + 1 : 0;
			// Five idle polls in a row are needed, so an answer that starts another request inside
			// that window restarts the count: idle, idle, new log entry, then five more idle
			// polls.
			return quiet[0] >= 5;
		});
		// Delivers the work the finished tasks posted to the main thread, which the wait alone
		// does not run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The expenses page's list (the fuel page's table has the same id). */
	static ListView expenses(Activity hub) {
		// Runs pending main-thread work first, so the pager has created its pages as children.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup pager = (ViewGroup) hub.findViewById(R.id.consumption_viewpager);
		// Takes the first page whose R.id.list is a ListView; the fuel page's view with that id is
		// a TableLayout, so the instanceof check skips it.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View list = pager.getChildAt(i).findViewById(R.id.list);
			if (list instanceof ListView) {
				return (ListView) list;
			}
		}
		// Reached when no page has made a ListView, for example before the expenses page exists.
		throw new AssertionError("no expenses page");
	}

	/** The action bar items the activity offers now. */
	static Menu menu(Activity activity) {
		// A fresh menu each call, filled by the activity's own onCreateOptionsMenu, so the items
		// match the page shown now.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * The view must be a TextView or a subclass such as EditText, otherwise the cast throws
	 * ClassCastException.
	 */
	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/** Posts a form to the replacement server as the app's API calls do and returns its answer. */
	JsonObject post(String path, String... namesAndValues) throws Exception {
		// Names and values must come in pairs; an odd count throws ArrayIndexOutOfBoundsException
		// at namesAndValues[i + 1]. Only values are URL-encoded, so ("username", "ana",
		// "password", "pw") gives username=ana&password=pw.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		// Uses server.url() directly rather than the petrol.api.url property, so these posts still
		// work while serverUnreachable is in effect.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The \A delimiter makes the whole body one token; an empty body makes next() throw, and
		// an error status makes getInputStream throw an IOException.
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JsonParser().parse(s.next()).getAsJsonObject();
		}
	}

	/** Id the server answered for a stored row. */
	static long id(JsonObject answer) {
		// The answer must hold result.id; a missing id makes get return null and getAsLong throw a
		// NullPointerException.
		return answer.getAsJsonObject("result").get("id").getAsLong();
	}

	/** A server account with one car; answers the car's server id. */
	long serverCar(String user, long brand, long model, long fuel, int isPublic) throws Exception {
		// The register answer is not checked. The car's engine values match the ones car() stores
		// locally, so a local car with the same brand, model and fuel describes the same vehicle.
		post("/poraba/register", "username", user, "password", "pw", "email", user + "@example.com");
		return id(post("/poraba/add-new-car", "username", user, "password", "pw", "brand_id", "" + brand,
				"type_id", "" + model, "model", "1.6", "fuel", "" + fuel, "year", "2010", "ccm", "1600",
				"power", "80", "public", "" + isPublic, "show_location", "0"));
	}

	/**
	 * The price sent is liters times 1.4, so 40 L gives 56.0; answers the server's id of the
	 * entry.
	 */
	long serverFuel(String user, long car, String date, float liters, long kmdiff, int type) throws Exception {
		return id(post("/poraba/insert-gas", "username", user, "password", "pw", "car_id", "" + car,
				"date", date, "fuelType", "1", "liters", "" + liters, "price", "" + liters * 1.4f,
				"kmdiff", "" + kmdiff, "type", "" + type, "fuel_company_id", "0",
				"fuel_company_location_id", "0", "description", ""));
	}

	/** A car of the local log, of user 1, with the five expense categories a new car gets. */
	static TableCar car(long brand, long model, long fuel, long porabaId) throws Exception {
		TableCar car = new TableCar();
		car.setBrand_id(brand);
		car.setModel_id(model);
		car.setModel_info("1.6");
		car.setFuel_id(fuel);
		car.setYear(2010);
		car.setCcm(1600);
		car.setKw(80);
		car.setPoraba_id(porabaId);
		// The car belongs to the user FastDb returns, so it shows in that user's car list.
		car.setUser(FastDb.getUser(RuntimeEnvironment.getApplication()));
		car.setCreated("2014-01-01 10:00:00.000");
		car.setUpdated("2014-01-01 10:00:00.000");
		// The car is created first so it has the id its categories refer to.
		db().getCarDao().create(car);
		// Order matters: EntriesTest picks index 1 of the expense form and expects Tolls.
		for (String title : new String[] {"Service", "Tolls", "Tyres", "Car wash", "Other"}) {
			TableExpensesCategory category = new TableExpensesCategory();
			category.setTitle(title);
			category.setCar(car);
			category.setCreated(car.getCreated());
			category.setUpdated(car.getUpdated());
			db().getCategoryDao().create(category);
		}
		return car;
	}

	/** A fuel entry in euros; km is the distance since the previous fill-up (km type 1). */
	static TableConsumptionEntry fuel(TableCar car, String date, float liters, long km, long tankState, float price)
			throws Exception {
		TableConsumptionEntry e = new TableConsumptionEntry();
		e.setCar(car);
		e.setBuy_date(date);
		e.setLiters(liters);
		e.setKm_type(1);
		e.setKm_rel(km);
		// Only km_rel carries the distance; km_abs is set to -1.
		e.setKm_abs(-1);
		e.setTank_state(tankState);
		e.setFuel_type(1);
		e.setFuel_price(price);
		// Total in the entry's currency: 40 L at 1.5 gives 60.0.
		e.setTotal_price(liters * price);
		e.setCurrency("EUR");
		e.setExchange_rate(1);
		e.setCreated("2014-01-01 10:00:00.000");
		e.setUpdated("2014-01-01 10:00:00.000");
		db().getConsumptionDao().create(e);
		return e;
	}

	static TableExpenseEntry expense(TableCar car, String category, String date, float euros, long km) throws Exception {
		TableExpenseEntry e = new TableExpenseEntry();
		// Looks the category up by car id and title among those car() made; queryForFirst returns
		// null when that car has no such title, and the expense is then stored without a category.
		e.setCategory(db().getCategoryDao().queryBuilder().where().eq("car_id", car.getId()).and()
				.eq("title", category).queryForFirst());
		e.setBuy_date(date);
		e.setPrice(euros);
		e.setKm(km);
		e.setCurrency("EUR");
		e.setExchange_rate(1);
		e.setNotes("");
		e.setCreated("2014-01-01 10:00:00.000");
		e.setUpdated("2014-01-01 10:00:00.000");
		db().getExpenseDao().create(e);
		return e;
	}
}
