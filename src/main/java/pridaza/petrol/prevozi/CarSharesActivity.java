/*
 * Searches for ride shares and lists the results. onCreate turns the optional from, to and date
 * extras into query parameters and sends a GET to the search endpoint for the given search type.
 * The response listener parses the reply into CarShares with Gson. It then shows a "no transports"
 * message for an empty list, or a CarSharesAdapter otherwise. Tapping a row opens CarShareActivity
 * for that row's id.
 */
package pridaza.petrol.prevozi;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import pridaza.petrol.R;
import pridaza.petrol.api.CustomParseRequest;
import pridaza.petrol.api.ErrorListenerNotification;
import pridaza.petrol.api.RequestManager;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.prevozi.api.CarShares;
import pridaza.petrol.prevozi.api.PrevoziApi;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Displays a list of carshares with their titles
 */
public class CarSharesActivity extends ListActivity {

    /**
     * Unlike the other extras, the search type is read unconditionally, because it fills the
     * endpoint path.
     */
    public static final String EXTRA_SEARCH_TYPE = "search_type";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_FROM_COUNTRY = "from_country";
    public static final String EXTRA_TO_COUNTRY = "to_country";
    public static final String EXTRA_DATE = "date";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prevozi_list);

        final Bundle extras = getIntent().getExtras();

        // Create a list of http parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // City and country are sent together. The country value is read even if its own key is
        // absent, in which case getString gives null.
        if (extras.containsKey(EXTRA_FROM)) {
            params.add(new BasicNameValuePair("f", extras.getString(EXTRA_FROM)));
            params.add(new BasicNameValuePair("fc", extras.getString(EXTRA_FROM_COUNTRY)));
        }
        if (extras.containsKey(EXTRA_TO)) {
            params.add(new BasicNameValuePair("t", extras.getString(EXTRA_TO)));
            params.add(new BasicNameValuePair("tc", extras.getString(EXTRA_TO_COUNTRY)));
        }
        if (extras.containsKey(EXTRA_DATE)) {
            params.add(new BasicNameValuePair("d", extras.getString(EXTRA_DATE)));
        }
        // exact=false is always appended, so the query is never empty. With only a date of
        // 2013-02-08, for example, it becomes "?d=2013-02-08&exact=false", form-encoded as UTF-8.
        params.add(new BasicNameValuePair("exact", "false"));
        final String paramsString = "?" + URLEncodedUtils.format(params, "UTF-8");

        // Send search request
        CustomParseRequest jsonObjectRequest = new CustomParseRequest(
                Request.Method.GET,
                PrevoziApi.API_SERVER
                + PrevoziApi.GET_SEARCH_CARSHARES.replace("{search_type}", extras.getString(EXTRA_SEARCH_TYPE)) + paramsString,
                null,
                carSharesResponse,
                new ErrorListenerNotification(this));
        RequestManager.getRequestQueue().add(jsonObjectRequest);
    }

    private Response.Listener<JSONObject> carSharesResponse = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
            // Manually configure Gson for parsing a date like "2013-02-08T10:00:00"
            JsonDeserializer<Date> DESERIALIZER = new JsonDeserializer<Date>() {
                @Override
                public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                        throws JsonParseException {

                    // Same quote-stripping date parsing as the detail screen; an unparseable date
                    // becomes null.
                    final DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    Date d = null;
                    try {
                        // Strip quotes
                        String s = json.toString();
                        s = s.substring(1, s.length() - 1);
                        d = df1.parse(s);
                    } catch (final ParseException e) {
                        e.printStackTrace();
                    }

                    return (json != null && d != null) ? d : null;
                }
            };
            final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, DESERIALIZER).create();

            CarShares carShares = GSON.fromJson(jsonObject.toString(), CarShares.class);

            // With an empty list, the progress bar is replaced by a message instead of setting an
            // adapter.
            if (carShares.getCarshare_list().size() == 0) {
                setErrorText(R.string.no_transports);
            } else {
                setListAdapter(new CarSharesAdapter(CarSharesActivity.this, R.layout.list_row_carshares, carShares.getCarshare_list()));
            }
        }
    };

    /**
     * Displays text instead of the ListView
     * @param stringId string resource id
     */
    private void setErrorText(final int stringId) {
        // Targets the list's empty view, so the message shows in place of the spinner.
        findViewById(R.id.emptyProgressBar).setVisibility(View.GONE);
        final TextView loadingText = (TextView) findViewById(R.id.emptyText);
        loadingText.setText(stringId);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final Intent intent = new Intent(CarSharesActivity.this, CarShareActivity.class);
        // The row id ListView reports comes from CarSharesAdapter and is passed on as the carshare
        // id to fetch.
        intent.putExtra(CarShareActivity.EXTRA_ID, id);
        startActivity(intent);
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
