/*
 * Checks the promotions grid, its detail screen and the dashboard tiles that rotate promotions.
 * JSON keyed by market code is served from `server`, and images are served as real PNG bytes.
 * Tests either open the grid from the menu or build activities by hand with requests held by
 * holdRequests() and released by send(). The hand-built tests check that a load finishing while
 * the screen is away is shown once it returns.
 */
package pridaza.petrol.promo;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.actions.ActionActivity;
import pridaza.petrol.actions.ActionsActivity;
import pridaza.petrol.dashboard.DashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActionsTest extends AppTest {

	/**
	 * Promotions per market; only the SI entry has a body, and the HR one must not show in the
	 * grid.
	 */
	private static final String ACTIONS = "{\"SI\":[{\"title\":\"Coffee for 1 euro\",\"img\":\"coffee.png\",\"duration\":\"1. 6. - 30. 6.\",\"body\":\"Any coffee to go.\"}],"
			+ "\"HR\":[{\"title\":\"Double points\",\"img\":\"points.png\",\"duration\":\"1. 6. - 14. 6.\"}]}";

	/** A real 40x20 PNG picture on the server. */
	private void putImage(String name) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// ImageIO encodes a blank 40 by 20 RGB image as PNG, so the app has real bytes to decode
		// into a drawable.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		server.put("images/" + name, png.toByteArray());
	}

	@Test
	public void gridShowsTheMarketsPromotionsAndATapOpensOne() throws Exception {
		chosen(1, 0);
		server.put("sales-actions.json", ACTIONS);
		putImage("coffee.png");
		ActionsActivity actions = fromMenu(R.string.module_actions, ActionsActivity.class);
		GridView grid = actions.findViewById(R.id.grid);
		waitFor(() -> grid.getChildCount() > 0);
		// Only the SI promotion is listed, matching the market named in the request.
		assertEquals(1, grid.getCount());
		View item = grid.getChildAt(0);
		ImageView image = item.findViewById(R.id.image);
		assertEquals("Coffee for 1 euro", ((TextView) item.findViewById(R.id.title)).getText().toString());
		assertEquals("1. 6. - 30. 6.", ((TextView) item.findViewById(R.id.date)).getText().toString());
		// The image arrives after the text, so it is waited for separately.
		waitFor(() -> image.getDrawable() != null);
		assertTrue(server.log().contains("POST /petrol/sales-actions {market=SI}"));

		grid.performItemClick(item, 0, 0);
		ActionActivity action = follow(actions, ActionActivity.class);
		assertEquals("Coffee for 1 euro", ((TextView) action.findViewById(R.id.title)).getText().toString());
		assertEquals("Any coffee to go.", ((TextView) action.findViewById(R.id.body)).getText().toString());
		waitFor(() -> ((ImageView) action.findViewById(R.id.image)).getDrawable() != null);
	}

	@Test
	public void noPromotionsShowTheirMessage() {
		chosen(1, 0);
		server.put("sales-actions.json", "{\"SI\":[]}");
		ActionsActivity actions = fromMenu(R.string.module_actions, ActionsActivity.class);
		TextView message = actions.findViewById(R.id.message);
		waitFor(() -> message.isShown());
		assertEquals(actions.getString(R.string.actions_no_actions_available), message.getText().toString());
	}

	@Test
	public void aTapOnTheErrorTriesAgain() {
		chosen(1, 0);
		ActionsActivity actions = fromMenu(R.string.module_actions, ActionsActivity.class);
		// No sales-actions.json is served yet, so the first load fails and shows the error frame.
		View error = actions.findViewById(R.id.message_frame);
		waitFor(() -> error.isShown());
		// Content is served only now, so the grid can fill only through the retry the tap starts.
		server.put("sales-actions.json", ACTIONS);
		error.performClick();
		GridView grid = actions.findViewById(R.id.grid);
		waitFor(() -> grid.getCount() == 1);
		assertTrue(!error.isShown());
	}

	@Test
	public void leftWhileLoadingTheGridLoadsWhenTheUserComesBack() {
		chosen(1, 0);
		server.put("sales-actions.json", ACTIONS);
		List<Runnable> held = holdRequests();
		ActivityController<ActionsActivity> controller = Robolectric.buildActivity(ActionsActivity.class).setup();
		controller.pause().stop();
		// Releases the held requests while stopped; the second send() after the return releases
		// any request made since, and the grid must then fill.
		send(held);
		controller.restart().resume();
		send(held);
		GridView grid = controller.get().findViewById(R.id.grid);
		waitFor(() -> grid.getCount() == 1);
	}

	@Test
	public void aTileLoadedWhileTheDashboardIsAwayRotatesOnlyOnceItIsBack() {
		chosen(1, 0);
		server.put("sales-actions.json", "{\"SI\":[{\"title\":\"Coffee for 1 euro\",\"img\":\"coffee.png\"},{\"title\":\"Car wash -20 %\",\"img\":\"wash.png\"}]}");
		// Saves a dashboard layout whose slot at index 6 holds the promotions class, so the big
		// tile exists at launch.
		prefs().edit().putString("dash", "[null,null,null,null,null,null,{\"class_name\":\"" + ActionsActivity.class.getName() + "\"}]").commit();
		List<Runnable> held = holdRequests();
		ActivityController<DashActivity> controller = Robolectric.buildActivity(DashActivity.class).setup();
		View big = tile(controller.get(), 6);
		controller.pause();
		send(held);
		// Six seconds pass while paused, yet after resuming the big tile shows the first
		// promotion, so no rotation ran while away.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		controller.resume();
		waitFor(() -> big.findViewById(R.id.title) != null);
		assertEquals("Coffee for 1 euro", ((TextView) big.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void bigTilesRotateThePromotionsAndTheSmallOneOpensTheGrid() {
		chosen(1, 0);
		server.put("sales-actions.json", "{\"SI\":[{\"title\":\"Coffee for 1 euro\",\"img\":\"coffee.png\"},{\"title\":\"Car wash -20 %\",\"img\":\"wash.png\"}]}");
		DashActivity dash = dash(null, null, null, ActionsActivity.class, null, ActionsActivity.class, ActionsActivity.class);
		View big = tile(dash, 6);
		View square = tile(dash, 5);
		waitFor(() -> big.findViewById(R.id.title) != null && square.findViewById(R.id.title) != null);
		assertEquals("Coffee for 1 euro", ((TextView) big.findViewById(R.id.title)).getText().toString());
		assertEquals("Coffee for 1 euro", ((TextView) square.findViewById(R.id.title)).getText().toString());
		// After six seconds the big tile moves on to the second promotion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals("Car wash -20 %", ((TextView) big.findViewById(R.id.title)).getText().toString());

		// Slot 3 is the small tile, and a tap on it opens the grid.
		tile(dash, 3).performClick();
		follow(dash, ActionsActivity.class);
	}
}
