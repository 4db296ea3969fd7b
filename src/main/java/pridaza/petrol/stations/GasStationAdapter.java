/*
 * Feeds gas stations to a list view, and each row shows a title, an address and an opened or
 * closed label. Until filterItems runs, rows come straight from the full array. After that they
 * come from a filtered and sorted list, and notifyDataSetChanged refreshes the view. Open state is
 * read from the timetable map keyed by station id.
 */
package pridaza.petrol.stations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import pridaza.petrol.R;
import pridaza.petrol.api.petrol.gas_station.GasStation;
import pridaza.petrol.api.petrol.gas_station.Timetable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Adapter of Gas Stations. Also has filter function, which allows you find gas station by name or address.
 */
public class GasStationAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private GasStation[] mGasStations;
	private Map<Long, Timetable> mTimetable;
	/**
	 * Null means no filter has been applied yet, and getCount and getItem switch on this.
	 */
	private List<GasStation> mFilteredStations;

	public GasStationAdapter(Context context, GasStation[] gasStations, Map<Long, Timetable> timetable) {
		mContext = context;
		mGasStations = gasStations;
		mTimetable = timetable;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mFilteredStations != null ? mFilteredStations.size() : mGasStations.length;
	}

	@Override
	public GasStation getItem(int position) {
		return mFilteredStations != null ? mFilteredStations.get(position) : mGasStations[position];
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public boolean hasStableIds() {
		// Ids are the stations' own ids, so they stay the same across filtering and sorting.
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Recycled row views are reused, and only new rows are inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_gas_station, parent, false);
		}

		GasStation gs = getItem(position);

		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setText(gs.getTitle());

		TextView address = (TextView) convertView.findViewById(R.id.address);
		address.setText(gs.getLocation().getAddress());

		TextView openState = (TextView) convertView.findViewById(R.id.open_state);
        // A station with no timetable entry is shown as closed.
        if(mTimetable.containsKey(gs.getId())) {
            if (mTimetable.get(gs.getId()).getOtCalculated().isOpen()) {
                openState.setText(R.string.opened);
                openState.setTextColor(mContext.getResources().getColor(R.color.state_opened));
            } else {
                openState.setText(R.string.closed);
                openState.setTextColor(mContext.getResources().getColor(R.color.state_closed));
            }
        } else {
            openState.setText(R.string.closed);
            openState.setTextColor(mContext.getResources().getColor(R.color.state_closed));
        }
		return convertView;
	}

	public void filterItems(List<String> filters, String searchQuery, boolean onlyOpened,
	                        Comparator<GasStation> comparator) {
		int count = mGasStations.length;
		// Each call rebuilds the list from the full array, so successive filters never stack.
		mFilteredStations = new ArrayList<GasStation>(count);
		if (searchQuery != null) {
			// An empty query is treated as no query. Otherwise it is lowercased once so each
			// comparison ignores case; for example, "Main" matches the address "12 MAIN ST".
			if (searchQuery.isEmpty()) {
				searchQuery = null;
			} else {
				searchQuery = searchQuery.toLowerCase();
			}
		}

		for (int i = 0; i < count; i++) {
			GasStation gs = mGasStations[i];
			Timetable tt = mTimetable.get(gs.getId());
			// A station is kept only if it passes all three checks. It must carry every requested
			// property id (null filters skip this), contain the query in its title or address,
			// and, when onlyOpened is set, have a timetable marked open.
			if (filters == null || (gs.getPropertiesIds().containsAll(filters))) {
				if (searchQuery == null || gs.getTitle().toLowerCase().contains(searchQuery) ||
						gs.getLocation().getAddress().toLowerCase().contains(searchQuery)) {
					if (!onlyOpened || (tt != null && tt.getOtCalculated().isOpen())) {
						mFilteredStations.add(gs);
					}
				}
			}
		}
		// Sorting runs after filtering, so the comparator sees only the stations that were kept.
		Collections.sort(mFilteredStations, comparator);
		notifyDataSetChanged();
	}
}
