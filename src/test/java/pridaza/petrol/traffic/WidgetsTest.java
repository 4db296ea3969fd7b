/*
 * Checks the traffic widgets: the home-screen events widget, from route choice through its list
 * service to the tap its provider handles, and the dashboard tiles. ShadowAppWidgetManager hosts
 * the widget, and the test plays the launcher by hand, running the RemoteViewsFactory and sending
 * the provider's list-item broadcast itself. The single event sits at MIDWAY, on the
 * Ljubljana–Kranj route.
 */
package pridaza.petrol.traffic;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.traffic.event.EventsActivity;
import pridaza.petrol.traffic.event.TraficEventActivity;
import pridaza.petrol.traffic.widget.EventsAppWidgetProvider;
import pridaza.petrol.traffic.widget.EventsWidgetService;
import pridaza.petrol.traffic.widget.SelectRouteActivity;
import pridaza.petrol.traffic.widget.dash.TrafficDashWidget1x1;
import pridaza.petrol.traffic.widget.dash.TrafficWidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WidgetsTest extends TrafficCase {

	@Test
	public void homeWidgetShowsTheEventsOfTheChosenRoute() {
		Context app = RuntimeEnvironment.getApplication();
		saveRoute("Kranj", "Ljubljana", -1L);
		// Saved second, this route is row 1 of the choice list below.
		long route = saveRoute("Ljubljana", "Kranj", -1L);
		events(event(7, MIDWAY[0], MIDWAY[1], "Zastoj", "Jam at Medvode"));
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int widget = shadowOf(manager).createWidget(EventsAppWidgetProvider.class, R.layout.widget_events);

		SelectRouteActivity select = Robolectric.buildActivity(SelectRouteActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
		// Choosing row 1 ends the activity with RESULT_OK and the widget id, as a widget
		// configuration screen must.
		shadowOf(select.getListView()).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(widget, shadowOf(select).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The widget's views update only after the choice, so the test polls for the origin.
		waitFor(() -> "Ljubljana".equals(text(shadowOf(manager).getViewFor(widget), R.id.origin)));
		assertEquals("Kranj", text(shadowOf(manager).getViewFor(widget), R.id.destination));

		// The home screen fills the widget's list from its service, then a tap on a row comes back to the provider.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(EventsWidgetService.class).create().get()
				.onGetViewFactory(new Intent().putExtra("route_id", route).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		// Drives the factory as a host does: onCreate, then onDataSetChanged loads the rows before
		// getCount.
		rows.onCreate();
		rows.onDataSetChanged();
		assertEquals(1, rows.getCount());
		// Applies the RemoteViews into a throwaway FrameLayout to inflate a real view whose text
		// can be read.
		assertEquals("Jam at Medvode", text(rows.getViewAt(0).apply(app, new FrameLayout(app)), R.id.text));
		// Sends the broadcast that a tapped list row would send, carrying the event and route ids.
		app.sendBroadcast(new Intent(app, EventsAppWidgetProvider.class).setAction(EventsAppWidgetProvider.ACTION_LIST_ITEM)
				.putExtra("event_id", 7L).putExtra("route_id", route));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TraficEventActivity.class.getName(), event.getComponent().getClassName());
		assertEquals(route, event.getLongExtra("route_ed", 0));
	}

	/** A tap on the row of a widget with no route yet comes back to the provider, which opens the route choice for it. */
	@Test
	public void aWidgetWithoutARouteOpensTheRouteChoice() {
		Context app = RuntimeEnvironment.getApplication();
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(EventsAppWidgetProvider.class, R.layout.widget_events);
		// The tap carries only the widget id and no route id.
		app.sendBroadcast(new Intent(app, EventsAppWidgetProvider.class).setAction(EventsAppWidgetProvider.ACTION_LIST_ITEM)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent choice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SelectRouteActivity.class.getName(), choice.getComponent().getClassName());
		assertEquals(widget, choice.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	/** Left while it loads, the large tile loads its route and events when one comes back. */
	@Test
	public void theTrafficTileLoadsAfterLeavingAndComingBack() {
		saveRoute("Ljubljana", "Kranj", -1L);
		events(event(7, MIDWAY[0], MIDWAY[1], "Zastoj", "Jam at Medvode"));
		chosen(0, 0);
		prefs().edit().putBoolean("dashTutHasBeenShown", true)
				.putString("dash", "[{\"class_name\":\"" + TrafficActivity.class.getName() + "\"},null,null,null,null,null,null]").commit();
		ActivityController<DashActivity> controller = Robolectric.buildActivity(DashActivity.class);
		// The dashboard starts its loads during setup, but they stay unanswered, as if the user
		// left at once.
		slowly(() -> controller.setup());
		controller.pause().stop().restart().start().resume();
		waitFor(() -> "1 event".equals(text(tile(controller.get(), 0), R.id.count)));
	}

	@Test
	public void dashboardTilesShowTheNextRouteAndOpenIt() {
		// One hour is 3 600 000 ms. The route due in one hour comes before the one due in two, and
		// the third route has no time.
		long hour = 60 * 60 * 1000;
		saveRoute("Kranj", "Ljubljana", System.currentTimeMillis() + 2 * hour);
		long next = saveRoute("Ljubljana", "Kranj", System.currentTimeMillis() + hour);
		saveRoute("Ljubljana", "Celje", -1L);
		events(event(7, MIDWAY[0], MIDWAY[1], "Zastoj", "Jam at Medvode"));
		// The weather is below zero at the start; together with the one traffic event, the big
		// tile counts two.
		weather(-2);
		chosen(0, 0);
		prefs().edit().putBoolean("dashTutHasBeenShown", true).commit();
		// The first two slots hold traffic tiles: the first is drawn large and the second as the
		// 1x1 tile.
		DashActivity dash = dash(TrafficActivity.class, TrafficActivity.class, null, null, null, null, null);

		Fragment big = tileFragment(dash, 0);
		assertEquals(TrafficWidget.class, big.getClass());
		assertEquals("Ljubljana", text(big.getView(), R.id.from));
		assertEquals("Kranj", text(big.getView(), R.id.to));
		waitFor(() -> "2 events".equals(text(big.getView(), R.id.count)));
		big.getView().findViewById(R.id.click_handler).performClick();
		// The big tile opens the events of the soonest timed route, the one due in an hour.
		assertEquals(next, follow(dash, EventsActivity.class).getIntent().getLongExtra("route_id", 0));

		Fragment small = tileFragment(dash, 1);
		assertEquals(TrafficDashWidget1x1.class, small.getClass());
		small.getView().performClick();
		follow(dash, TrafficActivity.class);
	}
}
