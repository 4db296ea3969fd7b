/*
 * ArrayAdapter for filter rows that shows each Filter's getVal() text in a list_item_filter row,
 * reusing recycled rows through the base class.
 */
package pridaza.petrol.stations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pridaza.petrol.R;
import pridaza.petrol.api.petrol.gas_station.Filter;

import java.util.ArrayList;

/**
 * Rows of the side-menu filter list. The row layout's root is a checkable TextView, so the list's
 * multiple choice mode shows which filters are checked.
 */
public class FilterAdapter extends ArrayAdapter<Filter> {

    public FilterAdapter(Context context, ArrayList<Filter> filters) {
        super(context, R.layout.list_item_filter, filters);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row; the cast holds only while the layout's root
        // is a TextView, and otherwise throws ClassCastException.
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The label, instead of the toString() ArrayAdapter would show.
        view.setText(getItem(position).getVal());
        return view;
    }
}
