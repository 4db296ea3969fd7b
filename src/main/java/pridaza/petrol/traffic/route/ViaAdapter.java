/*
 * A list adapter over via stop strings, each wrapped in a ListItem. Construction appends an empty
 * item when the list is empty or its last value has text. getView binds each value to a
 * ButtonEditText row. getItems returns the non-empty values in order.
 */
package pridaza.petrol.traffic.route;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import pridaza.petrol.R;
import pridaza.petrol.view.ButtonEditText;

import java.util.ArrayList;
import java.util.List;

public class ViaAdapter extends BaseAdapter {

	private List<ListItem> mItems = new ArrayList<ListItem>();
	private LayoutInflater mInflater;

	public ViaAdapter(Context context, List<String> objects) {

		for (String s : objects) {
			mItems.add(new ListItem(s));
		}

		// After the loop getCount equals objects.size(), so an empty list gets one empty item
		// without reading objects.get(-1), and {"A"} becomes {"A",""}.
		if ((getCount() < 8 && objects.size() == 0) || (!objects.get(objects.size() - 1).equals(""))) {
			add(new ListItem(""));
		}

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.list_item_traffic_via, parent, false);
		}
		((ButtonEditText) v).setText(getItem(position).value);

		return v;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ListItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes when items before it are removed.
		return position;
	}

	public void add(ListItem item) {
		mItems.add(item);
		notifyDataSetChanged();
	}

	public void remove(ListItem item) {
		// ListItem does not override equals, so only this exact object is removed.
		mItems.remove(item);
		notifyDataSetChanged();
	}

	public ArrayList<String> getItems() {
		ArrayList<String> items = new ArrayList<String>();

		for (ListItem i : mItems) {
			String v = i.value;
			// Empty entries, such as the trailing placeholder, are left out.
			if (!v.equals("")) {
				items.add(v);
			}
		}

		return items;

	}

	private class ListItem {
		private String value;

		public ListItem(String value) {
			this.value = value;
		}
	}
}
