/*
 * Home-screen widget provider that shows one fuel price per widget instance. For each widget id,
 * makeRequest reads the selected country index and that widget's own fuel key from default shared
 * preferences and asks the app API for the country's prices. The result callback picks the top
 * entry of the chosen fuel's list and passes it to updateAppWidget, which builds the RemoteViews
 * and a click intent into GasPricesActivity. makeRequest also draws the widget right away without
 * prices, so the layout and click target exist before the asynchronous answer arrives.
 */
package pridaza.petrol.gas_prices.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.gas_prices.GasPricesActivity;
import pridaza.petrol.gas_prices.model.Country;
import pridaza.petrol.gas_prices.model.Gas;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GasPricesSmallWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "GasPricesSmallWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets its own request, so widgets configured with different fuels are refreshed
        // independently.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            makeRequest(context, appWidgetManager, appWidgetId);
        }
    }

    public static void makeRequest(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a string and parsed to an index into COUNTRY_CODES and LANG_CODES; a missing
        // preference falls back to index 0, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        final int country = Integer.parseInt(prefs.getString("country", "0"));
        // The fuel key is stored per widget, e.g. id 7 reads "gas7"; when it is absent no request
        // is sent and only the empty render below happens.
        final String fuelType = prefs.getString(String.format("gas%d", appWidgetId), null);
        if (fuelType != null) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("market", Constants.LANG_CODES[country]));
            PetrolApp.get().getApi().gasPrices(TAG, Constants.COUNTRY_CODES[country], new Request.OnApiResult<ResponseSingle<Country>>() {
                @Override
                public void onApiResult(ResponseSingle<Country> response) {
                    Country c = response.getResult();
                    Gas fuel = null;
                    // A null result, a null values map or no list for this fuel key all raise
                    // NullPointerException here, which leaves fuel null so the widget is drawn
                    // without a price.
                    try {
                        List<Gas> values = c.getValues().get(fuelType);
                        // Reverse natural ordering of Gas puts the element that compares greatest
                        // at index 0, and that element is the one displayed.
                        Collections.sort(values, Collections.<Gas>reverseOrder());
                        fuel = values.get(0);
                    } catch (NullPointerException ex) {
                    }
                    updateAppWidget(context, appWidgetManager, appWidgetId, fuelType, fuel, c != null ? c.getCurrency() : null);
                }
            }, new Request.OnApiError() {
                @Override
                public void onApiError(pridaza.petrol.api.Error error) {
                    updateAppWidget(context, appWidgetManager, appWidgetId, fuelType, null, null);
                }
            });
        }
        // Runs immediately after the request is queued, not after it finishes; the later callback
        // redraws the widget with data or again without it.
        updateAppWidget(context, appWidgetManager, appWidgetId, fuelType, null, null);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String fuelType, Gas fuel, String currency) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_gas_prices_small);
        // Without both values the text views keep whatever the layout defines.
        if (fuelType != null && fuel != null) {
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            views.setTextViewText(R.id.fuel, Utils.getGasNames(context).get(fuelType));
            // Three decimals in the default locale, e.g. 1.4 becomes "1.400".
            views.setTextViewText(R.id.value, String.format("%.3f", fuel.getPrice()));
            views.setTextViewText(R.id.currency, currency);
            // The date is the moment of rendering, not a time taken from the response.
            views.setTextViewText(R.id.date, dateFormat.format(new Date()));
        }

        Intent intent = new Intent(context, GasPricesActivity.class);
        intent.putExtra("default_gas", fuelType);
        // PendingIntent matching ignores extras but compares data, so encoding the intent as its
        // own URI gives each fuel key a distinct PendingIntent; otherwise FLAG_UPDATE_CURRENT with
        // request code 0 would overwrite default_gas for every widget.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setOnClickPendingIntent(R.id.frame, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
