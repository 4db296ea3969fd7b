/*
 * Robolectric tests of the consumption account flows against the replacement server: adding a car,
 * logging in, a wrong password and registering, including a taken username and a taken e-mail
 * address. Each test drives the screens as a user does, clicking buttons and menu items and typing
 * into fields, then checks toasts, visibility, the local database and the server.
 */
package pridaza.petrol.consumption;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import pridaza.petrol.R;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends ConsumptionAppTest {

	/** A car added from the side menu, with brand and model from the downloaded tables and its five categories. */
	@Test
	public void carAddedFromTheSideMenuBecomesTheHubsCar() throws Exception {
		ReportsActivity hub = openHub();
		hub.findViewById(R.id.button_add_vehicle).performClick();
		AddCarActivity add = follow(hub, AddCarActivity.class);
		View form = add.getWindow().getDecorView();
		Spinner brands = (Spinner) add.findViewById(R.id.add_vehicle_brand);
		// Renault sits at position 1 of the brand spinner, and the saved car gets brand id 12.
		assertEquals("Renault", brands.getItemAtPosition(1));
		brands.setSelection(1);
		// The model spinner is read only after the main looper has run the work queued by the
		// brand selection.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Spinner models = (Spinner) add.findViewById(R.id.add_vehicle_model);
		assertEquals("Clio", models.getItemAtPosition(0));
		// Position 1 is the Megane, as the name asserted at the end shows.
		models.setSelection(1);
		((Spinner) add.findViewById(R.id.add_vehicle_gas)).setSelection(1);
		type(form, R.id.add_vehicle_desc, "1.5 dCi");
		type(form, R.id.vehicle_year, "2012");
		type(form, R.id.vehicle_ccm, "1461");
		type(form, R.id.vehicle_kw, "81");
		// Saving is a menu item click, after which the activity shows a toast and finishes.
		shadowOf(add).clickMenuItem(R.id.action_consumption_login);

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.successfully_saved), toast());
		assertTrue(add.isFinishing());
		// The ids follow the spinner positions chosen above: brand 12, model 302 and fuel 2; five
		// category rows are stored for the new car.
		TableCar car = db().getCarDao().queryForAll().get(0);
		assertEquals(12, car.getBrand_id());
		assertEquals(302, car.getModel_id());
		assertEquals(2, car.getFuel_id());
		assertEquals(5, db().getCategoryDao().queryForEq("car_id", car.getId()).size());
		// After returning, the hub lists and titles the car as brand, model and description.
		backToHub();
		assertEquals("Renault Megane 1.5 dCi", ((ListView) hub.findViewById(R.id.consumption_vehicles_list)).getItemAtPosition(0));
		assertEquals("Renault Megane 1.5 dCi", text(hub.getWindow().getDecorView(), R.id.title));
	}

	/** Logging in from the side menu stores the login and downloads the account's cars. */
	@Test
	public void loginFromTheSideMenuStoresTheLoginAndDownloadsTheCars() throws Exception {
		// The server holds one car of ana with one fill-up; its server id is compared with the
		// poraba id of the downloaded car.
		long serverCar = serverCar("ana", 5, 102, 1, 0);
		serverFuel("ana", serverCar, "2014-03-01", 40, 600, 1);
		ReportsActivity hub = openHub();
		hub.findViewById(R.id.consumption_sidebar_button_login).performClick();
		LoginActivity login = follow(hub, LoginActivity.class);
		View form = login.getWindow().getDecorView();
		type(form, R.id.login_username, "ana");
		type(form, R.id.login_password, "pw");
		shadowOf(login).clickMenuItem(R.id.action_consumption_login);
		settle();

		TableUser user = FastDb.getUser(RuntimeEnvironment.getApplication());
		assertEquals("ana", user.getPoraba_username());
		// After a successful login the form is hidden, and the logged-in text shows the username.
		assertEquals(View.GONE, login.findViewById(R.id.login_form).getVisibility());
		assertEquals("You are logged in as ana", text(form, R.id.already_loggedin_text));
		List<TableCar> cars = db().getCarDao().queryForAll();
		assertEquals(1, cars.size());
		assertEquals(serverCar, cars.get(0).getPoraba_id());
		assertEquals(1, db().getConsumptionDao().countOf());

		// Back from the login screen starts ReportsActivity again, which follow asserts; its side
		// menu then shows the login and hides the account buttons.
		login.onBackPressed();
		ReportsActivity back = follow(login, ReportsActivity.class);
		assertEquals("You are logged in as ana", text(back.getWindow().getDecorView(), R.id.sidebar_loggedinas));
		assertEquals(View.GONE, back.findViewById(R.id.poraba_account_buttons).getVisibility());
		// The downloaded car becomes the hub's car, named from brand 5 and model 102.
		assertEquals("Audi A4 1.6", text(back.getWindow().getDecorView(), R.id.title));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// The account exists, so only the password is wrong.
		serverCar("ana", 5, 102, 1, 0);
		chosen(0, 0);
		LoginActivity login = launch(LoginActivity.class);
		type(login.getWindow().getDecorView(), R.id.login_username, "ana");
		type(login.getWindow().getDecorView(), R.id.login_password, "wrong");
		shadowOf(login).clickMenuItem(R.id.action_consumption_login);
		settle();

		assertEquals("Wrong username or password.", toast());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
		// The stored user keeps an empty username, so nothing of the failed login is saved.
		assertEquals("", FastDb.getUser(RuntimeEnvironment.getApplication()).getPoraba_username());
	}

	/** Registering from the side menu makes the account on the server and logs in to it. */
	@Test
	public void registrationFromTheSideMenuMakesTheAccount() throws Exception {
		ReportsActivity hub = openHub();
		hub.findViewById(R.id.consumption_sidebar_button_register).performClick();
		RegisterActivity register = follow(hub, RegisterActivity.class);
		fill(register, "bob", "secret", "bob@example.com");
		settle();

		assertEquals(View.GONE, register.findViewById(R.id.register_form).getVisibility());
		assertEquals("You are registered as bob", text(register.getWindow().getDecorView(), R.id.already_registered_text));
		assertEquals("bob", FastDb.getUser(RuntimeEnvironment.getApplication()).getPoraba_username());
		// Confirms on the server itself that the account takes the chosen password.
		assertTrue(post("/poraba/check-credentials", "username", "bob", "password", "secret").get("result").getAsBoolean());
	}

	@Test
	public void takenUsernameAndTakenEmailHaveTheirOwnMessages() throws Exception {
		post("/poraba/register", "username", "bob", "password", "pw", "email", "bob@example.com");
		chosen(0, 0);
		RegisterActivity register = launch(RegisterActivity.class);
		fill(register, "bob", "secret", "other@example.com");
		settle();
		assertEquals("This username is taken.", toast());
		fill(register, "robert", "secret", "bob@example.com");
		settle();
		// Both refusals come from the same activity, which takes a second attempt after the first
		// is refused.
		assertEquals("This e-mail address is already registered.", toast());
		assertEquals("", FastDb.getUser(RuntimeEnvironment.getApplication()).getPoraba_username());
	}

	/**
	 * Types the three fields and submits through the register menu item; the caller settles before
	 * checking the outcome.
	 */
	private static void fill(RegisterActivity register, String username, String password, String email) {
		View form = register.getWindow().getDecorView();
		type(form, R.id.register_username, username);
		type(form, R.id.register_password, password);
		type(form, R.id.register_email, email);
		shadowOf(register).clickMenuItem(R.id.action_consumption_register);
	}
}
