/*
 * Checks the share-price screen and its dashboard tiles against stock-prices.json served out of
 * order. The screen lists days newest first and charts them oldest first. It shows the latest
 * price and its change from the day before, and colours each change by sign. Tiles in every slot
 * size show the same latest value and change.
 */
package pridaza.petrol.promo;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.stock.StockActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StockTest extends AppTest {

	private static int colour(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getCurrentTextColor();
	}

	/**
	 * Builds the row fresh from the adapter, so no layout pass is needed.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void showsTheLastPriceTheChartTheDaysNewestFirstAndTheInvestorPage() {
		chosen(1, 0);
		// Days are served out of order; the list must run newest to oldest and the chart oldest to
		// newest.
		server.put("stock-prices.json", "[{\"date\":\"2014-05-21\",\"value\":250.0},{\"date\":\"2014-05-19\",\"value\":240.0},"
				+ "{\"date\":\"2014-05-20\",\"value\":245.0}]");
		StockActivity stock = fromMenu(R.string.module_shares, StockActivity.class);
		ListView list = stock.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// The last price against the one before: 250 over 245 is a rise of 2.04 %, shown with a
		// plus sign in the opened colour.
		assertEquals("+2.04 %", text(stock.getWindow().getDecorView(), R.id.diff));
		assertEquals(stock.getColor(R.color.state_opened), colour(stock.getWindow().getDecorView(), R.id.diff));
		assertEquals("250.00 €", text(stock.getWindow().getDecorView(), R.id.price));
		assertEquals("21.05.2014", text(row(list, 0), R.id.time));
		assertEquals("250.00 €", text(row(list, 0), R.id.value));
		assertEquals("19.05.2014", text(row(list, 2), R.id.time));

		ViewGroup chart = stock.findViewById(R.id.chart);
		// The chart view is the container's last child, and its first series holds one point per
		// day.
		XYSeries series = ((GraphicalView) chart.getChildAt(chart.getChildCount() - 1)).getDataset().getSeriesAt(0);
		assertEquals(3, series.getItemCount());
		// Oldest first: the first point is 240, the oldest day's value, and the last is 250.
		assertEquals(240.0, series.getY(0), 0.001);
		assertEquals(250.0, series.getY(2), 0.001);

		// Tapping the chart opens the investor page through a view intent.
		chart.performClick();
		Intent web = shadowOf(stock).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.fuelco.example/investors/share-information-and-dividend-policy/share-price", web.getDataString());
	}

	@Test
	public void leftWhileLoadingItLoadsWhenTheUserComesBack() {
		chosen(1, 0);
		server.put("stock-prices.json", "[{\"date\":\"2014-05-19\",\"value\":10.0},{\"date\":\"2014-05-20\",\"value\":11.0}]");
		List<Runnable> held = holdRequests();
		ActivityController<StockActivity> controller = Robolectric.buildActivity(StockActivity.class).setup();
		controller.pause().stop();
		// Held requests run while stopped, and the second release after the return is the one the
		// shown price must reflect.
		send(held);
		controller.restart().resume();
		send(held);
		ListView list = controller.get().findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("11.00 €", text(controller.get().getWindow().getDecorView(), R.id.price));
	}

	@Test
	public void aChangeIsRedWhenDownGreenWhenUpAndPlainWhenNone() {
		chosen(1, 0);
		server.put("stock-prices.json", "[{\"date\":\"2014-05-19\",\"value\":10.0},{\"date\":\"2014-05-20\",\"value\":11.0},"
				+ "{\"date\":\"2014-05-21\",\"value\":10.45}]");
		StockActivity stock = fromMenu(R.string.module_shares, StockActivity.class);
		ListView list = stock.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// 10.45 against 11.00 is -0.55, that is -5.00 %, in the closed colour.
		assertEquals("-5.00 %", text(stock.getWindow().getDecorView(), R.id.diff));
		assertEquals(stock.getColor(R.color.state_closed), colour(stock.getWindow().getDecorView(), R.id.diff));
		assertEquals(stock.getColor(R.color.state_closed), colour(row(list, 0), R.id.diff));
		// The middle day, 11 against 10, is +10.00 %.
		assertEquals("+10.00 %", text(row(list, 1), R.id.diff));
		assertEquals(stock.getColor(R.color.state_opened), colour(row(list, 1), R.id.diff));
		// The oldest day has no day before it, so it shows +0.00 % in plain black.
		assertEquals("+0.00 %", text(row(list, 2), R.id.diff));
		assertEquals(Color.BLACK, colour(row(list, 2), R.id.diff));
	}

	@Test
	public void theTileShowsTheLastPriceInEachSize() {
		chosen(1, 0);
		server.put("stock-prices.json", "[{\"date\":\"2014-05-19\",\"value\":11.0},{\"date\":\"2014-05-20\",\"value\":10.45}]");
		DashActivity dash = dash(null, null, StockActivity.class, StockActivity.class, null, StockActivity.class, StockActivity.class);
		// Slots 2, 3, 5 and 6 all hold the stock class, so every tile size is checked.
		for (int slot : new int[] { 2, 3, 5, 6 }) {
			View tile = tile(dash, slot);
			waitFor(() -> text(tile, R.id.value).length() > 0);
			// The tile shows the price without the euro sign, unlike the screen.
			assertEquals("10.45", text(tile, R.id.value));
			assertEquals("-5.00 %", text(tile, R.id.diff));
			assertEquals(dash.getColor(R.color.state_closed), colour(tile, R.id.diff));
			assertEquals(dash.getColor(R.color.state_closed), colour(tile, R.id.title));
		}
		tile(dash, 3).performClick();
		follow(dash, StockActivity.class);
	}
}
