/*
 * Refreshes large gas price widgets. For each widget id it reads the saved fuel keys and the
 * chosen country from default preferences, asks the app API for that country's prices, and
 * rebuilds the widget from the answer. updateAppWidget draws one row per saved fuel, with the
 * newest price, the currency and a tap target that opens GasPricesActivity on that fuel. The
 * configure activity calls makeRequest right after saving, and onUpdate calls it for each id the
 * system passes.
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GasPricesLargeWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "GasPricesLargeWidgetProvider";

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            makeRequest(context, appWidgetManager, appWidgetId);
        }
    }

    public static void makeRequest(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The country is stored as a string index into Constants.COUNTRY_CODES; if none is saved,
        // "0" picks the first code.
        int country = Integer.parseInt(prefs.getString("country", "0"));
        final String fuelType = prefs.getString(String.format("gas%d", appWidgetId), null);

        // No request is made when this widget id has no saved fuels.
        if (fuelType != null) {
            PetrolApp.get().getApi().gasPrices(
                TAG,
                Constants.COUNTRY_CODES[country],
                new Request.OnApiResult<ResponseSingle<Country>>() {
                    @Override
                    public void onApiResult(ResponseSingle<Country> result) {
                        Country c = result.getResult();
                        // A missing country also gives a null currency, so updateAppWidget draws
                        // the empty layout.
                        updateAppWidget(context, appWidgetManager, appWidgetId, fuelType, c, c != null ? c.getCurrency() : null);
                    }
                },
                new Request.OnApiError() {
                    @Override
                    public void onApiError(pridaza.petrol.api.Error error) {
                        updateAppWidget(context, appWidgetManager, appWidgetId, fuelType, null, null);
                    }
                }
            );
        }

        // Runs whether or not a request was made; with a null country it only clears the rows and
        // pushes the layout.
        updateAppWidget(context, appWidgetManager, appWidgetId, fuelType, null, null);
    }

    /**
     * Builds a fresh RemoteViews and pushes it whole, so nothing from an earlier draw remains.
     * Rows and the date appear only when both fuelType and country are present.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String fuelType, Country country, String currency) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_gas_prices_normal);
        views.removeAllViews(R.id.items);

        if (fuelType != null && country != null) {
            String[] fuelTypes = fuelType.split(";");
            Map<String, String> fuelNames = Utils.getGasNames(context);

            for (final String s : fuelTypes) {
                try {
                    RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.appwidget_gas_prices_item);
                    List<Gas> values = country.getValues().get(s);
                    // Reverse update order puts the latest record at index 0. A fuel with no value
                    // list, or a record without an update date, throws NullPointerException. The
                    // catch skips that row, and the other fuels still render.
                    Collections.sort(values, Collections.reverseOrder());
                    Gas fuel = values.get(0);

                    item.setTextViewText(R.id.fuel, fuelNames.get(s));
                    // Three decimals, for example 1.4569 becomes 1.457; String.format uses the
                    // default locale, so the separator may be a comma.
                    item.setTextViewText(R.id.value, String.format("%.3f", fuel.getPrice()));
                    item.setTextViewText(R.id.currency, currency);

                    Intent intent = new Intent(context, GasPricesActivity.class);
                    intent.putExtra("default_gas", s);
                    // PendingIntents match by intent equality, which ignores extras. Giving each
                    // intent its own data URI keeps one PendingIntent per fuel, so
                    // FLAG_UPDATE_CURRENT cannot overwrite one row's default_gas with another's.
                    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                    item.setOnClickPendingIntent(R.id.frame, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                    views.addView(R.id.items, item);
                } catch (NullPointerException e) {

                }
            }

            // Shows the device's date at draw time, not the time the prices were updated.
            DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            views.setTextViewText(R.id.date, format.format(new Date()));
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
