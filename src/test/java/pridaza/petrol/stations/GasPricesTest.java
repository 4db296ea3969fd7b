/*
 * Tests the fuel prices pager. The app posts the country's market to the server, builds one page
 * per fuel in a fixed order, and opens on the fuel chosen in preferences. Each page shows the
 * latest price, its parts, a history chart and a link. Further tests cover an error page with tap
 * to retry, a screen left and resumed or recreated while its request is held, and a fuel without a
 * link. SI is the market body that the widget tests reuse as well.
 */
package pridaza.petrol.stations;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pridaza.petrol.R;
import pridaza.petrol.gas_prices.GasPricesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GasPricesTest extends StationsTest {

	/**
	 * Entries are not sorted by date: gas95 lists 2014-04-22 before 2014-05-06, and the page still
	 * shows 1.465, the later one.
	 */
	static final String SI = "\"SI\": {\"currency\": \"EUR\", \"values\": {"
			+ "\"lpg\": [" + gas("2014-05-06", 0.737f) + "],"
			+ "\"diesel\": [" + gas("2014-05-06", 1.395f) + "," + gas("2014-04-22", 1.385f) + "," + gas("2014-04-08", 1.402f) + "],"
			+ "\"gas100\": [" + gas("2014-05-06", 1.561f) + "],"
			+ "\"gas95\": [" + gas("2014-04-22", 1.478f) + "," + gas("2014-05-06", 1.465f) + "]}}";

	/** A price with its parts: net, excise, CO2 tax and tax. */
	static String gas(String date, float price) {
		// Every price gets the same parts, so the assertions on net, excise, CO2 and tax hold for
		// any fuel.
		return "{\"updated\": \"" + date + "\", \"price\": " + price
				+ ", \"price_neto\": 0.6, \"excise_duty\": 0.455, \"tax_co2\": 0.04, \"tax\": 0.25}";
	}

	static List<String> titles(ViewPager pager) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
		}
		return titles;
	}

	/** The page of the pager showing the fuel, or null while there is none. */
	static View page(ViewPager pager, String fuel) {
		// Only pages the pager has already created as children are searched, so null means the
		// page isn't built yet, which is why the tests wait on it.
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.title);
			if (title != null && title.getText().toString().equals(fuel)) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void showsAPagePerFuelOpenOnTheChosenOne() {
		chosen(1, 0);
		// Diesel is third in the page order below, so the pager is expected to open at index 2.
		prefs().edit().putString("gas", "diesel").commit();
		server.put("gas_prices.json", "{" + SI + "}");
		GasPricesActivity prices = fromMenu(R.string.module_gas_prices, GasPricesActivity.class);
		ViewPager pager = (ViewPager) prices.findViewById(R.id.pager);
		waitFor(() -> page(pager, "Diesel") != null);
		assertTrue(server.log().contains("POST /petrol/gas-prices-history {market=SI}"));
		// The order is the app's own, not that of the keys in SI, which lists lpg first.
		assertEquals(Arrays.asList("Petrol 95", "Petrol 100", "Diesel", "LPG"), titles(pager));
		assertEquals(2, pager.getCurrentItem());

		View diesel = page(pager, "Diesel");
		assertEquals("1.395 EUR", text(diesel, R.id.price));
		assertEquals("06.05.2014", text(diesel, R.id.date));
		assertEquals("0.6", text(diesel, R.id.selling_price_no_duty));
		assertEquals("0.455", text(diesel, R.id.excise_duty));
		assertEquals("0.04", text(diesel, R.id.co2));
		assertEquals("0.25", text(diesel, R.id.tax));
		ViewGroup chart = (ViewGroup) diesel.findViewById(R.id.chart);
		// The chart view is the last child of the chart frame. Series 0 holds the three diesel
		// prices oldest first, from 1.402 on 2014-04-08 to 1.395 on 2014-05-06.
		XYSeries history = ((GraphicalView) chart.getChildAt(chart.getChildCount() - 1)).getDataset().getSeriesAt(0);
		assertEquals(3, history.getItemCount());
		assertEquals(1.402, history.getY(0), 1e-6);
		assertEquals(1.395, history.getY(2), 1e-6);

		diesel.findViewById(R.id.link).performClick();
		Intent link = shadowOf(prices).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The link ends in a fragment naming the chosen fuel.
		assertEquals("http://www.fuel-si.example/na-poti/za-vozilo/goriva-q-max/gibanje-cen-goriv#diesel", link.getDataString());
	}

	@Test
	public void asksForTheMarketOfTheCountryAndRetriesAfterAnError() {
		chosen(1, 2); // Croatia
		server.put("gas_prices.json", "{" + SI + "}");
		GasPricesActivity prices = launch(GasPricesActivity.class);
		ViewPager pager = (ViewPager) prices.findViewById(R.id.pager);
		// The server has only SI, so the HR answer has no market and the message frame is shown
		// with the error.
		waitFor(() -> pager.findViewById(R.id.message_frame) != null && pager.findViewById(R.id.message_frame).isShown());
		assertEquals("Loading failed.", text(pager, R.id.message));
		assertTrue(server.log().contains("POST /petrol/gas-prices-history {market=HR}"));

		// Adding an HR entry, then tapping the message frame, retries the request.
		server.put("gas_prices.json", "{" + SI + ", \"HR\": {\"currency\": \"HRK\", \"values\": {\"gas95\": ["
				+ gas("2014-05-06", 10.514f) + "]}}}");
		pager.findViewById(R.id.message_frame).performClick();
		waitFor(() -> page(pager, "Petrol 95") != null);
		assertEquals(Arrays.asList("Petrol 95"), titles(pager));
		// HRK is shown with two decimals where EUR has three, so 10.514 becomes 10.51.
		assertEquals("10.51 HRK", text(page(pager, "Petrol 95"), R.id.price));
	}

	@Test
	public void keepsLoadingWhenLeftAndComesBackAndKeepsThePagesWhenRotated() {
		chosen(1, 0);
		server.put("gas_prices.json", "{" + SI + "}");
		// Holds outgoing requests as runnables so the screen can be paused, stopped and resumed
		// before any answer arrives.
		List<Runnable> held = holdRequests();
		ActivityController<GasPricesActivity> controller = Robolectric.buildActivity(GasPricesActivity.class).setup();
		controller.pause().stop().restart().resume(); // left and back before the prices came
		send(held);
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		waitFor(() -> page(pager, "Petrol 95") != null);

		// recreate builds a new instance as a rotation does, and held is sent again so any request
		// the new instance made is answered too.
		controller.recreate();
		send(held);
		ViewPager rotated = (ViewPager) controller.get().findViewById(R.id.pager);
		waitFor(() -> page(rotated, "Petrol 95") != null);
		assertEquals("1.465 EUR", text(page(rotated, "Petrol 95"), R.id.price));
	}

	@Test
	public void aFuelWithoutAPriceLinkOpensNothing() {
		chosen(1, 3); // Serbia: no link for gas100
		server.put("gas_prices.json", "{\"RS\": {\"currency\": \"RSD\", \"values\": {\"gas100\": [" + gas("2014-05-06", 160.3f) + "]}}}");
		GasPricesActivity prices = launch(GasPricesActivity.class);
		ViewPager pager = (ViewPager) prices.findViewById(R.id.pager);
		// Only gas100 is in the answer, and for this market its page is titled Diesel premium.
		waitFor(() -> page(pager, "Diesel premium") != null);
		page(pager, "Diesel premium").findViewById(R.id.link).performClick();
		// No activity is started, because this market has no link for that fuel.
		assertNull(shadowOf(prices).getNextStartedActivity());
	}
}
