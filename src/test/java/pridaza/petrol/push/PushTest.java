/*
 * Covers what happens when a GCM push arrives. The app asks the server for the message by id,
 * stores it with a lower-case type, and posts one notification whose content intent opens the
 * screen for that type. Each test delivers a push, waits on the notification or the stored rows,
 * then inspects the notification extras, its big content view or its saved intent. Separate tests
 * cover a missing picture, a repeated id, and the preferences that turn push off so that nothing
 * is fetched or shown.
 */
package pridaza.petrol.push;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.gas_prices.ChangedPricesActivity;
import pridaza.petrol.push.model.GasPrices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A GCM push is fetched from the server, saved to the history and shown as a notification. */
public class PushTest extends PushCase {

	static Intent opens(Notification n) {
		// Reads back the intent the notification's pending intent was built from, through the
		// Robolectric shadow, so tests can check its target activity and extras.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void textPushIsSavedAndNotifiedAndOpensTheMessage() {
		chosen(1, 0);
		// The type is sent in lower case here and in upper case elsewhere, and the stored type is
		// lower case either way: text, image, gas_prices.
		deliver(7, "text");
		waitFor(() -> notifications().size() == 1);

		// The server log records method, path and form parameters, so this shows the id from the
		// broadcast was passed on to the fetch.
		assertTrue(server.log().contains("POST /message/get-push-message {message_id=7}"));
		Notification n = notifications().get(0);
		assertEquals("Winter tyres", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Fit them before 15 November.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("text", saved().get(0).getType());

		Intent intent = opens(n);
		assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
		// Builds the target screen from that same intent, showing that the intent alone carries
		// what the screen needs.
		MessageActivity screen = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		assertEquals("Winter tyres", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals("Fit them before 15 November.", ((TextView) screen.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void imagePushShowsThePictureOnceItLoads() throws Exception {
		chosen(1, 0);
		server.put("images/wash.png", png());
		deliver(8, "IMAGE");
		waitFor(() -> notifications().size() == 1);

		Notification n = notifications().get(0);
		assertEquals("New car wash", n.extras.getString(Notification.EXTRA_TITLE));
		// The big picture style only has a picture because the bytes at message 8's image path
		// were served above.
		assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
		Intent intent = opens(n);
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("image", saved().get(0).getType());
	}

	@Test
	public void imagePushWithoutItsPictureIsStillNotified() {
		chosen(1, 0);
		// No image is put on the server here, so the picture cannot be loaded, yet a notification
		// is still expected, just without EXTRA_PICTURE.
		deliver(8, "IMAGE");
		waitFor(() -> notifications().size() == 1);

		assertFalse(notifications().get(0).extras.containsKey(Notification.EXTRA_PICTURE));
	}

	@Test
	public void gasPricesPushListsEachPriceAndOpensTheChangedPrices() {
		chosen(1, 0);
		deliver(9, "GAS_PRICES");
		waitFor(() -> notifications().size() == 1);

		Notification n = notifications().get(0);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// Applies the remote big view into a throwaway parent so its price rows can be inspected
		// like ordinary views.
		ViewGroup lines = (ViewGroup) n.bigContentView.apply(RuntimeEnvironment.getApplication(), parent)
				.findViewById(R.id.frame);
		assertEquals(2, lines.getChildCount());
		assertEquals("Petrol 95", text(lines.getChildAt(0), R.id.gas));
		// Petrol 95 went from 1.339 to 1.359, so the difference is 0.02, shown with an explicit
		// sign by %+ as +0.020.
		assertEquals(String.format("%+.3f \u20ac", 0.02f), text(lines.getChildAt(0), R.id.diff));
		assertEquals(String.format("%.3f \u20ac", 1.274f), text(lines.getChildAt(1), R.id.price));
		// Diesel fell from 1.291 to 1.274, and a fall is coloured state_opened.
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.state_opened),
				((TextView) lines.getChildAt(1).findViewById(R.id.diff)).getCurrentTextColor());

		Intent intent = opens(n);
		assertEquals(ChangedPricesActivity.class.getName(), intent.getComponent().getClassName());
		GasPrices prices = intent.getParcelableExtra(ChangedPricesActivity.EXTRA_GAS_PRICES);
		assertEquals("diesel", prices.getPrices()[1].getName());
		assertEquals("gas_prices", saved().get(0).getType());
	}

	@Test
	public void repeatedPushIdIsDropped() {
		chosen(1, 0);
		deliver(7, "TEXT");
		waitFor(() -> saved().size() == 1);
		// The second delivery of id 7 must be ignored; the push for 9 follows so there is a later
		// row to wait for.
		deliver(7, "TEXT");
		deliver(9, "GAS_PRICES");
		waitFor(() -> saved().size() >= 2);
		// Once two rows exist, waits another 300 ms so a late duplicate of 7 would have had time
		// to be stored before the count.
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() >= end);

		assertEquals(2, saved().size());
		// Row 1 is the prices push, so the repeated 7 added nothing in between.
		assertEquals("gas_prices", saved().get(1).getType());
	}

	@Test
	public void noPushWhileNotificationsAreOffOrOutsideSlovenia() {
		// Each step changes one more setting and reapplies them all: country 2, then notifications
		// disabled, then notifications enabled but with all three kinds switched off.
		turnsPushOff(prefs().edit().putString("country", "2"));
		turnsPushOff(prefs().edit().putString("country", "0").putBoolean("notifications_enable", false));
		turnsPushOff(prefs().edit().putBoolean("notifications_enable", true).putBoolean("notifications_text", false)
				.putBoolean("notifications_image", false).putBoolean("notifications_gas_price", false));
		// With push disabled, deliver broadcasts nothing, so neither the server log nor the
		// notification manager may show anything.
		deliver(7, "TEXT");
		waitFor(() -> true);

		assertTrue(server.log().isEmpty());
		assertTrue(notifications().isEmpty());
	}

	private static void turnsPushOff(SharedPreferences.Editor change) {
		change.commit();
		// As the settings screen does when one of these preferences changes.
		PetrolApp.handleNotifications(prefs());
		// Checked after every step, not only the last, so each setting on its own must turn push
		// off.
		assertFalse(PushManager.isPushEnabled());
	}
}
