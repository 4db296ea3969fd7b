package pridaza.petrol.dash;

import android.support.v4.app.Fragment;

import org.junit.Test;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.actions.widget.ActionsWidget;
import pridaza.petrol.consumption.widget.ConsumptionWidget;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.dashboard.Dashboard;
import pridaza.petrol.gas_prices.widget.dash.GasPriceWidget;
import pridaza.petrol.settings.widget.SettingsDashWidgetFragment;
import pridaza.petrol.stations.widget.ListStationDashWidgetFragment;
import pridaza.petrol.stock.widget.StockWidget;
import pridaza.petrol.traffic.widget.dash.TrafficWidget;

import static org.junit.Assert.assertEquals;

public class DashboardTest extends AppTest {

	/** The tile classes of the default layout, slot by slot. */
	static final Class<?>[] DEFAULT_TILES = { TrafficWidget.class, ListStationDashWidgetFragment.class, GasPriceWidget.class,
			StockWidget.class, SettingsDashWidgetFragment.class, ConsumptionWidget.class, ActionsWidget.class };

	static void assertTiles(DashActivity dash, Class<?>... tiles) {
		Dashboard grid = (Dashboard) dash.findViewById(R.id.dash);
		assertEquals(tiles.length, grid.getChildCount());
		for (int i = 0; i < tiles.length; i++) {
			Fragment tile = dash.getSupportFragmentManager().findFragmentByTag("dash" + i);
			assertEquals(tiles[i], tile.getClass());
		}
	}

	@Test
	public void defaultDashboardShowsSevenTiles() {
		chosen(0, 0);
		DashActivity dash = launch(DashActivity.class);
		assertTiles(dash, DEFAULT_TILES);
	}
}
