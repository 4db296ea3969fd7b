/*
 * Spinner adapter whose items are maps from a DateTime to its label, where an empty map marks a
 * loading row. getItemViewType splits rows into the two kinds and isEnabled disables the loading
 * rows. getView and getDropDownView show the label stored under the map's first key, and drop-down
 * loading rows use a separate layout.
 */
package pridaza.petrol.prevozi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import pridaza.petrol.R;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.List;

public class DateAdapter extends ArrayAdapter<HashMap<DateTime,String>>
{
    private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_LOADING = 1;

    LayoutInflater mInflater;

    public DateAdapter(Context context, List<HashMap<DateTime,String>> objects)
    {
        super(context, R.layout.spinner_row_date, objects);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Returning false makes the list ask isEnabled for each row instead of treating every row as
     * selectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return getItemViewType(i) == VIEW_TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount(){
        return 2;
    }

    /**
     * An item with at least one entry is a date row; an empty map is the loading placeholder.
     */
    @Override
    public int getItemViewType(int position) {
        return (getItem(position).entrySet().size() > 0) ? VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView v = (TextView) convertView;
        if (v == null)
        {
            v = (TextView) mInflater.inflate(R.layout.spinner_item_date, parent, false);
        }
        HashMap<DateTime,String> item = getItem(position);
        // The label is the value under the first key in the map's iteration order, so an item is
        // meant to hold a single entry.
        DateTime keys[] = new DateTime[item.keySet().size()];
        item.keySet().toArray(keys);
        v.setText(item.get(keys[0]));
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // A recycled view is reused only when its class matches the row type: date rows expect a
        // TextView root, loading rows a LinearLayout.
        if (v == null || (getItemViewType(position) == VIEW_TYPE_ITEM && !(v instanceof TextView)) ||
                (getItemViewType(position) == VIEW_TYPE_LOADING && !(v instanceof LinearLayout)))
        {
            if (getItemViewType(position) == VIEW_TYPE_ITEM)
            {
                v = mInflater.inflate(R.layout.spinner_row_date, parent, false);
            }
            else
            {
                v = mInflater.inflate(R.layout.spinner_row_loading, parent, false);
            }
        }
        if (getItemViewType(position) == VIEW_TYPE_ITEM)
        {
            HashMap<DateTime,String> item = getItem(position);
            DateTime keys[] = new DateTime[item.keySet().size()];
            item.keySet().toArray(keys);
            TextView text = (TextView) v;
            text.setText(item.get(keys[0]));
        }
        return v;
    }
}
