/*
 * Shows a dialog listing ways to share, built from a one-row adapter of title and icon resources.
 * The station id passed in the fragment arguments is read in onCreate and kept for the click
 * handler. Tapping the first row starts TellerActivity, forwarding that station id when one was
 * given. Any tap then dismisses the dialog.
 */
package pridaza.petrol.teller;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;

public class ShareDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    public static final String ARGS_STATION = "gas_station";

    private ListView mListView;
    private ShareAdapter mAdapter;

    /**
     * Stays null when the dialog was created without arguments or without the ARGS_STATION key;
     * the teller screen is then opened with no station extra.
     */
    private String mGasStation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Dialog);
        Bundle args = getArguments();
        if (args != null) {
            mGasStation = args.getString(ARGS_STATION, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is used because the fragment is shown as a dialog; setStyle in onCreate has
        // already chosen its theme.
        getDialog().setTitle(R.string.share_with);
        View v = inflater.inflate(R.layout.dialog_share, container, false);
        mListView = (ListView) v.findViewById(R.id.list);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is attached here, after onCreateView, because mListView is only found during
        // inflation.
        mAdapter = new ShareAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is an index into ShareAdapter.mItems. Only position 0, the single row, has
        // an action; any other position falls straight through to dismiss.
        switch (position) {
            case 0:
                Intent tellerIntent = new Intent(getActivity(), TellerActivity.class);
                if (mGasStation != null) {
                    tellerIntent.putExtra(TellerActivity.EXTRA_GAS_STATION, mGasStation);
                }
                startActivity(tellerIntent);
                break;
        }
        dismiss();
    }

    private class ShareAdapter extends BaseAdapter {


        private LayoutInflater mInflater;
        /**
         * Rows in display order; the position passed to onItemClick is an index into this array.
         */
        private final Item<?>[] mItems = {
                new Item<>(R.string.share_teller, R.drawable.ic_teller_invert, DashActivity.class),
        };

        public ShareAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Item<?> getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given; otherwise list_view_share is inflated, and its
            // root must be a TextView for these casts to hold.
            TextView v = (TextView) convertView;
            if (convertView == null) {
                v = (TextView) mInflater.inflate(R.layout.list_view_share, parent, false);
            }
            Item<?> item = getItem(position);
            v.setText(item.title);
            // The icon sits to the left of the text at its intrinsic size; the zeros leave the
            // other three sides without a drawable.
            v.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
            return v;
        }

        /**
         * One row's data: the string and drawable resource ids and an Activity class.
         */
        private class Item<T extends Activity> {

            private int title, icon;
            private Class<T> activity;

            public Item(int title, int icon, Class<T> activity) {
                this.title = title;
                this.icon = icon;
                this.activity = activity;
            }
        }
    }
}
