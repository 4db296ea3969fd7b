/*
 * Base class for Robolectric tests of the app: each test starts a replacement server and ends by
 * releasing database helpers, and the static helpers launch activities, follow the intents they
 * start, set preferences and drive menus. Background requests either complete while waitFor runs
 * the main looper, or are held with holdRequests and released with send in the order they were
 * made.
 */
package pridaza.petrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.essentials.modules.Module;
import replacement.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the replacement server with no data, and ways to drive the app as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		server = ReplacementServer.start(null);
	}

	/** Activities that keep the database helper past a test would hand it to the next one. */
	@After
	public void closeDatabase() throws Exception {
		// Reads OpenHelperManager's private static counter by reflection and releases the helper
		// once per count, so a test that left two activities holding it drops to 0 before the next
		// test.
		Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
		count.setAccessible(true);
		while (count.getInt(null) > 0) {
			OpenHelperManager.releaseHelper();
		}
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** As after the first start: language and country chosen (indexes into Constants), nothing else seen. */
	protected static void chosen(int language, int country) {
		// Both indexes are saved as strings, so chosen(0, 0) stores "0" for language and country;
		// commit writes at once, so the next launched activity reads them.
		prefs().edit().putBoolean("launched", true).putString("language", "" + language)
				.putString("country", "" + country).commit();
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		// setup() takes the activity through create, start, resume and visible, so the returned
		// activity is on screen.
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Opens the activity that the given one started last, as the system would; fails when it started another. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Building from the started intent passes its extras to the new activity.
		return Robolectric.buildActivity(type, startedIntent(from, type)).setup().get();
	}

	/** The intent of the activity that the given one started last; fails when it started none or another. */
	protected static Intent startedIntent(Activity from, Class<? extends Activity> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// Compares class names, so a started activity of another class fails here rather than at a
		// later cast.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The dashboard, with a saved layout when given: the module (by its activity) of each slot, null for the add tile. */
	protected static DashActivity dash(Class<?>... modules) {
		// With no modules the saved layout is left as it is.
		if (modules.length > 0) {
			StringBuilder layout = new StringBuilder();
			for (Class<?> module : modules) {
				// For dash(A.class, null) this builds [{"class_name":"...A"},null], so slot 0
				// holds A and slot 1 the add tile.
				layout.append(layout.length() == 0 ? "[" : ",");
				layout.append(module == null ? "null" : "{\"class_name\":\"" + module.getName() + "\"}");
			}
			prefs().edit().putString("dash", layout + "]").commit();
		}
		return launch(DashActivity.class);
	}

	protected static Fragment tileFragment(DashActivity dash, int slot) {
		// Tiles are found by the tag "dash" plus the slot, so slot 0 is "dash0".
		return dash.getSupportFragmentManager().findFragmentByTag("dash" + slot);
	}

	protected static View tile(DashActivity dash, int slot) {
		return tileFragment(dash, slot).getView();
	}

	/** Opens a module's screen as a user does: the dashboard's side menu, then the item of the module with that title. */
	protected static <T extends Activity> T fromMenu(int moduleTitle, Class<T> type) {
		DashActivity dash = launch(DashActivity.class);
		clickModuleInMenu(dash, moduleTitle);
		return follow(dash, type);
	}

	/** Opens the dashboard's side menu and clicks the item of the module with that title. */
	protected static void clickModuleInMenu(DashActivity dash, int moduleTitle) {
		dash.findViewById(R.id.toggler).performClick();
		ListView menu = (ListView) dash.findViewById(R.id.list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Titles are string resource ids compared as ints; every item with that title is
			// clicked.
			if (((Module) menu.getAdapter().getItem(i)).getTitle() == moduleTitle) {
				shadowOf(menu).performItemClick(i);
			}
		}
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper until the condition holds, while background requests go on; fails after 10 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs the queued main-thread work, such as results posted back from background
			// requests; the 20 ms sleep then gives those background threads time before the next
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Holds the app's requests from now on: none is sent until the test runs it. */
	protected static List<Runnable> holdRequests() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask submitted after this call is queued in the list instead of run, so a
		// test can check the state while requests are pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Sends the held requests in the order they were made (a cancelled one sends nothing). */
	protected static void send(List<Runnable> held) {
		// Takes from the front until the list is empty, so a request added while another runs is
		// also sent, after those already queued.
		while (!held.isEmpty()) {
			held.remove(0).run();
		}
	}
}
