/*
 * Turns a list of ListEvent items, traffic or weather alike, into ListView rows with a title and
 * an icon. It keeps the caller's list itself, so add changes that list and then tells the view to
 * redraw. Item ids come from each event's getId, and EventsActivity uses them to choose the detail
 * screen.
 */
package pridaza.petrol.traffic.event;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pridaza.petrol.R;

import java.util.List;

public class EventsAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<ListEvent> mItems;

	public EventsAdapter(Context context, List<ListEvent> objects) {
		mContext = context;
		mItems = objects;
		init();
	}

	private void init() {
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused; a new row is inflated only when convertView is null.
		if (v == null) {
			v = mInflater.inflate(R.layout.list_item_traffic_event, parent, false);
		}

		ListEvent e = getItem(position);

		TextView text = (TextView) v.findViewById(R.id.title);
		text.setText(e.getMessage());

		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		icon.setImageResource(e.getIconResource());

		return v;
	}

	public boolean contains(ListEvent item) {
		// Relies on the items' equals, which is how callers skip duplicate weather events.
		return mItems.contains(item);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ListEvent getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	public void add(ListEvent e) {
		mItems.add(e);
		notifyDataSetChanged();
	}

	/**
	 * The common shape of traffic and weather entries; this adapter uses only the message, the
	 * icon and the id.
	 */
	public interface ListEvent {
		public String getMessage();
		public SpannableStringBuilder getNotification();
		public int getIconResource();
		public long getId();
	}
}
