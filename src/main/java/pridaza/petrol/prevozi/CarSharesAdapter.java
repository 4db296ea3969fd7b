package pridaza.petrol.prevozi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pridaza.petrol.R;
import pridaza.petrol.prevozi.api.CarShare;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the car share search. The item id is the car share's id, which the list passes on to
 * the detail screen.
 */
public class CarSharesAdapter extends ArrayAdapter<CarShare>
{
    private LayoutInflater mInflater;
    private int mResource;
    private DateFormat mDateFormat;
    private NumberFormat mPriceFormat;

    public CarSharesAdapter(Context context, int resource, List<CarShare> objects)
    {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        // Same day and time pattern as the detail screen, e.g. "Fri, 8.2., 10:00".
        mDateFormat = new SimpleDateFormat("E, d.M., k:mm");
        mPriceFormat = NumberFormat.getCurrencyInstance(new Locale("sl", "SI"));
    }

    @Override
    public long getItemId(int position)
    {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        if (v == null)
        {
            v = mInflater.inflate(mResource, parent, false);
        }
        CarShare share = getItem(position);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(share.getFrom() + " - " + share.getTo());

        // A missing time or a zero price is hidden, as on the detail screen. Recycled rows may
        // have them hidden, so both are shown again when present.
        TextView time = (TextView) v.findViewById(R.id.time);
        if (share.getDate_iso8601() != null)
        {
            time.setText(mDateFormat.format(share.getDate_iso8601()));
            time.setVisibility(View.VISIBLE);
        }
        else
        {
            time.setVisibility(View.GONE);
        }

        TextView price = (TextView) v.findViewById(R.id.price);
        if (share.getPrice() != (float) 0.0)
        {
            price.setText(mPriceFormat.format(share.getPrice()));
            price.setVisibility(View.VISIBLE);
        }
        else
        {
            price.setVisibility(View.GONE);
        }
        return v;
    }
}
