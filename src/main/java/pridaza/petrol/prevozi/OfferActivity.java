/*
 * Screen for offering a car-share ride: the form's widgets are read into a CarShare, which is
 * posted to the prevoz server. The Date held by mShare is the single source for the chosen
 * departure. The date and time dialogs are seeded from it, onDateSet and onTimeSet modify it in
 * place, and setTime keeps it out of the past while refreshing the time button. Country spinners
 * pass their code to the matching autocomplete adapter through onItemSelected. submit runs
 * hasError first and only then setValues and the POST, whose success handler shows a toast and
 * closes the screen.
 */
package pridaza.petrol.prevozi;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.api.CustomParseRequest;
import pridaza.petrol.api.ErrorListenerNotification;
import pridaza.petrol.api.RequestManager;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.prevozi.api.CarShare;
import pridaza.petrol.prevozi.api.PrevoziApi;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Collects a ride offer into mShare. submit validates the form, copies it into mShare and posts it
 * to the prevoz server.
 */
public class OfferActivity extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, AdapterView.OnItemSelectedListener
{
    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_DATE = 1;
    private static final int DIALOG_TIME = 2;

    /**
     * Both formats use the default locale; the time format uses the short style.
     */
    private final DateFormat mDateFormat = DateFormat.getDateInstance();
    private final DateFormat mTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    private Button mDateButton;
    private Button mTimeButton;
    private Spinner mPersonsSpinner;
    private Spinner mFromCountry;
    private Spinner mToCountry;
    private AutoCompleteTextView mFromView;
    private AutoCompleteTextView mToView;
    private EditText mPhoneView;
    private EditText mPriceView;
    private CheckBox mInsurance;
    private EditText mComment;

