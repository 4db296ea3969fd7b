/*
 * Configuration screen for a small gas price widget. It shows a plain list of fuel names from
 * Utils.getGasNames, and a single tap picks the fuel. The tap saves that fuel's map key under gas
 * plus the widget id, calls GasPricesSmallWidgetProvider.makeRequest for the widget and returns
 * OK. Leaving any other way returns canceled, and the host then drops the widget.
 */
package pridaza.petrol.gas_prices.widget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.essentials.Utils;

import java.util.Map;

public class GasPricesSmallConfigureActivity extends ListActivity {

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private FuelAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that backing out of the list counts as canceled.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a widget id there is no preference key to write.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        Map<String, String> fuelNames = Utils.getGasNames(this);
        mAdapter = new FuelAdapter(this, fuelNames);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(String.format("gas%d", mAppWidgetId), mAdapter.mKeys[position]);
        edit.commit();

        GasPricesSmallWidgetProvider.makeRequest(this, appWidgetManager, mAppWidgetId);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.endAnalyticsTracking(this);
    }

    /**
     * Maps rows to keys the same way: row i shows the name for mKeys[i]. Only the clicked position
     * is used, so stable ids are not declared.
     */
    private class FuelAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private String[] mKeys;

        private Map<String, String> mFuels;

        private FuelAdapter(Context context, Map<String, String> fuels) {
            mInflater = LayoutInflater.from(context);
            mFuels = fuels;

            mKeys = new String[mFuels.size()];
            fuels.keySet().toArray(mKeys);
        }

        @Override
        public int getCount() {
            return mKeys.length;
        }

        @Override
        public String getItem(int i) {
            return mFuels.get(mKeys[i]);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;

            if (v == null) {
                // simple_list_item_1 has no check box, because one tap completes the choice.
                v = mInflater.inflate(android.R.layout.simple_list_item_1, viewGroup, false);
            }

            TextView text = (TextView) v.findViewById(android.R.id.text1);
            text.setText(getItem(i));

            return v;
        }
    }
}
