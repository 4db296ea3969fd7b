package pridaza.petrol.promo;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pridaza.petrol.AppTest;

/** Helpers of the promotions, feedback and share price tests. */
abstract class PromoBase extends AppTest {

	/** Opens a module's screen as the side menu does, in English for the given country. */
	static <T extends Activity> T open(int country, Class<T> type) {
		chosen(1, country);
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type).putExtra("from_sliding_menu_extra", true);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