    /**
     * Holds the offer being built; the dialog callbacks edit its Date in place, so getDate_iso8601
     * must return the same instance each time for those edits to stick.
     */
    private CarShare mShare;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_prevoz_offer);

        mShare = new CarShare();
        /*
            Default time is tomorrow, rounded up to the next half hour (or hour).
         */
        Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
        cal.add(Calendar.DATE, 1);
        cal.set(Calendar.SECOND, 0);
        // Rounds up within the hour: at 10:10 tomorrow, 10/30 is 0, so the minute becomes 30,
        // giving 10:30; at 10:45, 45/30 is 1, so the minute becomes 0 and the hour moves on to
        // 11:00. Milliseconds are not reset.
        if (cal.get(Calendar.MINUTE) / 30 == 0) // Next 30 minute.
        {
            cal.set(Calendar.MINUTE, 30);
        }
        else // Next hour.
        {
            cal.set(Calendar.MINUTE, 0);
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }

        Date date = cal.getTime();
        mShare.setDate_iso8601(date);
        // NaN marks a price not yet entered; setValues uses the same marker when the price field
        // does not parse.
        mShare.setPrice(Float.NaN);

        mDateButton = (Button) findViewById(R.id.date);
        mTimeButton = (Button) findViewById(R.id.time);
        mPersonsSpinner = (Spinner) findViewById(R.id.persons);
        mFromCountry = (Spinner) findViewById(R.id.countriesFrom);
        mToCountry = (Spinner) findViewById(R.id.countriesTo);
        mFromView = (AutoCompleteTextView) findViewById(R.id.from);
        mToView = (AutoCompleteTextView) findViewById(R.id.to);
        mPhoneView = (EditText) findViewById(R.id.phone);
        mPriceView = (EditText) findViewById(R.id.costs);
        mInsurance = (CheckBox) findViewById(R.id.have_insurance);
        mComment = (EditText) findViewById(R.id.comment);

        mDateButton.setText(mDateFormat.format(date));
        mTimeButton.setText(mTimeFormat.format(date));
        // PersonsAdapter is built with 6 and starts at position 2; setValues later reads the
        // selected item id as the number of people.
        mPersonsSpinner.setAdapter(new PersonsAdapter(this, 6));
        mPersonsSpinner.setSelection(2);
        String countries[] = getResources().getStringArray(R.array.prevoz_countries);
        String country_codes[] = getResources().getStringArray(R.array.prevoz_country_codes);
        mFromCountry.setAdapter(new CountriesAdapter(this, countries, country_codes));
        mFromCountry.setSelection(25);
        mFromCountry.setOnItemSelectedListener(this);
        mToCountry.setAdapter(new CountriesAdapter(this, countries, country_codes));
        mToCountry.setSelection(25);
        mToCountry.setOnItemSelectedListener(this);
        // The code at the selected position of the from spinner becomes the initial country filter
        // of the autocomplete adapters.
        mFromView.setAdapter(new GeonamesAutoCompleteAdapter(this, R.layout.list_item_suggestion,
                ((CountriesAdapter) mFromCountry.getAdapter()).getCountryCode(mFromCountry.getSelectedItemPosition())));
        mToView.setAdapter(new GeonamesAutoCompleteAdapter(this, R.layout.list_item_suggestion,
                ((CountriesAdapter) mFromCountry.getAdapter()).getCountryCode(mFromCountry.getSelectedItemPosition())));
        // Formats the phone number as it is typed, following the device locale's conventions.
        mPhoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    public void selectDate(View v)
    {
        // showDialog creates the dialog through onCreateDialog on first use and calls
        // onPrepareDialog before every showing.
        showDialog(DIALOG_DATE);
    }

    public void selectTime(View v)
    {
        showDialog(DIALOG_TIME);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case DIALOG_DATE:
                Date date = mShare.getDate_iso8601();
                // java.util.Date counts years from 1900 and months from 0, while the picker wants
                // the full year; onDateSet undoes the same offsets.
                dialog = new DatePickerDialog(this, this, date.getYear() + 1900, date.getMonth(), date.getDate());
                break;
            case DIALOG_TIME:
                Date time = mShare.getDate_iso8601();
                dialog = new TimePickerDialog(this, this, time.getHours(), time.getMinutes(), true);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch(id)
        {
            case DIALOG_DATE:
                // Re-seeds a reused dialog with the current stored value, which setTime may have
                // changed since the dialog was created.
                Date date = mShare.getDate_iso8601();
                ((DatePickerDialog) dialog).updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
                break;
            case DIALOG_TIME:
                Date time = mShare.getDate_iso8601();
                ((TimePickerDialog) dialog).updateTime(time.getHours(), time.getMinutes());
                break;
            default:
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // tmp keeps the current time of day with the picked date, so picking today is not before
        // now and is accepted, while any earlier day is replaced by today.
        Calendar today = Calendar.getInstance();
        Calendar tmp = Calendar.getInstance();
        tmp.set(year, monthOfYear, dayOfMonth);
        Date date = mShare.getDate_iso8601();
        if (tmp.before(today))
        {
            date.setDate(today.get(Calendar.DAY_OF_MONTH));
            date.setMonth(today.get(Calendar.MONTH));
            date.setYear(today.get(Calendar.YEAR) - 1900);
            setTime();
        }
        else
        {
            date.setDate(dayOfMonth);
            date.setMonth(monthOfYear);
            date.setYear(year - 1900);
            // In either branch setTime then moves a time already past up to the next half hour,
            // for example when today is chosen and the stored time has passed.
            setTime();
        }
        mDateButton.setText(mDateFormat.format(date));
    }

    /**
     * The stored date and time are compared with now. A time already past becomes the next half
     * hour, and the time button is refreshed.
     */
    private void setTime()
    {
        Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
        Calendar value = GregorianCalendar.getInstance(Locale.getDefault());
        Date date = mShare.getDate_iso8601();
        value.setTime(date);
        // Example: a stored time of today 09:00 with now at 14:10 is past, so the default 14:30 is
        // used; only hour and minute are copied, and the day stays as stored.
        if (value.before(cal))
        {
            value = getDefaultTime();
        }
        date.setHours(value.get(Calendar.HOUR_OF_DAY));
        date.setMinutes(value.get(Calendar.MINUTE));
        mTimeButton.setText(mTimeFormat.format(date));
    }

    private Calendar getDefaultTime()
    {
        Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
        // Same rounding as in onCreate but from now: 14:10 becomes 14:30 and 14:40 becomes 15:00;
        // seconds are left as they are.
        if (cal.get(Calendar.MINUTE) / 30 == 0) // Next 30 minute.
        {
            cal.set(Calendar.MINUTE, 30);
        }
        else // Next hour.
        {
            cal.set(Calendar.MINUTE, 0);
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }
        return cal;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        Date date = mShare.getDate_iso8601();
        date.setHours(hourOfDay);
        date.setMinutes(minute);
        // setTime rejects a picked time that is already past on the stored day and updates the
        // time button in either case.
        setTime();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The spinner's view id tells which side changed; its country code becomes the filter for
        // that side's autocomplete suggestions.
        switch(parent.getId())
        {
            case R.id.countriesFrom:
                String fromCode = ((CountriesAdapter) mFromCountry.getAdapter()).getCountryCode(position);
                ((GeonamesAutoCompleteAdapter) mFromView.getAdapter()).setCountryCode(fromCode);
                break;
            case R.id.countriesTo:
                String toCode = ((CountriesAdapter) mToCountry.getAdapter()).getCountryCode(position);
                ((GeonamesAutoCompleteAdapter) mToView.getAdapter()).setCountryCode(toCode);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }

    public void submit(View v)
    {
        if (!hasError()) // Show errors and return if had error.
        {
            setValues();
            Map<String, String> form = new HashMap<String, String>();
            // The pairs from submitCarShare become the form body; a repeated name keeps only its
            // last value.
            for (NameValuePair pair : PrevoziApi.submitCarShare(mShare))
            {
                form.put(pair.getName(), pair.getValue());
            }
            // On success offerResponse shows a toast and finishes; failures go to
            // ErrorListenerNotification.
            RequestManager.getRequestQueue().add(new CustomParseRequest(PrevoziApi.API_SERVER + PrevoziApi.POST_CARSHARE,
                    form, offerResponse, new ErrorListenerNotification(this)));
        }
    }

    private boolean hasError()
    {
        // Each check runs even after an earlier one fails, so every empty required field gets its
        // error marker in one pass; price and comment are optional.
        boolean error = false;
        /*
            Check if mFromView is longer than 0 characters.
         */
        if (mFromView.length() == 0)
        {
            mFromView.setError(getResources().getString(R.string.required_field));
            error = true;
        }
        /*
            Check if mToView is longer than 0 characters.
         */
        if (mToView.length() == 0)
        {
            mToView.setError(getResources().getString(R.string.required_field));
            error = true;
        }
        /*
            Check if mPhoneView is longer than 0 characters.
         */
        if (mPhoneView.length() == 0)
        {
            mPhoneView.setError(getResources().getString(R.string.required_field));
            error = true;
        }

        return error;
    }

    private void setValues()
    {
        mShare.setFrom(mFromView.getText().toString());
        mShare.setFrom_country(((CountriesAdapter) mFromCountry.getAdapter()).getCountryCode(mFromCountry.getSelectedItemPosition()));
        mShare.setTo(mToView.getText().toString());
        mShare.setTo_country(((CountriesAdapter) mToCountry.getAdapter()).getCountryCode(mToCountry.getSelectedItemPosition()));
        try
        {
            // An empty or non-numeric price falls back to NaN.
            mShare.setPrice(Float.parseFloat(mPriceView.getText().toString()));
        }
        catch(NumberFormatException ex)
        {
            mShare.setPrice(Float.NaN);
        }
        // The people count is the id of the selected spinner item, so it depends on how
        // PersonsAdapter assigns ids.
        mShare.setNum_people((int) mPersonsSpinner.getSelectedItemId());
        mShare.setInsured(mInsurance.isChecked());
        mShare.setContact(mPhoneView.getText().toString());
        mShare.setComment(mComment.getText().toString());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Tracking is started here and ended in onStop, once for each period the screen is
        // visible.
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Utils.endAnalyticsTracking(this);
    }

    private Response.Listener<JSONObject> offerResponse = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject jsonObject)
        {
            Toast.makeText(OfferActivity.this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
            finish();
        }
    };
}
