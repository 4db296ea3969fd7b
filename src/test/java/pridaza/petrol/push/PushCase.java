/*
 * Sets up and supports the push tests. Before each test it resets the receiver's last push id and
 * puts three sample messages on the server. Tests then call deliver to broadcast a GCM message
 * carrying an id and a type. They read the outcome through notifications, which the notification
 * manager shadow recorded, and saved, which holds the rows in the push table. deliver only has an
 * effect once the app has enabled push.
 */
package pridaza.petrol.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.urbanairship.push.PushManager;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import pridaza.petrol.AppTest;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.push.model.Push;

import static org.robolectric.Shadows.shadowOf;

/** Push tests: messages on the server, GCM delivery, and what the app saved and posted. */
public abstract class PushCase extends AppTest {

	/**
	 * Message bodies keyed by id. 7 is plain text. 8 has an image path that tests may or may not
	 * serve. 9 lists two price changes: one up, 1.339 to 1.359, and one down, 1.291 to 1.274.
	 */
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
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).setPackage(app.getPackageName())
				.putExtra("msg", Long.toString(id)).putExtra("type", type));
	}

	static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	static List<Push> saved() {
		List<Push> pushes = Utils.getHelper(RuntimeEnvironment.getApplication()).getPushDataDao().queryForAll();
		// Releases the helper that getHelper acquired, so each call leaves the helper's use count
		// where it found it.
		OpenHelperManager.releaseHelper();
		return pushes;
	}

	/** A real 40x20 PNG picture. */
	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
