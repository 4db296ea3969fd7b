/*
 * Autocomplete adapter that fetches place suggestions from the prevoz server as the user types.
 * The filter's performFiltering builds a query URL from the typed text and the optional country
 * code, sends it through the shared Volley queue and blocks until the JSON arrives. It then parses
 * the JSON with Gson into Suggestions. publishResults swaps the result list in and notifies the
 * view, and getCount and getItem read that list. The country code can be changed at any time and
 * applies to the next filtering.
 */
package pridaza.petrol.prevozi;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;

import pridaza.petrol.api.CustomParseRequest;
import pridaza.petrol.api.RequestManager;
import pridaza.petrol.prevozi.api.PrevoziApi;
import pridaza.petrol.prevozi.api.Suggestions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GeonamesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable
{
    private List<String> resultList = new ArrayList<String>();
    /**
     * Optional country filter; when null the country parameter is left out of the query.
     */
    private String mCountryCode;


    public GeonamesAutoCompleteAdapter(Context context, int textViewResourceId)
    {
        this(context, textViewResourceId, null);
    }

    public GeonamesAutoCompleteAdapter(Context context, int textViewResourceId, String country_code)
    {
        super(context, textViewResourceId);

        this.mCountryCode = country_code;
    }

    @Override
    public int getCount()
    {
        // resultList stays empty until the first filtering returns suggestions.
        return resultList.size();
    }

    @Override
    public String getItem(int index)
    {
        return resultList.get(index);
    }

    // função que determina o filtro específico das sugestões *filtragem de dados*.
    @Override
    public Filter getFilter()
    {
        Filter filter = new Filter()
        {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                if (results != null && results.count > 0)
                {
                    // Replaced here, on the UI thread that reads it, not on the filter thread.
                    resultList = (List<String>) results.values;
                    notifyDataSetChanged();
                }
                else
                {
                    // With no suggestions the previous list is kept, but the view is told its data
                    // is invalid.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();

                // A null constraint yields empty results with count 0.
                if (constraint != null)
                {
                    // Retrieve the autocomplete results.
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("query", constraint.toString()));

                    if (mCountryCode != null)
                    {
                        params.add(new BasicNameValuePair("country", mCountryCode));
                    }

                    String paramsString = "";
                    if (params != null)
                    {
                        // For the text ab with a country code set, this gives ?query=ab&country=
                        // followed by the code, URL-encoded as UTF-8.
                        paramsString = '?' + URLEncodedUtils.format(params, "utf-8");
                    }

                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    CustomParseRequest jsonObjectRequest = new CustomParseRequest(Request.Method.GET,
                            PrevoziApi.API_SERVER + PrevoziApi.GET_GEONAMES_LOOKUP + paramsString, null, future, future);
                    RequestManager.getRequestQueue().add(jsonObjectRequest);

                    // An interrupted wait or failed request leaves the results empty, so
                    // publishResults invalidates the list.
                    try {
                        // Blocks this filter worker thread until Volley delivers the response or
                        // error through the future; it must not run on the UI thread.
                        JSONObject response = future.get();
                        Gson g = new Gson();
                        Suggestions suggestions = g.fromJson(response.toString(), Suggestions.class);

                        filterResults.values = suggestions.getSuggestions();
                        filterResults.count = suggestions.getSuggestions().size();
                    } catch (InterruptedException | ExecutionException e) {

                    }
                }
                return filterResults;
            }
        };
        return filter;
    }


    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Called when a country spinner changes and takes effect from the next filtering.
     */
    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }
}
