/*
 * Checks how the consumption hub is reached and what it shows: the tutorial only on the first
 * open, the page titles, which car each page follows, the car list of the side panel, the
 * dashboard tile and the comparison with other drivers. Most tests seed local cars with car(),
 * open the hub and read titles or texts. The sync and compare tests also seed the replacement
 * server so the hub's requests have data to answer.
 */
package pridaza.petrol.consumption;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import pridaza.petrol.R;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.widget.ConsumptionWidget;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.tutorials.ConsTutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HubTest extends ConsumptionAppTest {

	/** The hub from the dashboard's side menu: the tutorial on the first open, pages for the car chosen. */
	@Test
	public void hubShowsTheTutorialOnceAndFollowsTheCarChosenInTheSideMenu() throws Exception {
		car(5, 101, 1, 0);
		car(12, 301, 2, 0);
		// Opened without the tutorial flag, so the hub starts the tutorial screen.
		ReportsActivity hub = hubFromDashboard();
		ConsTutorialActivity tutorial = follow(hub, ConsTutorialActivity.class);
		tutorial.findViewById(R.id.button_ok_tut).performClick();
		assertTrue(tutorial.isFinishing());

		ViewPager pager = (ViewPager) hub.findViewById(R.id.consumption_viewpager);
		assertEquals("Fuel", pager.getAdapter().getPageTitle(0));
		assertEquals("Expenses", pager.getAdapter().getPageTitle(1));
		assertEquals("Others", pager.getAdapter().getPageTitle(2));
		// The first car is shown by default, titled as brand, model and model info.
		assertEquals("Audi A3 1.6", text(hub.getWindow().getDecorView(), R.id.title));

		ListView cars = (ListView) hub.findViewById(R.id.consumption_vehicles_list);
		assertEquals(2, cars.getCount());
		assertEquals("Renault Clio 1.6", cars.getItemAtPosition(1));
		// Choosing row 1 switches the hub to the Renault; the idle lets the switch run.
		cars.performItemClick(null, 1, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Renault Clio 1.6", text(hub.getWindow().getDecorView(), R.id.title));

		// A second open starts nothing, since the tutorial has been seen, and keeps the Renault
		// chosen.
		ReportsActivity again = hubFromDashboard();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("Renault Clio 1.6", text(again.getWindow().getDecorView(), R.id.title));
	}

	/** The car chosen last is gone from the server: the dashboard's sync removes it and the hub shows the first car. */
	@Test
	public void hubFallsBackToTheFirstCarWhenTheChosenOneIsGone() throws Exception {
		long serverCar = serverCar("ana", 5, 101, 1, 0);
		FastDb.storePorabaUsernameAndPassword("ana", "pw", RuntimeEnvironment.getApplication());
		TableCar audi = car(5, 101, 1, serverCar);
		// The Renault carries server id 777, which the server's account does not have, and is made
		// the default car.
		FastDb.setDefaultCar(RuntimeEnvironment.getApplication(), car(12, 301, 2, 777).getId());
		ReportsActivity hub = openHub();
		// The dashboard's sync removed the Renault, leaving the Audi.
		assertEquals(1, db().getCarDao().countOf());
		assertEquals("Audi A3 1.6", text(hub.getWindow().getDecorView(), R.id.title));
		// The default car moved to the Audi.
		assertEquals(audi.getId(), FastDb.getUser(RuntimeEnvironment.getApplication()).getDefault_car_id());
	}

	/** An expenses page made for a car other than the default one lists that car's expenses. */
	@Test
	public void expensesPageListsTheExpensesOfItsCar() throws Exception {
		TableCar audi = car(5, 101, 1, 0);
		TableCar clio = car(12, 301, 2, 0);
		expense(audi, "Tolls", "2014-03-01", 10, 1000);
		expense(clio, "Service", "2014-03-02", 120, 2000);
		ReportsActivity hub = openHub();
		// A page made for the Clio while the hub's default car is the Audi.
		ExpensesFragment page = ExpensesFragment.newInstance(clio.getId(), "Expenses");
		hub.getSupportFragmentManager().beginTransaction().add(page, "clio").commit();
		hub.getSupportFragmentManager().executePendingTransactions();
		ListView list = (ListView) page.getView().findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// Only the Clio's Service expense is listed, not the Audi's Tolls.
		assertEquals("Service", text(list.getAdapter().getView(0, null, list), R.id.category));
	}

	/** The tile, in each of its five sizes, shows the car's average; a tap opens the hub. */
	@Test
	public void tileInEverySizeShowsTheAverageAndOpensTheHub() throws Exception {
		TableCar car = car(5, 101, 1, 0);
		fuel(car, "2014-03-01", 40, 500, 1, 1.5f);
		// Seven slots, all holding the consumption module.
		Class<?>[] layout = new Class<?>[7];
		Arrays.fill(layout, ReportsActivity.class);
		DashActivity dash = dashboard(layout);
		for (int i = 0; i < 7; i++) {
			Fragment tile = tileFragment(dash, i);
			assertTrue(tile instanceof ConsumptionWidget);
			// 40 L over 500 km gives 8.0 L per 100 km.
			assertEquals("8.0", text(tile.getView(), R.id.consumption));
		}
		tile(dash, 0).performClick();
		startedIntent(dash, ReportsActivity.class);
	}

	/** The others page compares the car with other drivers' public cars of its brand, model and fuel. */
	@Test
	public void compareShowsOtherDriversConsumption() throws Exception {
		// bo's fill-ups give 40/600 = 6.67 and 30/500 = 6.00 L per 100 km; cy's gives 35/500 =
		// 7.00; dan's car is not public and must be left out.
		long bo = serverCar("bo", 5, 101, 1, 1);
		serverFuel("bo", bo, "2014-01-01", 40, 600, 1);
		serverFuel("bo", bo, "2014-02-01", 30, 500, 1);
		long cy = serverCar("cy", 5, 101, 1, 1);
		serverFuel("cy", cy, "2014-01-05", 35, 500, 1);
		long hidden = serverCar("dan", 5, 101, 1, 0);
		serverFuel("dan", hidden, "2014-01-05", 50, 500, 1);
		car(5, 101, 1, 0);
		ReportsActivity hub = openHub();
		((ViewPager) hub.findViewById(R.id.consumption_viewpager)).setCurrentItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(hub).clickMenuItem(R.id.action_check_consumption);
		settle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// (6.67 + 6.00 + 7.00) / 3 = 6.56; the pooled 105 L over 1600 km also rounds to 6.56.
		assertEquals("6.56", text(dialog.getWindow().getDecorView(), R.id.others_result_avg));
		assertEquals("6.00", text(dialog.getWindow().getDecorView(), R.id.others_result_min));
		assertEquals("7.00", text(dialog.getWindow().getDecorView(), R.id.others_result_max));
		// dan's private car is not counted: 3 entries from 2 cars.
		assertEquals("Based on 3 entries, 2 cars", text(dialog.getWindow().getDecorView(), R.id.others_result_7));
	}

	@Test
	public void compareWithoutMatchingCarsSaysSo() throws Exception {
		// bo's car has fuel 2 while the local car has fuel 1, so no public car matches.
		long bo = serverCar("bo", 5, 101, 2, 1);
		serverFuel("bo", bo, "2014-01-01", 40, 600, 1);
		car(5, 101, 1, 0);
		ReportsActivity hub = openHub();
		((ViewPager) hub.findViewById(R.id.consumption_viewpager)).setCurrentItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(hub).clickMenuItem(R.id.action_check_consumption);
		settle();

		assertEquals("No results for this car.", toast());
		// The request carries the local car's brand, model and fuel.
		assertTrue(server.log().toString(), server.log().stream().anyMatch(l -> l.contains("/poraba/consumption-calculated")
				&& l.contains("carBrand=5") && l.contains("carType=101") && l.contains("gasType=1")));
	}
}
