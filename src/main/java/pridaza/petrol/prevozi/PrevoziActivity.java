/*
 * Shows a search form for shared rides: a date spinner, from and to place fields whose suggestions
 * are filtered by a chosen country, and a choice between seekers and shares. On create it builds a
 * two-entry date list (today plus an empty entry) and wires each country spinner to its field's
 * suggestion adapter. It then either loads the search dates at once or first shows a welcome
 * dialog, whose acceptance is stored in preferences. The dates reply fills in the rest of the date
 * list. search packs the form into an Intent for CarSharesActivity, and offer opens OfferActivity.
 */
package pridaza.petrol.prevozi;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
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
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.CustomParseRequest;
import pridaza.petrol.api.ErrorListenerNotification;
import pridaza.petrol.api.RequestManager;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.prevozi.api.Dates;
import pridaza.petrol.prevozi.api.PrevoziApi;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The activity is also the selection listener for both country spinners, and it tells them apart
 * by view id in onItemSelected.
 */
public class PrevoziActivity extends Activity implements AdapterView.OnItemSelectedListener {
	
	private static final String TAG = PrevoziActivity.class.getSimpleName();
	
    private Spinner mDateView;
    private AutoCompleteTextView mFromView;
    private AutoCompleteTextView mToView;
    private RadioGroup mTransportType;
    private Spinner mFromCountry;
    private Spinner mToCountry;

    /**
     * Backs mDateView. Each item is a map from a DateTime to a String, and search reads only the
     * map's first key.
     */
    private DateAdapter mDateAdapter;

    /**
     * Holds whichever dialog was last built, the no-internet alert or the welcome dialog. The
     * click listeners reach that dialog through this field.
     */
    private Dialog mDialog;
    /**
     * Read in onStart to choose which analytics event is logged. It stays false when the launching
     * Intent has no extras.
     */
    private boolean isFromSlidingMenu = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the Intent carries no extras, so this check keeps the flag
        // at its default.
        if(getIntent().getExtras() != null) {
        	isFromSlidingMenu = getIntent().getExtras().getBoolean("from_sliding_menu_extra", false);
        }
        setContentView(R.layout.activity_prevoz);

