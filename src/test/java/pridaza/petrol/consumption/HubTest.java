package pridaza.petrol.consumption;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;

import pridaza.petrol.R;
import pridaza.petrol.tutorials.ConsTutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HubTest extends ConsumptionAppTest {

	@Test
	public void hubShowsTheTutorialOnceAndFollowsTheCarChosenInTheSideMenu() throws Exception {
		chosen(0, 0);
		brands();
		car(5, 101, 1, 0);
		car(12, 301, 2, 0);
		ReportsActivity hub = launch(ReportsActivity.class);
		ConsTutorialActivity tutorial = follow(hub, ConsTutorialActivity.class);
		tutorial.findViewById(R.id.button_ok_tut).performClick();
		assertTrue(tutorial.isFinishing());

		ViewPager pager = (ViewPager) hub.findViewById(R.id.consumption_viewpager);
		assertEquals("Fuel", pager.getAdapter().getPageTitle(0));
		assertEquals("Expenses", pager.getAdapter().getPageTitle(1));
		assertEquals("Others", pager.getAdapter().getPageTitle(2));
		assertEquals("Audi A3 1.6", text(hub.getWindow().getDecorView(), R.id.title));

		ListView cars = (ListView) hub.findViewById(R.id.consumption_vehicles_list);
		assertEquals(2, cars.getCount());
		assertEquals("Renault Clio 1.6", cars.getItemAtPosition(1));
		cars.performItemClick(null, 1, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Renault Clio 1.6", text(hub.getWindow().getDecorView(), R.id.title));

		ReportsActivity again = launch(ReportsActivity.class);
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("Renault Clio 1.6", text(again.getWindow().getDecorView(), R.id.title));
	}
}
