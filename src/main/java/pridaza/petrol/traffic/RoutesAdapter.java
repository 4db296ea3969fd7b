/*
 * Adapter that turns each saved route into one list row. Its items are per-route location lists
 * that run parallel to mRoutes: index i in both lists must be the same route, because the row text
 * reads the item while the ID and alarm time read the route. A row shows the first location as the
 * origin and the last as the destination, with the stops in between on a bold "Preko:" line. The
 * route's time appears as H:mm when one is set.
 */
package pridaza.petrol.traffic;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pridaza.petrol.R;
import pridaza.petrol.traffic.db.model.Location;
import pridaza.petrol.traffic.db.model.Route;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Array adapter for presenting traffic routes data.
 *
 */
public class RoutesAdapter extends ArrayAdapter<List<Location>> {

    private LayoutInflater mInflater;
    /**
     * Same order and length as the item lists handed to the superclass; getItemId and getView
     * index both lists by the same position.
     */
    private List<Route> mRoutes;
    private DateFormat mTimeFormat;

    public RoutesAdapter(Context context, List<Route> routes, List<List<Location>> objects) {
        super(context, 0, objects);

        mRoutes = routes;
        mInflater = LayoutInflater.from(context);
        // 24-hour format with no leading zero on the hour, for example 7:05 or 17:30, in the
        // device's default time zone.
        mTimeFormat = new SimpleDateFormat("H:mm");
    }

    @Override
    public long getItemId(int position) {
        // Returning the route's database ID means list click handlers receive the route ID rather
        // than the row index.
        return mRoutes.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Rows are recycled, so the visibility of every optional view below is set explicitly in
        // both branches.
        if (v == null) {
            v = mInflater.inflate(R.layout.list_item_routes, parent, false);
        }

        List<Location> locations = getItem(position);
        final int size = locations.size();

        TextView origin = (TextView) v.findViewById(R.id.origin);
        TextView destination = (TextView) v.findViewById(R.id.destination);

        // With two or more locations the row reads origin, arrow, destination; with fewer, the
        // origin and the arrow are hidden.
        if (size > 0) {
            origin.setText(locations.get(0).getLocation());
        }
        if (size > 1) {
            destination.setText(locations.get(size - 1).getLocation());
            v.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
            origin.setVisibility(View.VISIBLE);
        } else {
            ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
            arrow.setVisibility(View.GONE);
            origin.setVisibility(View.GONE);
        }

        TextView via = (TextView) v.findViewById(R.id.via);
        if (size > 2) {
            StringBuilder sb = new StringBuilder("<b>Preko:</b> ");
            // Only the inner stops are joined, skipping the first and the last. For example, A, B,
            // C, D gives "Preko: B, C", and Html.fromHtml renders the label in bold.
            for (int i = 1; i < size - 1; i++) {
                if (i > 1) {
                    sb.append(", ");
                }
                sb.append(locations.get(i).getLocation());
            }

            via.setText(Html.fromHtml(sb.toString()));
            via.setVisibility(View.VISIBLE);
        } else {
            via.setVisibility(View.GONE);
        }

        TextView time = (TextView) v.findViewById(R.id.alarm);
        Route route = mRoutes.get(position);
        // TIME_DISABLED marks a route with no alarm; any other value is passed to Date as epoch
        // milliseconds.
        if (route.getTime() != Route.TIME_DISABLED) {
            time.setText(mTimeFormat.format(new Date(route.getTime())));
            time.setVisibility(View.VISIBLE);
        } else {
            time.setVisibility(View.GONE);
        }

        return v;
    }

}
