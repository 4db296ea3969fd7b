/*
 * Tests the home-screen shortcut widget. addWidget places a widget through the shadowed
 * AppWidgetManager and opens its configure screen with the widget id. It then picks a module row
 * and returns the widget's view as drawn after configuring. tap clicks that view and returns the
 * class of the activity it started.
 */
package pridaza.petrol.dash;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.dashboard.widget.ModulesConfigureActivity;
import pridaza.petrol.dashboard.widget.ModulesWidgetProvider;
import pridaza.petrol.settings.SettingsActivity;
import pridaza.petrol.traffic.event.AllEventsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModulesWidgetTest extends AppTest {

	/** Adds a shortcut widget to the home screen and picks the module of that title on its configure screen. */
	static View addWidget(String title) {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// createWidget hands back a new widget id bound to this provider and layout.
		int id = shadowOf(manager).createWidget(ModulesWidgetProvider.class, R.layout.appwidget_modules);
		ModulesConfigureActivity configure = Robolectric.buildActivity(ModulesConfigureActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		ListView list = configure.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by their text with no break, and if none matches, the isFinishing
			// assertion below fails.
			if (title.equals(DashboardTest.text(list, i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// A default of -1 makes the check fail when the result intent carries no id.
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return shadowOf(manager).getViewFor(id);
	}

	static String tap(View widget) {
		widget.findViewById(R.id.frame).performClick();
		// The widget starts its activity from the application, so the started intent is read from
		// the application's shadow.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theShortcutShowsTheChosenModuleAndOpensIt() {
		chosen(1, 1);
		View settings = addWidget("Settings");
		ImageView icon = (ImageView) settings.findViewById(R.id.image);
		// The icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.ic_module_settings, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(SettingsActivity.class.getName(), tap(settings));

		// A new language and country before the second widget; the Traffic shortcut opens
		// AllEventsActivity.
		chosen(0, 0);
		assertEquals(AllEventsActivity.class.getName(), tap(addWidget("Traffic")));
	}
}
