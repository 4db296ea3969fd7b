/*
 * Follows the app's first start. The splash either shows its no-network panel or starts
 * LanguageActivity, and on that screen's result opens the dashboard or finishes. Tests read the
 * splash's request with peekNextStartedActivity, which leaves it queued for follow. They then hand
 * the language screen's result back with receiveResult, as the system would. pause, stop and
 * restart on the controller play the splash's lifecycle while the language screen is on top.
 */
package pridaza.petrol.dash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.SplashActivity;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.settings.LanguageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

	@Test
	public void aFirstStartWithNetworkOpensTheLanguageScreen() {
		SplashActivity splash = launch(SplashActivity.class);
		follow(splash, LanguageActivity.class);
		// The "launched" preference is set on the first start.
		assertTrue(prefs().getBoolean("launched", false));
	}

	@Test
	public void savingLanguageAndCountryOpensTheDashboardWithItsSevenDefaultTiles() {
		SplashActivity splash = launch(SplashActivity.class);
		Intent request = shadowOf(splash).peekNextStartedActivity();
		LanguageActivity language = follow(splash, LanguageActivity.class);
		((RadioGroup) language.findViewById(R.id.lang_radio_group)).check(1);
		((RadioGroup) language.findViewById(R.id.country_radio_group)).check(2);
		shadowOf(language).clickMenuItem(R.id.action_save);
		assertTrue(language.isFinishing());
		assertEquals("1", prefs().getString("language", null));
		assertEquals("2", prefs().getString("country", null));
		assertEquals(new Locale("en", "HR"), Locale.getDefault());

		// Fed the saved result, the splash finishes and opens the dashboard.
		shadowOf(splash).receiveResult(request, shadowOf(language).getResultCode(), shadowOf(language).getResultIntent());
		assertTrue(splash.isFinishing());
		DashboardTest.assertTiles(follow(splash, DashActivity.class), DashboardTest.DEFAULT_TILES);
	}

	@Test
	public void backOnTheLanguageScreenLeavesTheApp() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		Intent request = shadowOf(splash).peekNextStartedActivity();
		LanguageActivity language = follow(splash, LanguageActivity.class);
		// The splash is paused and stopped, as it would be behind the language screen.
		controller.pause().stop();
		language.onBackPressed();
		// As the system returns: the splash starts again, then gets the result.
		controller.restart();
		// Back gives RESULT_CANCELED with no data, and the splash then finishes without starting
		// anything.
		shadowOf(splash).receiveResult(request, shadowOf(language).getResultCode(), null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(language).getResultCode());
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void backOnTheLanguageScreenAfterTurningThePhoneLeavesTheApp() {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		Intent request = shadowOf(controller.get()).peekNextStartedActivity();
		LanguageActivity language = follow(controller.get(), LanguageActivity.class);
		controller.pause().stop();
		// Turned while the language screen is open: the splash behind it is made anew.
		SplashActivity splash = controller.recreate().get();
		language.onBackPressed();
		controller.restart();
		shadowOf(splash).receiveResult(request, shadowOf(language).getResultCode(), null);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aFirstStartWithoutNetworkShowsThePanelAndTryAgainGoesOnOnceTheNetworkIsBack() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network info makes the splash treat the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SplashActivity splash = launch(SplashActivity.class);
		ViewGroup panel = (ViewGroup) splash.findViewById(R.id.no_internet_frame);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The try-again button is found by its text among the panel's direct children.
		for (int i = 0; i < panel.getChildCount(); i++) {
			View child = panel.getChildAt(i);
			if (child instanceof Button && ((Button) child).getText().equals(splash.getString(R.string.try_again))) {
				child.performClick();
			}
		}
		// With the network back, the panel hides and the language screen opens.
		assertEquals(View.GONE, panel.getVisibility());
		follow(splash, LanguageActivity.class);
	}
}
