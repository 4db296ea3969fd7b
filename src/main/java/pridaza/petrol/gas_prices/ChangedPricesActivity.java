/*
 * Shows a table of fuel price changes passed in through the launching intent. onCreate reads the
 * parcelable GasPrices extra, and populateTable adds one inflated row per GasPrice. Each row shows
 * the display name mapped from the price's name, plus the old price, new price and difference,
 * formatted with the country format picked from preferences. onStart and onStop start and end
 * analytics tracking, and the Up button goes to the parent activity and logs an event.
 */
package pridaza.petrol.gas_prices;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.push.model.GasPrice;
import pridaza.petrol.push.model.GasPrices;

import java.util.Map;

public class ChangedPricesActivity extends Activity {

    public static final String EXTRA_GAS_PRICES = "gas_prices";

    private GasPrices mGasPrices;
    private TableLayout mTableLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changed_prices);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry extras holding a GasPrices under EXTRA_GAS_PRICES,
        // because populateTable uses mGasPrices without a null check.
        mGasPrices = getIntent().getExtras().getParcelable(EXTRA_GAS_PRICES);

        mTableLayout = (TableLayout)findViewById(R.id.table);
        populateTable();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                FlurryAgent.logEvent("Changed price up");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void populateTable() {
        final GasPrice[] prices = mGasPrices.getPrices();
        final LayoutInflater inflater = LayoutInflater.from(this);
        final Map<String, String> gasNames = Utils.getGasNames(this);
        for (final GasPrice price : prices) {
            final String gasName = price.getName();
            // The price's name is only a lookup key, and the row displays whatever value
            // Utils.getGasNames maps it to.
            addRow(inflater, gasNames.get(gasName), price);
        }
    }

    private void addRow(final LayoutInflater inflater, final String gasName, final GasPrice price) {
        // Passing the table as parent with attachToRoot false gives the row the table's layout
        // params; the row is attached separately at the end of addRow.
        final TableRow row = (TableRow)inflater.inflate(R.layout.table_row_changed_prices, mTableLayout, false);

        final TextView gasText = (TextView)row.findViewById(R.id.gas);
        gasText.setText(gasName);

        // The country preference is stored as a string and defaults to "0". The parsed value is
        // used as an index into GAS_COUNTRY_FORMAT, so it must be a valid position in that array.
        final int country = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("country", "0"));

        final TextView oldPriceText = (TextView)row.findViewById(R.id.old_price);
        // Each price uses the country's format pattern followed by a space and a euro sign.
        oldPriceText.setText(String.format(Constants.GAS_COUNTRY_FORMAT[country] + " \u20ac", price.getOldPrice()));

        final TextView newPriceText = (TextView)row.findViewById(R.id.new_price);
        newPriceText.setText(String.format(Constants.GAS_COUNTRY_FORMAT[country] + " \u20ac", price.getNewPrice()));

        final TextView diffText = (TextView)row.findViewById(R.id.diff);
        // Example: an old price of 1.30 and a new price of 1.35 give a diff of about 0.05, which
        // gets a "+" prefix and the state_closed colour.
        final float diff = price.getNewPrice() - price.getOldPrice();
        diffText.setText(String.format(Constants.GAS_COUNTRY_FORMAT[country] + " \u20ac", diff));
        // The "+" is added after formatting because the format writes a sign only for negative
        // values. A zero diff keeps the row's default colour.
        if (diff > 0f) {
            diffText.setText("+" + diffText.getText());
            diffText.setTextColor(getResources().getColor(R.color.state_closed));
        } else if (diff < 0f) {
            diffText.setTextColor(getResources().getColor(R.color.state_opened));
        }

        mTableLayout.addView(row);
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
}
