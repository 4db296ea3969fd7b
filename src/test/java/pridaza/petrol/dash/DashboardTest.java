/*
 * Drives DashActivity under Robolectric. Each test picks a language and country with chosen, may
 * seed a saved tile layout, launches the dashboard and checks which fragment fills each grid slot.
 * The saved layout is the "dash" preference, a JSON array with one entry per slot and null for an
 * empty one. Dialogs and tile swaps run through the main looper, so the helpers idle it before
 * reading views. The settings, start and widget tests reuse the static helpers here.
 */
package pridaza.petrol.dash;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.actions.ActionsActivity;
import pridaza.petrol.actions.widget.ActionsWidget;
import pridaza.petrol.consumption.FastDb;
import pridaza.petrol.consumption.ReportsActivity;
import pridaza.petrol.consumption.widget.ConsumptionWidget;
import pridaza.petrol.dashboard.AddWidgetFragment;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.dashboard.Dashboard;
import pridaza.petrol.dashboard.WidgetDialogFragment;
import pridaza.petrol.gas_prices.widget.dash.GasPriceWidget;
import pridaza.petrol.push.PushHistoryActivity;
import pridaza.petrol.settings.SettingsActivity;
import pridaza.petrol.settings.widget.SettingsDashWidgetFragment;
import pridaza.petrol.stations.ListActivity;
import pridaza.petrol.stations.MapActivity;
import pridaza.petrol.stations.widget.ListStationDashWidgetFragment;
import pridaza.petrol.stations.widget.MapStationDashWidgetFragment;
import pridaza.petrol.stations.widget.NearestGasStationWidget;
import pridaza.petrol.stock.StockActivity;
import pridaza.petrol.stock.widget.StockWidget;
import pridaza.petrol.teller.TellerActivity;
import pridaza.petrol.teller.widget.TellerDashWidgetFragment;
import pridaza.petrol.traffic.TrafficActivity;
import pridaza.petrol.traffic.widget.dash.TrafficWidget;
import pridaza.petrol.tutorials.DashTutorialActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {

	/** The tile classes of the default layout, slot by slot. */
	static final Class<?>[] DEFAULT_TILES = { TrafficWidget.class, ListStationDashWidgetFragment.class, GasPriceWidget.class,
			StockWidget.class, SettingsDashWidgetFragment.class, ConsumptionWidget.class, ActionsWidget.class };

	static void assertTiles(DashActivity dash, Class<?>... tiles) {
		Dashboard grid = (Dashboard) dash.findViewById(R.id.dash);
		// The child count is checked first, so a missing or extra tile fails before any class is
		// compared.
		assertEquals(tiles.length, grid.getChildCount());
		for (int i = 0; i < tiles.length; i++) {
			assertEquals(tiles[i], tileFragment(dash, i).getClass());
		}
	}

	/** The dashboard as after its tutorial, with a saved layout when given. */
	static DashActivity dashAfterTutorial(Class<?>... layout) {
		// With this flag set, the dashboard does not send the user to the tutorial, as
		// theTutorialIsShownOnTheFirstRunOnly shows.
		prefs().edit().putBoolean("dashTutHasBeenShown", true).commit();
		return dash(layout);
	}

	@Test
	public void defaultDashboardShowsSevenTilesAndStoresTheCars() {
		// The car-list reply holds two brands; each key in types is a model id, so brand 1 with
		// type 11 reads as "Audi A4".
		server.put("cars.json", "{\"result\":[{\"id\":1,\"brand\":\"Audi\",\"types\":{\"10\":\"A3\",\"11\":\"A4\"}},"
				+ "{\"id\":2,\"brand\":\"Fiat\",\"types\":{\"20\":\"Punto\"}}]}");
		chosen(0, 0);
		DashActivity dash = dashAfterTutorial();
		assertTiles(dash, DEFAULT_TILES);
		// The brands are stored after the launch returns, so the test polls instead of asserting
		// at once.
		waitFor(() -> FastDb.areBrandsDownloaded(dash));
		assertEquals("Audi A4", FastDb.getBrandAndModelFromIds(dash, 1, 11));
		assertEquals("Fiat Punto", FastDb.getBrandAndModelFromIds(dash, 2, 20));
		assertTrue(server.log().contains("POST /poraba/cars"));
	}

	@Test
	public void aSavedLayoutKeepsOnlyModulesOfTheCountryAndABrokenOneGivesTheDefault() {
		chosen(2, 2);
		// For this country, the Traffic and PushHistory slots become plus tiles, the map module
		// shows as the nearest-station tile, and a module may fill two slots.
		assertTiles(dashAfterTutorial(TrafficActivity.class, TellerActivity.class, MapActivity.class, PushHistoryActivity.class,
				StockActivity.class, ActionsActivity.class, StockActivity.class),
				AddWidgetFragment.class, TellerDashWidgetFragment.class, NearestGasStationWidget.class, AddWidgetFragment.class,
				StockWidget.class, ActionsWidget.class, StockWidget.class);
		// One unknown class name is enough to replace the whole layout with the default, not just
		// that slot.
		prefs().edit().putString("dash", "[{\"class_name\":\"pridaza.petrol.no.such.Activity\"},null,null,null,null,null,null]").commit();
		assertTiles(launch(DashActivity.class), DEFAULT_TILES);
	}

	@Test
	public void noNetworkBannerSlidesInOpensSettingsAndLeaves() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be put back later; null makes the device look
		// offline.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		chosen(0, 0);
		prefs().edit().putBoolean("dashTutHasBeenShown", true).commit();
		// A controller is kept so the dashboard can be paused and resumed later.
		ActivityController<DashActivity> controller = Robolectric.buildActivity(DashActivity.class).setup();
		DashActivity dash = controller.get();
		View banner = dash.findViewById(R.id.network);
		// Two seconds of looper time let the banner finish sliding in.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(dash).getNextStartedActivity().getAction());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Pause and resume make the dashboard look at the network again; after two more seconds
		// the banner is gone.
		controller.pause().resume();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, banner.getVisibility());
	}

	/** Picks the module of that title in the open tile dialog. */
	static void pick(DashActivity dash, String title) {
		// Idling first makes sure the dialog fragment and its list exist.
		shadowOf(getMainLooper()).idle();
		ListView list = (ListView) dash.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(text(list, i))) {
				shadowOf(list).performItemClick(i);
				shadowOf(getMainLooper()).idle();
				return;
			}
		}
		// A title that is not offered fails the test here rather than leaving the dialog open.
		throw new AssertionError(title + " not offered");
	}

	static String text(ListView list, int position) {
		// Builds the row view through the adapter with no recycled view, and expects each row to
		// be a TextView.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	static String texts(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Joins the titles with ", ", giving for example "Consumption, Station map".
			b.append(i == 0 ? "" : ", ").append(text(list, i));
		}
		return b.toString();
	}

	@Test
	public void sideMenuListsModulesOfLanguageAndCountryAndRefreshesTheirTileOnReturn() {
		chosen(1, 1);
		DashActivity dash = dashAfterTutorial();
		dash.findViewById(R.id.toggler).performClick();
		ListView menu = (ListView) dash.findViewById(R.id.list);
		// Seven entries for this language and country; position 5 is Share price.
		assertEquals("Consumption, Station map, Stations, Fuel prices, Feedback, Share price, Settings", texts(menu));

		// References to the current fragments are kept so the test can tell a replaced tile from a
		// kept one.
		Fragment stock = tileFragment(dash, 3);
		Fragment prices = tileFragment(dash, 2);
		shadowOf(menu).performItemClick(5);
		Intent intent = startedIntent(dash, StockActivity.class);
		assertTrue(intent.getBooleanExtra(DashActivity.FROM_SLIDING_MENU_EXTRA, false));
		// On the module's return, the stock tile is replaced by a new StockWidget, while the price
		// tile keeps the same instance.
		shadowOf(dash).receiveResult(intent, DashActivity.RESULT_CANCELED, null);
		shadowOf(getMainLooper()).idle();
		assertNotSame(stock, tileFragment(dash, 3));
		assertEquals(StockWidget.class, tileFragment(dash, 3).getClass());
		assertEquals(prices, tileFragment(dash, 2));
	}

	@Test
	public void aTileFromThePlusTileIsSavedForTheNextStart() {
		chosen(0, 0);
		// The null at slot 2 leaves that slot as the plus tile.
		DashActivity dash = dashAfterTutorial(TrafficActivity.class, ListActivity.class, null, StockActivity.class,
				SettingsActivity.class, ReportsActivity.class, ActionsActivity.class);
		assertEquals(AddWidgetFragment.class, tileFragment(dash, 2).getClass());
		tile(dash, 2).performClick();
		shadowOf(getMainLooper()).idle();
		ListView list = (ListView) dash.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.list);
		assertEquals("Consumption, Station map, Fuel prices, Share price", texts(list));
		pick(dash, "Share price");
		assertEquals(StockWidget.class, tileFragment(dash, 2).getClass());
		assertNull(dash.getSupportFragmentManager().findFragmentByTag("dialog"));
		// A fresh launch reads the saved layout, so the picked StockWidget sits in slot 2 next to
		// the stock tile in slot 3.
		assertTiles(launch(DashActivity.class), TrafficWidget.class, ListStationDashWidgetFragment.class, StockWidget.class,
				StockWidget.class, SettingsDashWidgetFragment.class, ConsumptionWidget.class, ActionsWidget.class);
	}

	@Test
	public void onlyOneMapTileWhileTheNearestStationTileStays() {
		chosen(0, 0);
		// Slot 2 holds the map module, which shows as the nearest-station tile.
		DashActivity dash = dashAfterTutorial(null, ListActivity.class, MapActivity.class, StockActivity.class,
				SettingsActivity.class, ReportsActivity.class, ActionsActivity.class);
		// A long click on a tile opens the same module dialog as the plus tile.
		tile(dash, 0).performLongClick();
		pick(dash, "Station map");
		assertEquals(MapStationDashWidgetFragment.class, tileFragment(dash, 0).getClass());
		assertEquals(NearestGasStationWidget.class, tileFragment(dash, 2).getClass());

		// Picking the map for slot 5 moves it there: slot 0 goes back to the plus tile, and the
		// nearest-station tile in slot 2 is left alone.
		tile(dash, 5).performLongClick();
		pick(dash, "Station map");
		assertEquals(MapStationDashWidgetFragment.class, tileFragment(dash, 5).getClass());
		assertEquals(AddWidgetFragment.class, tileFragment(dash, 0).getClass());
		assertEquals(NearestGasStationWidget.class, tileFragment(dash, 2).getClass());
		// The saved layout records slot 0 as empty.
		assertTrue(prefs().getString("dash", "").startsWith("[null,"));
	}

	@Test
	public void thePromotionsTileIsRefreshedWhenItsModuleReturns() {
		chosen(0, 0);
		DashActivity dash = dashAfterTutorial();
		Fragment actions = tileFragment(dash, 6);
		actions.getView().performClick();
		Intent intent = startedIntent(dash, ActionsActivity.class);
		shadowOf(dash).receiveResult(intent, DashActivity.RESULT_CANCELED, null);
		shadowOf(getMainLooper()).idle();
		// A new instance shows that the tile was rebuilt after ActionsActivity returned.
		assertNotSame(actions, tileFragment(dash, 6));
	}

	@Test
	public void theTutorialIsShownOnTheFirstRunOnly() {
		chosen(0, 0);
		// Without the tutorial flag, the first launch goes straight to DashTutorialActivity.
		DashTutorialActivity tutorial = follow(launch(DashActivity.class), DashTutorialActivity.class);
		tutorial.findViewById(R.id.button_ok_tut).performClick();
		assertTrue(tutorial.isFinishing());
		launch(DashActivity.class);
		assertNull(shadowOf(tutorial).getNextStartedActivity());
	}
}
