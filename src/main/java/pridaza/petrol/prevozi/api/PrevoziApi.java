package pridaza.petrol.prevozi.api;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PrevoziApi {

    /**
     * Paths below are appended to this base, which the system property prevoz.api.url can replace.
     * The {search_type} and {id} parts must be replaced before a request is made.
     */
    public static final String API_SERVER = System.getProperty("prevoz.api.url", "https://prevoz.org/api");

    public static final String GET_SEARCH_CARSHARES = "/search/{search_type}/";
    public static final String GET_SEARCH_DATES = "/search_dates/sl/";
    public static final String GET_CARSHARE = "/carshare/{id}/";
    public static final String GET_GEONAMES_LOOKUP = "/geonames/lookup/";
    /** The form of submitCarShare is posted here. */
    public static final String POST_CARSHARE = "/carshare/";

    /**
     * Builds the form parameters for submitting a new CarShare.
     *
     * @param own car share details
     * @return list of form parameters
     */
    @SuppressLint("SimpleDateFormat")
	public static List<NameValuePair> submitCarShare(CarShare own) {
        // New formatters are created on each call because SimpleDateFormat instances are not
        // thread-safe. Both use the device's default time zone.
        DateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat tdf = new SimpleDateFormat("HH:mm");
        List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
        // The transport type is always sent as "0".
        paramPairs.add(new BasicNameValuePair("transptype", "0"));
        paramPairs.add(new BasicNameValuePair("transpfrom", own.getFrom()));
        paramPairs.add(new BasicNameValuePair("transpfromcountry", own.getFrom_country()));
        paramPairs.add(new BasicNameValuePair("transpto", own.getTo()));
        paramPairs.add(new BasicNameValuePair("transptocountry", own.getTo_country()));
        paramPairs.add(new BasicNameValuePair("transpdate", dtf.format(own.getDate_iso8601())));
        // Date and time come from the same Date. For example, a departure at five past two in the
        // afternoon gives transptime "14:05".
        paramPairs.add(new BasicNameValuePair("transptime", tdf.format(own.getDate_iso8601())));
        paramPairs.add(new BasicNameValuePair("transpppl", Integer.toString(own.getNum_people())));
        // NaN means no price was given, and the field is then left out. Otherwise 12.5f is sent as
        // "12.5".
        if(!Float.isNaN(own.getPrice()))
        	paramPairs.add(new BasicNameValuePair("transpprice", Float.toString(own.getPrice())));
        paramPairs.add(new BasicNameValuePair("transpphone", own.getContact()));
        paramPairs.add(new BasicNameValuePair("transpdescr", own.getComment()));
        // The insured flag is sent as "1" or "0".
        paramPairs.add(new BasicNameValuePair("transpinsured", own.isInsured() ? "1" : "0"));
        return paramPairs;
    }

}
