package pridaza.petrol.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.urbanairship.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import pridaza.petrol.AppTest;
import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.gas_prices.ChangedPricesActivity;
import pridaza.petrol.push.model.GasPrices;
import pridaza.petrol.push.model.Push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: a GCM push is fetched from the server, saved to the history and shown as a notification. */
public class PushTest extends AppTest {

	static final String MESSAGES = "{"
			+ "\"7\":{\"title\":\"Winter tyres\",\"message\":\"Fit them before 15 November.\"},"
			+ "\"8\":{\"title\":\"New car wash\",\"image\":\"/images/wash.png\"},"
			+ "\"9\":{\"prices\":[{\"name\":\"gas95\",\"old_price\":1.339,\"new_price\":1.359},"
			+ "{\"name\":\"diesel\",\"old_price\":1.291,\"new_price\":1.274}]}}";

	@Before
	public void newProcess() {
		// The last push id lives in a static field that a new process starts at 0.
		GcmPushReceiver.PUSH_ID = 0;
		server.put("messages.json", MESSAGES);
	}

	/** Delivers a push as GCM does: only while the app is registered, i.e. while push is enabled. */
	static void deliver(long id, String type) {
		if (!PushManager.isPushEnabled()) {
			return;
		}
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).setPackage(app.getPackageName())
				.putExtra("msg", Long.toString(id)).putExtra("type", type);
		app.sendBroadcast(intent);
	}

	static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	static List<Push> saved() {
		List<Push> pushes = Utils.getHelper(RuntimeEnvironment.getApplication()).getPushDataDao().queryForAll();
		OpenHelperManager.releaseHelper();
		return pushes;
	}

	long fetches() {
		return server.log().stream().filter(l -> l.contains("/message/get-push-message")).count();
	}

	@Test
	public void textPushIsSavedAndNotifiedAndOpensTheMessage() {
		chosen(1, 0);
		deliver(7, "text");
		waitFor(() -> notifications().size() == 1);

		assertTrue(server.log().get(0), server.log().get(0).contains("message_id=7"));
		Notification n = notifications().get(0);
		assertEquals("Winter tyres", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Fit them before 15 November.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("text", saved().get(0).getType());

		Intent intent = opens(n);
		assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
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
		assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
		Intent intent = opens(n);
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("image", saved().get(0).getType());
	}

	@Test
	public void imagePushWithoutItsPictureIsStillNotified() {
		chosen(1, 0);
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
		ViewGroup lines = (ViewGroup) n.bigContentView.apply(RuntimeEnvironment.getApplication(), parent)
				.findViewById(R.id.frame);
		assertEquals(2, lines.getChildCount());
		assertEquals("Petrol 95", text(lines.getChildAt(0), R.id.gas));
		assertEquals(String.format("%+.3f \u20ac", 0.02f), text(lines.getChildAt(0), R.id.diff));
		assertEquals(String.format("%.3f \u20ac", 1.274f), text(lines.getChildAt(1), R.id.price));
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
		deliver(7, "TEXT");
		waitFor(() -> true);

		assertEquals(1, fetches());
		assertEquals(1, saved().size());
		assertEquals(1, notifications().size());
	}

	@Test
	public void noPushWhileNotificationsAreOffOrOutsideSlovenia() {
		turnsPushOff(prefs().edit().putString("country", "2"));
		turnsPushOff(prefs().edit().putString("country", "0").putBoolean("notifications_enable", false));
		turnsPushOff(prefs().edit().putBoolean("notifications_enable", true).putBoolean("notifications_text", false)
				.putBoolean("notifications_image", false).putBoolean("notifications_gas_price", false));
		deliver(7, "TEXT");
		waitFor(() -> true);

		assertEquals(0, fetches());
		assertTrue(notifications().isEmpty());
	}

	private static void turnsPushOff(SharedPreferences.Editor change) {
		change.commit();
		// As the settings screen does when one of these preferences changes.
		PetrolApp.handleNotifications(prefs());
		assertFalse(PushManager.isPushEnabled());
	}

	/** A real 40x20 PNG picture. */
	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
