/*
 * Configuration screen shown when a large gas price widget is placed. It lists every fuel name
 * from Utils.getGasNames in a multi-choice list, driven by done and discard buttons in the action
 * bar. Done needs exactly four checked fuels. Their map keys are joined with ';' and saved under
 * gas plus the widget id, and then GasPricesLargeWidgetProvider.makeRequest draws the widget from
 * that same key. The result starts as canceled and becomes OK only after the save.
 */
package pridaza.petrol.gas_prices.widget;

import android.app.ActionBar;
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
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Utils;

import java.util.Map;

public class GasPricesLargeConfigureActivity extends ListActivity {

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private FuelAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host drops the widget if this activity ends canceled, so leaving by back or discard
        // abandons the placement.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a widget id there is nothing to configure and no preference key to write.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        Map<String, String> fuelNames = Utils.getGasNames(this);
        mAdapter = new FuelAdapter(this, fuelNames);
        setListAdapter(mAdapter);

        // Lets several rows stay checked; getCheckedItemCount and getCheckedItemIds read that
        // state later.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        setActionButtons();
    }

    private void onComplete() {
        // Accepts exactly four; with any other count a toast asks for four items and the screen
        // stays open.
        if (getListView().getCheckedItemCount() == 4) {
            setAppWidget();
        }
        else {
            Toast.makeText(this, R.string.appwidget_configuration_activity_select_4_items, Toast.LENGTH_SHORT).show();
        }
    }

    private void setAppWidget() {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();

        // Ids come back only because FuelAdapter reports stable ids, and each id equals the row
        // position, so it indexes mKeys directly.
        long[] checkedItems = getListView().getCheckedItemIds();

        StringBuilder sb = new StringBuilder();
        // Keys are saved, not positions, so the stored value does not depend on list order; for
        // example, rows 0, 2, 3 and 5 give mKeys[0];mKeys[2];mKeys[3];mKeys[5].
        for (long item : checkedItems) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(mAdapter.mKeys[(int) item]);
        }

        // For widget id 17 the key is gas17, the key the provider reads. commit writes
        // synchronously, so the value is in place before makeRequest reads it.
        edit.putString(String.format("gas%d", mAppWidgetId), sb.toString());
        edit.commit();

        // Draws the widget at once rather than waiting for the next onUpdate.
        GasPricesLargeWidgetProvider.makeRequest(this, appWidgetManager, mAppWidgetId);

        // The host expects the widget id in the OK result.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    /**
     * Replaces the action bar title and home icon with a done/discard layout: done goes through
     * the count check in onComplete, and discard ends canceled.
     */
    private void setActionButtons() {
        LayoutInflater inflater = (LayoutInflater) getActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        final View actionBarView = inflater.inflate(R.layout.action_bar_edit_mode, null);

        actionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onComplete();
            }
        });

        actionBarView.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        ActionBar actionBar = getActionBar();
        // The second argument is the mask. Only the custom, title and home flags change: custom is
        // switched on, title and home off.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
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
     * Adapts the fuel-name map to the list: mKeys fixes one order for the keys, row i shows the
     * name for mKeys[i], and row i has id i.
     */
    private class FuelAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private String[] mKeys;

        private Map<String, String> mFuels;

        private FuelAdapter(Context context, Map<String, String> fuels) {
            mInflater = LayoutInflater.from(context);
            mFuels = fuels;

            mKeys = new String[mFuels.size()];
            // mKeys is sized to the map first, so toArray fills it in place in the key set's
            // iteration order.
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

        /**
         * Needed because ListView.getCheckedItemIds returns nothing unless the adapter declares
         * stable ids.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;

            // A recycled row is reused; only a new row inflates the platform check-box layout.
            if (v == null) {
                v = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, viewGroup, false);
            }

            TextView text = (TextView) v.findViewById(android.R.id.text1);
            text.setText(getItem(i));

            return v;
        }
    }
}
