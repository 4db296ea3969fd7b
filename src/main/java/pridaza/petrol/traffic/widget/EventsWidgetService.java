/*
 * Supplies the rows of the widget's event list. The provider starts this service with a route id
 * and a widget id; each factory keeps them and, on every data change, loads that route's events
 * from RouteEventsService. An event becomes a row whose fill-in intent carries its event and route
 * ids. With no route the list shows one row that opens route selection, and with no events it
 * shows one empty-notice row.
 */
package pridaza.petrol.traffic.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import pridaza.petrol.R;
import pridaza.petrol.traffic.event.EventsAdapter.ListEvent;
import pridaza.petrol.traffic.event.RouteEventsService;

import java.util.ArrayList;
import java.util.List;

public class EventsWidgetService extends RemoteViewsService {

	public static final String EXTRA_ROUTE_ID = "route_id";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// 0 means no route chosen; the provider passes 0 for widgets missing from the preference
		// map.
		long routeId = intent.getLongExtra(EXTRA_ROUTE_ID, 0L);
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		return new EventsWidgetRemoteViewFactory(this.getApplicationContext(),
				routeId, appWidgetId);
	}

	private class EventsWidgetRemoteViewFactory implements RemoteViewsFactory {

		private Context mContext;
		private long mRouteId;
		/**
		 * Set to an empty list in onCreate and reassigned to a non-null list on each
		 * onDataSetChanged, until onDestroy clears it.
		 */
		private List<ListEvent> mItems;
		private int mAppWidgetId;

		public EventsWidgetRemoteViewFactory(Context context, long routeId, int appWidgetId) {
			mContext = context;
			mRouteId = routeId;
			mAppWidgetId = appWidgetId;
		}

		@Override
		public int getCount() {
			// An empty list still reports one row, so getViewAt can show the no-route or
			// empty-notice placeholder at position 0.
			return mItems.size() == 0 ? 1 : mItems.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public RemoteViews getLoadingView() {
			return new RemoteViews(mContext.getPackageName(),
					R.layout.widget_traffic_list_loading);
		}

		@Override
		public RemoteViews getViewAt(int position) {
			Log.d("petrol", "position " + position);
			RemoteViews rv;

			// Checked before the list size, so route 0 shows the no-route row even though its list
			// is also empty.
			if (mRouteId == 0) { // No route selected
				rv = getNoRouteView();
			} else if (mItems.size() == 0) {
				rv = getEmptyView();
			} else {
				rv = new RemoteViews(mContext.getPackageName(),
						R.layout.widget_traffic_events_list_item);

				ListEvent item = mItems.get(position);

				rv.setTextViewText(R.id.text, item.getMessage());
				rv.setImageViewResource(R.id.icon, item.getIconResource());

				Bundle extras = new Bundle();
				extras.putLong(EventsAppWidgetProvider.EXTRA_EVENT_ID,
						item.getId());
				extras.putLong(EventsAppWidgetProvider.EXTRA_ROUTE_ID, mRouteId);

				Intent fillInIntent = new Intent();
				fillInIntent.putExtras(extras);

				// The fill-in is merged into the provider's ACTION_LIST_ITEM template, where the
				// sign of item.getId() picks the traffic or weather screen.
				rv.setOnClickFillInIntent(R.id.text, fillInIntent);
			}

			return rv;
		}

		private RemoteViews getEmptyView() {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_traffic_empty);

			return rv;
		}

		private RemoteViews getNoRouteView() {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_traffic_no_route);

			Bundle extras = new Bundle();
			extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

			Intent i = new Intent();
			i.putExtras(extras);

			// A row of the list takes no pending intent of its own. The widget id merges into the
			// provider's ACTION_LIST_ITEM template, which opens SelectRouteActivity for it.
			rv.setOnClickFillInIntent(R.id.text, i);

			return rv;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public void onCreate() {
			mItems = new ArrayList<ListEvent>();
		}

		@Override
		public void onDataSetChanged() {
			// Only positive route ids load events; 0 and negative ids keep an empty list. A null
			// result from RouteEventsService becomes an empty list, so getCount and getViewAt
			// never see null.
			if (mRouteId > 0) {
				mItems = RouteEventsService.getEvents(mContext, mRouteId);

				if (mItems == null) {
					mItems = new ArrayList<ListEvent>();
				}
			} else {
				mItems = new ArrayList<ListEvent>();
			}
		}

		@Override
		public void onDestroy() {
			// Drops the references when the host tears the factory down.
			mContext = null;
			mItems = null;
		}

	}

}
