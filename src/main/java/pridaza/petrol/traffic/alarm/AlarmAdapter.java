/*
 * Adapts traffic events to one-line list rows for the alarm screen, each built from the event's
 * getVzrok and getCesta values.
 */
package pridaza.petrol.traffic.alarm;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pridaza.petrol.R;
import pridaza.petrol.api.traffic.model.Event;

import java.util.List;

public class AlarmAdapter extends ArrayAdapter<Event> {

	private LayoutInflater mInflater;

	public AlarmAdapter(Context context, List<Event> objects) {
		super(context, 0, objects);

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Inflates a new row only when the list has no recycled view to reuse.
		if (v == null) {
			v = mInflater.inflate(R.layout.list_item_event_alert, parent, false);
		}

		TextView text = (TextView) v.findViewById(R.id.text);
		
		Event e = getItem(position);

		SpannableStringBuilder item = new SpannableStringBuilder();

		item.append(e.getVzrok());
		item.append(": ");
		// The white span is set over the first value and the separator before the second value is
		// appended.
		item.setSpan(new ForegroundColorSpan(Color.WHITE), 0, item.length(), 0);

		item.append(e.getCesta());

		text.setText(item);

		return v;
	}

}