        mDateView = (Spinner)findViewById(R.id.date);
        List<HashMap<DateTime,String>> items = new ArrayList<HashMap<DateTime, String>>();
        HashMap<DateTime, String> item = new HashMap<DateTime, String>();
        // Today in the device's default time zone, so the first entry can be searched before any
        // network reply arrives.
        item.put(DateTime.today(TimeZone.getDefault()), "Danes");
        items.add(item);
        // placeholder entry, replaced once the search dates are loaded
        item = new HashMap<DateTime,String>();
        items.add(item);
        mFromView = (AutoCompleteTextView)findViewById(R.id.from);
        mToView = (AutoCompleteTextView)findViewById(R.id.to);
        // Pressing Done in the destination field runs the same search as the search action, with
        // the field as the view argument. Any other editor action returns false, so the system
        // handles it.
        mToView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					search(v);
					handled = true;
				}
				return handled;
			}
		});
        mTransportType = (RadioGroup)findViewById(R.id.transportType);
        mFromCountry = (Spinner)findViewById(R.id.countriesFrom);
        mToCountry = (Spinner)findViewById(R.id.countriesTo);

        mDateAdapter = new DateAdapter(this, items);
        mDateView.setAdapter(mDateAdapter);
        // Position 0 is today, so a search made before the dates arrive still sends today's date.
        mDateView.setSelection(0);

        String[] countries = getResources().getStringArray(R.array.prevoz_countries);
        String[] country_codes = getResources().getStringArray(R.array.prevoz_country_codes);

        mFromCountry.setAdapter(new CountriesAdapter(this, countries, country_codes));
        // Both spinners start at index 25 of the country arrays, and the code at that index seeds
        // the suggestion adapters below.
        mFromCountry.setSelection(25);
        mFromCountry.setOnItemSelectedListener(this);
        mToCountry.setAdapter(new CountriesAdapter(this, countries, country_codes));
        mToCountry.setSelection(25);
        mToCountry.setOnItemSelectedListener(this);

        // Each adapter is created with the code at the from spinner's current position. Later
        // country changes reach the adapters through onItemSelected.
        mFromView.setAdapter(new GeonamesAutoCompleteAdapter(this, R.layout.list_item_suggestion, ((CountriesAdapter)mFromCountry.getAdapter()).getCountryCode(mFromCountry.getSelectedItemPosition())));
        mToView.setAdapter(new GeonamesAutoCompleteAdapter(this, R.layout.list_item_suggestion, ((CountriesAdapter)mFromCountry.getAdapter()).getCountryCode(mFromCountry.getSelectedItemPosition())));

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean("MS_PORABA_REGISTER_NEVER", true);
        edit.apply();
        
        // The welcome flag is set only when the user accepts the welcome dialog. Until then, every
        // launch shows that dialog instead of loading dates.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("MS_PREVOZ_WELCOME", false)) {
        	loadData();
        } else {
        	welcomeDialog();
        }

        PetrolApp.get().getApi();
    }

    /**
     * Country codes are always sent. Place names are sent only when something has been typed, and
     * the date only when the selected entry has a key.
     */
    public void search(View v) {
        Intent intent = new Intent(this, CarSharesActivity.class);
        intent.putExtra("from_country",((CountriesAdapter)mFromCountry.getAdapter()).getCountryCode(mFromCountry.getSelectedItemPosition()));
        intent.putExtra("to_country", ((CountriesAdapter)mToCountry.getAdapter()).getCountryCode(mToCountry.getSelectedItemPosition()));
        if(mFromView.getText().length() > 0) {
        	intent.putExtra("from",mFromView.getText().toString());
        }
        if(mToView.getText().length() > 0) {
        	intent.putExtra("to", mToView.getText().toString());
        }
        // The selected entry is a single-key map, and its keys are copied into an array to reach
        // the first one. The empty entry yields no key, so if it is chosen before the dates load,
        // no date extra is sent.
        HashMap<DateTime, String> item = (HashMap<DateTime, String>)mDateAdapter.getItem(mDateView.getSelectedItemPosition());
        DateTime[] keys = new DateTime[item.size()];
        item.keySet().toArray(keys);
        if(keys.length > 0)
        	intent.putExtra("date", keys[0].format("YYYY-MM-DD"));

        // Only the seekers button picks seekers. Any other checked id, including -1 when none is
        // checked, searches shares.
        switch (mTransportType.getCheckedRadioButtonId()) {
            case R.id.seekers:
                intent.putExtra("search_type", "seekers");
                break;
            default:
                intent.putExtra("search_type", "shares");
        }

        startActivity(intent);
    }

    public void offer(View v) {
        Intent intent = new Intent(this, OfferActivity.class);
        startActivity(intent);
    }

    /**
     * With no network it shows the no-internet dialog. Otherwise it queues a GET for the search
     * dates; the reply goes to dateResponse and failures go to ErrorListenerNotification.
     */
    private void loadData() {
    	if(!Utils.isNetworkAvailable(this)) {
    		mDialog = new Dialog(this);
	    	mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	mDialog.setContentView(R.layout.dialog_alert_no_internet);
	    	
	    	Button ok = (Button) mDialog.findViewById(R.id.network_setting);
	    	// Opens the wireless settings screen for a result. onActivityResult then calls
	    	// loadData again, so coming back from settings repeats the network check.
	    	ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					PrevoziActivity.this.startActivityForResult(i, 0);
					PrevoziActivity.this.mDialog.dismiss();
				}
			});
	    	Button cancel = (Button) mDialog.findViewById(R.id.cancel);
	    	cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.cancel();
				}
			});
	    	// Cancelling, through the cancel button or the back key, finishes the activity.
	    	mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					PrevoziActivity.this.finish();
				}
			});
	    	mDialog.show();
    	} else {
    		CustomParseRequest jsonObjectRequest = new CustomParseRequest(Request.Method.GET, PrevoziApi.API_SERVER + PrevoziApi.GET_SEARCH_DATES, null,
        			dateResponse, new ErrorListenerNotification(this));
            RequestManager.getRequestQueue().add(jsonObjectRequest);
    	}
    }

    /**
     * Only the settings screen is started for a result here, so any return reruns loadData
     * whatever the request or result code.
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	loadData();
    }

    /**
     * Accepting stores the welcome flag and then loads dates. Cancelling finishes the activity,
     * which leaves the flag unset, so the dialog appears again on the next launch.
     */
    protected void welcomeDialog() {
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_alert_prevozi_first);
         
        Button ok = (Button) mDialog.findViewById(R.id.yes);
        ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(PrevoziActivity.this).edit();
				edit.putBoolean("MS_PREVOZ_WELCOME", true);
				edit.apply();
				PrevoziActivity.this.mDialog.dismiss();
				loadData();
			}
		});
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				PrevoziActivity.this.finish();				
			}
		});
        mDialog.show();
    }

    /**
     * Parses the dates reply into Dates using a Gson that converts DateTime to and from plain
     * strings. It then replaces the adapter's empty second entry with the choices that follow the
     * first one.
     */
    private Response.Listener<JSONObject> dateResponse = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {

        	JsonSerializer<DateTime> SERIALIZER = new JsonSerializer<DateTime>() {
        	    @Override
        	    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        	        return src == null ? null : new JsonPrimitive(src.format("YYYY-MM-DD"));
        	    }
        	};
        	JsonDeserializer<DateTime> DESERIALIZER = new JsonDeserializer<DateTime>() {
        	    @Override
        	    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        	            throws JsonParseException {
        	        // The JSON string is passed to DateTime unchanged.
        	        return json == null ? null : new DateTime(json.getAsString());
        	    }
        	};

        	Gson GSON = new GsonBuilder()
        	        .registerTypeAdapter(DateTime.class, SERIALIZER)
        	        .registerTypeAdapter(DateTime.class, DESERIALIZER)
        	        .create();
            
            Dates d = GSON.fromJson(jsonObject.toString(), Dates.class);
            // Removes the empty entry at index 1. Today, at index 0, stays in place.
            mDateAdapter.remove(mDateAdapter.getItem(1));
            List<HashMap<DateTime, String>> items = d.getChoices();
            Iterator<HashMap<DateTime, String>> iterator = items.iterator();
            // the first choice (today) is already in the adapter
            boolean first = true;
            while (iterator.hasNext()) {
            	if(first) {
            		first = false;
            		// Skipping the first choice relies on the server listing today first. For
            		// example, a reply with three choices adds two entries, leaving three in the
            		// spinner.
            		iterator.next();
            		continue;
            	}
                mDateAdapter.add(iterator.next());
            }

        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.countriesFrom:
                String fromCode = ((CountriesAdapter)mFromCountry.getAdapter()).getCountryCode(position);
                ((GeonamesAutoCompleteAdapter)mFromView.getAdapter()).setCountryCode(fromCode);
                break;
            case R.id.countriesTo:
                String toCode = ((CountriesAdapter)mToCountry.getAdapter()).getCountryCode(position);
                ((GeonamesAutoCompleteAdapter)mToView.getAdapter()).setCountryCode(toCode);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Analytics tracking starts on every start and ends in onStop. Each start also logs one of two
     * access events, chosen by the launch extra.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
        if(isFromSlidingMenu) {
        	FlurryAgent.logEvent("PrevoziActivity_Access_From_SlidingMenu");
        } else {
        	FlurryAgent.logEvent("PrevoziActivity_Access_From_DashBoard");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.endAnalyticsTracking(this);
    }

}
