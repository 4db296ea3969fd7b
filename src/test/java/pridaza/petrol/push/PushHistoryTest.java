/*
 * Exercises the push history screen. Pushes are delivered through deliver and awaited until
 * stored, the list is opened from the menu, and rows are read by building adapter views directly.
 * The tests check the order (newest first), the label for each type, the empty view and which
 * screen each row opens. They also check that a stored type the app has no screen for is still
 * listed but opens nothing.
 */
package pridaza.petrol.push;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.gas_prices.ChangedPricesActivity;
import pridaza.petrol.push.model.GasPrices;
import pridaza.petrol.push.model.Push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The history of received pushes, each opening its own screen. */
public class PushHistoryTest extends PushCase {

	/** Receives a push and waits until it is saved. */
	private static void receive(long id, String type) {
		// Counting before delivery lets the wait tell when this push has been stored, since
		// saved() reads the whole table on every call.
		int before = saved().size();
		deliver(id, type);
		waitFor(() -> saved().size() > before);
	}

	private static String row(ListView list, int position, int id) {
		// Asks the adapter for a fresh row view, with no view to recycle, and reads the text view
		// with the given id from it, so rows are readable even when not laid out.
		return text(list.getAdapter().getView(position, null, list), id);
	}

	@Test
	public void historyListsPushesNewestFirstAndOpensThem() {
		chosen(1, 0);
		receive(7, "TEXT");
		// Received second, so it is expected at position 0 below, with the text push at position
		// 1.
		receive(9, "GAS_PRICES");

		PushHistoryActivity history = fromMenu(R.string.module_push, PushHistoryActivity.class);
		ListView list = history.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Fuel prices changed", row(list, 0, R.id.type));
		assertEquals("Text message", row(list, 1, R.id.type));
		// The date column is the day the push arrived, which here is today, in dd.MM.yyyy.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), row(list, 1, R.id.date));

		// Position 1 is the older text push 7, so the message screen it opens shows that message's
		// title.
		shadowOf(list).performItemClick(1);
		MessageActivity message = follow(history, MessageActivity.class);
		assertEquals("Winter tyres", ((TextView) message.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void emptyHistoryShowsItsMessage() {
		chosen(1, 0);
		PushHistoryActivity history = fromMenu(R.string.module_push, PushHistoryActivity.class);

		View empty = history.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No messages received yet.", ((TextView) empty.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void imageAndPricesRowsOpenTheirScreens() throws Exception {
		chosen(1, 0);
		server.put("images/wash.png", png());
		// Prices first and image second, so below the image push is row 0 and the prices push is
		// row 1.
		receive(9, "GAS_PRICES");
		receive(8, "IMAGE");
		PushHistoryActivity history = fromMenu(R.string.module_push, PushHistoryActivity.class);

		shadowOf(history.getListView()).performItemClick(0);
		ImageActivity image = follow(history, ImageActivity.class);
		assertEquals("New car wash", ((TextView) image.findViewById(R.id.title)).getText().toString());
		ImageView picture = (ImageView) image.findViewById(R.id.image);
		// The picture is fetched from the server after the screen opens, so the test waits for the
		// drawable instead of checking it at once.
		waitFor(() -> picture.getDrawable() != null);

		shadowOf(history.getListView()).performItemClick(1);
		// The prices row starts the changed prices screen rather than a push screen.
		Intent prices = startedIntent(history, ChangedPricesActivity.class);
		GasPrices extra = prices.getParcelableExtra(ChangedPricesActivity.EXTRA_GAS_PRICES);
		// Index 1 is diesel, whose new price in MESSAGES is 1.274, so the parsed prices travel
		// whole in the parcelable extra.
		assertEquals(1.274f, extra.getPrices()[1].getNewPrice(), 0f);
	}

	@Test
	public void pushTileOpensTheHistory() {
		chosen(1, 0);
		// PushHistoryActivity is the fourth argument here, and tile 3 is the one clicked below, so
		// index 3 matches in both.
		DashActivity dash = dash(null, null, null, PushHistoryActivity.class, null, null, null);

		tile(dash, 3).performClick();
		follow(dash, PushHistoryActivity.class);
	}

	@Test
	public void unknownTypeIsListedButShowsAToast() {
		chosen(1, 0);
		// Writes a row directly with a type the app has no screen for, skipping delivery, then
		// releases the helper.
		Utils.getHelper(RuntimeEnvironment.getApplication()).getPushDataDao().create(new Push("video", "{}"));
		OpenHelperManager.releaseHelper();
		PushHistoryActivity history = fromMenu(R.string.module_push, PushHistoryActivity.class);

		assertEquals("Other", row(history.getListView(), 0, R.id.type));
		// Drains the queue of started activities so the check after the click only sees what the
		// click started.
		while (shadowOf(history).getNextStartedActivity() != null) {
			// what the dashboard started before
		}
		shadowOf(history.getListView()).performItemClick(0);
		assertEquals("This message cannot be opened.", toast());
		// The toast is the only reaction; no screen is started for the unknown type.
		assertNull(shadowOf(history).getNextStartedActivity());
	}
}
