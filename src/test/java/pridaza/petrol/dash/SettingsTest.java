/*
 * Checks the settings screen: language and country changes, the result that makes the dashboard
 * restart, and the push switch. open builds SettingsActivity from a given intent. screen idles the
 * main looper and then reads the PreferenceFragment in android.R.id.content. Tests call screen
 * again after a country change because the fragment shown afterwards lacks preferences the first
 * one had.
 */
package pridaza.petrol.dash;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.settings.SettingsActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

	static SettingsActivity open(Intent intent) {
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	static PreferenceFragment screen(SettingsActivity settings) {
		shadowOf(getMainLooper()).idle();
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void aLanguageChangeFromTheSettingsTileRestartsTheDashboardInTheNewLocale() {
		chosen(0, 0);
		DashActivity dash = DashboardTest.dashAfterTutorial();
		tile(dash, 4).performClick();
		Intent request = shadowOf(dash).getNextStartedActivity();
		SettingsActivity settings = open(request);
		((ListPreference) screen(settings).findPreference("language")).setValue("1");
		settings.onBackPressed();
		assertEquals(new Locale("en", "SI"), Locale.getDefault());

		// The settings result goes back to the dashboard with the request that started it, and the
		// dashboard finishes and starts a new one.
		shadowOf(dash).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertTrue(dash.isFinishing());
		DashboardTest.assertTiles(follow(dash, DashActivity.class), DashboardTest.DEFAULT_TILES);
	}

	@Test
	public void aLanguageChangeAfterTurningTheSettingsScreenIsTakenByTheNewScreenOnly() {
		chosen(0, 0);
		// recreate stands for turning the phone, and the change is made on the new screen.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
		((ListPreference) screen(settings).findPreference("language")).setValue("1");
		assertEquals(new Locale("en", "SI"), Locale.getDefault());
		// The result of the new screen carries the locale-changed flag.
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra(SettingsActivity.RESULT_DATA_LOCALE_CHANGED, false));
	}

	@Test
	public void notificationsAreShownForSloveniaOnlyAndTheirSwitchTurnsPushOnAndOff() {
		chosen(0, 0);
		DashActivity dash = DashboardTest.dashAfterTutorial();
		clickModuleInMenu(dash, R.string.module_settings);
		SettingsActivity settings = follow(dash, SettingsActivity.class);
		TwoStatePreference notifications = (TwoStatePreference) screen(settings).findPreference("notifications_enable");
		assertTrue(PushManager.isPushEnabled());
		notifications.setChecked(false);
		assertFalse(PushManager.isPushEnabled());
		notifications.setChecked(true);
		assertTrue(PushManager.isPushEnabled());

		((ListPreference) screen(settings).findPreference("country")).setValue("3");
		PreferenceFragment serbia = screen(settings);
		assertNull(serbia.findPreference("notifications_enable"));
		// Losing the switch also turns push off.
		assertFalse(PushManager.isPushEnabled());
		ListPreference gas = (ListPreference) serbia.findPreference("gas");
		// The second fuel entry is the diesel2 string.
		assertEquals(settings.getString(R.string.gas_diesel2), gas.getEntries()[1]);
		assertNotNull(serbia.findPreference("language"));
	}
}
