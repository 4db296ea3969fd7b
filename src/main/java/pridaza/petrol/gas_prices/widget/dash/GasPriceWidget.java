/*
 * Dashboard tile that shows the current price of the user's preferred fuel. createView picks a
 * layout from the tile's rows and cols; onViewCreated makes the whole tile clickable and starts
 * the price request, and the result callback sorts the fuel's list and fills the text views
 * through populateView. mCountry is set when the request starts and later read by populateView to
 * choose the number format. onStop cancels any pending request under the tile's unique tag.
 */
package pridaza.petrol.gas_prices.widget.dash;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.gas_prices.GasPricesActivity;
import pridaza.petrol.gas_prices.model.Country;
import pridaza.petrol.gas_prices.model.Gas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class GasPriceWidget extends WidgetFragment implements View.OnClickListener {

    private static final String TAG = "GasPriceWidget";

    private int mCountry;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        // Only 1x1 and 2x1 (rows x cols) have layouts; any other size returns null.
        if (rows == 1 && cols == 1) {
            v = inflater.inflate(R.layout.dash_widget_gas_prices_1x1, container, false);
        } else if (rows == 2 && cols == 1) {
            v = inflater.inflate(R.layout.dash_widget_gas_prices_1x2, container, false);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(this);
        makeGasPricesRequest();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), GasPricesActivity.class);
        // Started from the host activity so the result arrives there, keyed by this tile's request
        // code.
        getActivity().startActivityForResult(intent, getRequest());
    }

    @Override
    public void onStop(){
        super.onStop();
        // Uses the same tag passed to gasPrices, so only this tile's requests are cancelled.
        PetrolApp.get().getApi().cancel(getUniqueTag());
    }

    private void populateView(String gasType, Gas gas, String currency) {
        View v = getView();
        TextView gasTypeView = (TextView) v.findViewById(R.id.gas_type);
        TextView priceView = (TextView) v.findViewById(R.id.price);
        TextView currencyView = (TextView) v.findViewById(R.id.currency);
        gasTypeView.setText(gasType);
        // The price pattern depends on the country index, so populateView relies on
        // makeGasPricesRequest having set mCountry first.
        priceView.setText(String.format(Constants.GAS_COUNTRY_FORMAT[mCountry], gas.getPrice()));
        currencyView.setText(currency);
    }

    private void makeGasPricesRequest() {
        getLoader().showProgress();
        // Read at request time, so a country change takes effect on the next request.
        mCountry = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "0"));
        PetrolApp.get().getApi().gasPrices(getUniqueTag(), Constants.COUNTRY_CODES[mCountry], new Request.OnApiResult<ResponseSingle<Country>>() {
            @Override
            public void onApiResult(ResponseSingle<Country> response) {
                // getActivity() and getView() are used below and are only available while the
                // fragment is attached.
                if (isAdded()) {
                    Map<String, ArrayList<Gas>> values = response.getResult().getValues();
                    // Falls back to "gas95" when the user has not chosen a fuel.
                    String def = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("gas", "gas95");
                    String gasType = Utils.getGasNames(getActivity()).get(def);
                    ArrayList<Gas> gases = values.get(def);
                    // Reverse natural ordering of Gas puts the greatest element at index 0, which
                    // is shown.
                    Collections.sort(gases, Collections.<Gas>reverseOrder());
                    populateView(gasType, gases.get(0), response.getResult().getCurrency());
                    // Hides the loader only after the text views are filled.
                    getLoader().setVisibility(View.GONE);
                } else {
                    getLoader().showMessage(R.string.dash_widget_error, false);
                }
            }
        }, new Request.OnApiError() {
            @Override
            public void onApiError(pridaza.petrol.api.Error error) {
                // Errors are logged and the tile shows an error message instead of a price.
                Log.e(TAG, error.getMessage());
                getLoader().showMessage(R.string.dash_widget_error, false);
            }
        });
    }
}
