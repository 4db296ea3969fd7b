package pridaza.petrol.promo;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadows.ShadowToast;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.essentials.modules.Module;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the promotions, feedback and share price tests: the dashboard in English, its side menu and tiles. */
abstract class PromoBase extends AppTest {

	/** Opens a module's screen as a user does: the dashboard's side menu, then the module's item. */
	static <T extends Activity> T fromMenu(int country, Class<T> type) {
		chosen(1, country);
		DashActivity dash = launch(DashActivity.class);
		dash.findViewById(R.id.toggler).performClick();
		ListView menu = (ListView) dash.findViewById(R.id.list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((Module) menu.getAdapter().getItem(i)).getActivity() == type) {
				shadowOf(menu).performItemClick(i);
			}
		}
		return follow(dash, type);
	}

	/** The dashboard with a saved layout: one module activity (or null) for each of the seven slots. */
	static DashActivity dash(int country, Class<?>... slots) {
		chosen(1, country);
		StringBuilder json = new StringBuilder("[");
		for (Class<?> slot : slots) {
			json.append(json.length() > 1 ? "," : "").append(slot == null ? "null" : "{\"class_name\":\"" + slot.getName() + "\"}");
		}
		prefs().edit().putString("dash", json.append("]").toString()).commit();
		return launch(DashActivity.class);
	}

	/** The tile view of a slot. */
	static View tile(DashActivity dash, int slot) {
		Fragment tile = dash.getSupportFragmentManager().findFragmentByTag("dash" + slot);
		return tile.getView();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
