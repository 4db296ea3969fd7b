/*
 * Drives the three gas price home screen widgets through the Robolectric widget manager. A widget
 * is created, its configure screen is started with the widget id, fuels are picked from its list,
 * and the widget's rendered views are read once prices come from the server. The normal and large
 * widgets need a done tap, and the large one insists on four fuels; the small one finishes as soon
 * as a single fuel is tapped. Other tests check that a tap opens the pager on that fuel, and that
 * an error or an empty market leaves the widgets blank.
 */
package pridaza.petrol.stations;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pridaza.petrol.R;
import pridaza.petrol.gas_prices.GasPricesActivity;
import pridaza.petrol.gas_prices.widget.GasPricesLargeConfigureActivity;
import pridaza.petrol.gas_prices.widget.GasPricesLargeWidgetProvider;
import pridaza.petrol.gas_prices.widget.GasPricesNormalConfigureActivity;
import pridaza.petrol.gas_prices.widget.GasPricesNormalWidgetProvider;
import pridaza.petrol.gas_prices.widget.GasPricesSmallConfigureActivity;
import pridaza.petrol.gas_prices.widget.GasPricesSmallWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PriceWidgetsTest extends StationsTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	/** The configure screen of a widget the user has just placed. */
	private <T extends Activity> T configure(Class<T> type, int widget) {
		// The configure screen gets the widget id through EXTRA_APPWIDGET_ID, as a launcher passes
		// it.
		Intent intent = new Intent(app, type).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Ticks (or taps) the fuels of the configure list by the names it shows. */
	private static void pick(ListView list, String... fuels) {
		for (String fuel : fuels) {
			// Finds the row by the label it shows, so picks don't depend on the list's order.
			int position = rows(list, android.R.id.text1).indexOf(fuel);
			// Clicks through the list with a freshly built row view at that position, which
			// reaches the list's item click listener.
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		}
	}

	private static void done(Activity configure) {
		// The done button sits in the action bar's custom view, not in a menu.
		configure.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
	}

	@Test
	public void normalWidgetShowsTheTwoChosenFuelsAndATapOpensThePricesOnOne() {
		chosen(1, 0);
		server.put("gas_prices.json", "{" + GasPricesTest.SI + "}");
		int widget = shadowOf(manager).createWidget(GasPricesNormalWidgetProvider.class, R.layout.appwidget_gas_prices_normal);
		GasPricesNormalConfigureActivity configure = configure(GasPricesNormalConfigureActivity.class, widget);
		// Picked LPG then Diesel, yet the widget lists Diesel first, so row order comes from the
		// app, not from the picks.
		pick(configure.getListView(), "LPG", "Diesel");
		done(configure);
		assertTrue(configure.isFinishing());
		// RESULT_OK tells the host that the widget was configured and should stay placed.
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

		ViewGroup items = (ViewGroup) shadowOf(manager).getViewFor(widget).findViewById(R.id.items);
		waitFor(() -> items.getChildCount() == 2);
		assertEquals("Diesel", text(items.getChildAt(0), R.id.fuel));
		assertEquals("1.395", text(items.getChildAt(0), R.id.value));
		assertEquals("EUR", text(items.getChildAt(0), R.id.currency));
		assertEquals("LPG", text(items.getChildAt(1), R.id.fuel));
		assertEquals("0.737", text(items.getChildAt(1), R.id.value));
		// The widget's date is today's, in dd.MM.yyyy.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(shadowOf(manager).getViewFor(widget), R.id.date));

		items.getChildAt(1).performClick();
		// The widget's click starts the screen from the application context, so the started intent
		// is read from the application shadow.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		GasPricesActivity prices = Robolectric.buildActivity(GasPricesActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) prices.findViewById(R.id.pager);
		waitFor(() -> GasPricesTest.page(pager, "LPG") != null);
		// The pager opens on the tapped row's fuel, LPG, not on the preferred one.
		assertEquals("LPG", String.valueOf(pager.getAdapter().getPageTitle(pager.getCurrentItem())));
	}

	@Test
	public void smallWidgetIsBlankAfterAnErrorAndShowsItsFuelOnUpdate() {
		chosen(1, 0);
		int widget = shadowOf(manager).createWidget(GasPricesSmallWidgetProvider.class, R.layout.appwidget_gas_prices_small);
		GasPricesSmallConfigureActivity configure = configure(GasPricesSmallConfigureActivity.class, widget);
		pick(configure.getListView(), "Petrol 95");
		// A single tap both picks and finishes the small configure screen; no done tap is needed.
		assertTrue(configure.isFinishing());
		// Nothing is served at gas_prices.json yet, so the one request fails and the value stays
		// empty.
		waitFor(() -> server.log().size() == 1);
		View view = shadowOf(manager).getViewFor(widget);
		assertEquals("", text(view, R.id.value));

		server.put("gas_prices.json", "{" + GasPricesTest.SI + "}");
		AppWidgetProvider provider = shadowOf(manager).getAppWidgetProviderFor(widget);
		// Calling onUpdate directly, as the system does on its own schedule, makes the widget ask
		// again now that SI is served.
		provider.onUpdate(app, manager, new int[] {widget});
		waitFor(() -> text(view, R.id.value).length() > 0);
		assertEquals("Petrol 95", text(view, R.id.fuel));
		assertEquals("1.465", text(view, R.id.value));
		assertEquals("EUR", text(view, R.id.currency));
	}

	@Test
	public void largeWidgetTakesExactlyFourFuels() {
		chosen(1, 0);
		server.put("gas_prices.json", "{" + GasPricesTest.SI + "}");
		int widget = shadowOf(manager).createWidget(GasPricesLargeWidgetProvider.class, R.layout.appwidget_gas_prices_normal);
		GasPricesLargeConfigureActivity configure = configure(GasPricesLargeConfigureActivity.class, widget);
		pick(configure.getListView(), "Petrol 95", "Diesel", "LPG");
		done(configure);
		// Three fuels are refused with a toast and the screen stays open; picking a fourth lets
		// done finish it.
		assertEquals("Choose exactly four fuels.", toast());
		assertFalse(configure.isFinishing());

		pick(configure.getListView(), "Petrol 100");
		done(configure);
		assertTrue(configure.isFinishing());
		ViewGroup items = (ViewGroup) shadowOf(manager).getViewFor(widget).findViewById(R.id.items);
		waitFor(() -> items.getChildCount() == 4);
	}

	@Test
	public void widgetsStayBlankWhenThePricesComeWithoutAResult() {
		chosen(1, 0);
		// The market key is present but null, which is an answer with no result.
		server.put("gas_prices.json", "{\"SI\": null}");
		int small = shadowOf(manager).createWidget(GasPricesSmallWidgetProvider.class, R.layout.appwidget_gas_prices_small);
		int normal = shadowOf(manager).createWidget(GasPricesNormalWidgetProvider.class, R.layout.appwidget_gas_prices_normal);
		// Stores the fuels under gas plus the widget id, semicolon-separated for the normal
		// widget, so the providers can update without a configure step.
		prefs().edit().putString("gas" + small, "gas95").putString("gas" + normal, "gas95;diesel").commit();
		List<Runnable> held = holdRequests();
		for (int widget : new int[] {small, normal}) {
			shadowOf(manager).getAppWidgetProviderFor(widget).onUpdate(app, manager, new int[] {widget});
		}
		// Both updates were held and are answered together; the main looper is then idled to run
		// whatever the answers posted.
		send(held);
		shadowOf(Looper.getMainLooper()).idle();
		// After a null market, the small widget has no value and the normal one has no rows.
		assertEquals("", text(shadowOf(manager).getViewFor(small), R.id.value));
		assertEquals(0, ((ViewGroup) shadowOf(manager).getViewFor(normal).findViewById(R.id.items)).getChildCount());
	}
}
