/*
 * Collects a message, name and email from the user and sends them through the app's Api, tagging
 * the request with TAG. onCreate fills the form from defaults stored in shared preferences and
 * from the device's email-like accounts. The send menu item runs checkFields, which either shows
 * the first validation error or calls sendRequest. sendRequest saves the form values as the new
 * defaults, appends a device and app footer to the message, and shows the loader until a result or
 * error arrives. onStop cancels tagged requests, and onRestart resends when the loader is still
 * visible.
 */
package pridaza.petrol.teller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Api;
import pridaza.petrol.api.Error;
import pridaza.petrol.api.Request;
import pridaza.petrol.consumption.FastDb;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class TellerActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "TellerActivity";

    public static final String EXTRA_GAS_STATION = "gas_station_id";

    private Spinner mEmail;
    private MenuItem mMenuItemSend;
    private CheckBox mTerms, mAllow, mNewsletter;
    private EditText mMessage, mName, mEmailText;
    private Loader mLoader;
    private Pattern mEmailPattern;
    private String mGasStation;
    /**
     * Set from the "from_sliding_menu_extra" intent extra; onStart reads it only to choose which
     * entry-point analytics event is logged.
     */
    private boolean isFromSlidingMenu = false;
    private TextView mTermsLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teller);

        if (getIntent().getExtras() != null)
            isFromSlidingMenu = getIntent().getExtras().getBoolean("from_sliding_menu_extra", false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mGasStation = extras.getString(EXTRA_GAS_STATION, null);
        }

        mEmailPattern = Patterns.EMAIL_ADDRESS;

        mEmail = (Spinner) findViewById(R.id.email);
        mEmailText = (EditText) findViewById(R.id.emailText);
        mMessage = (EditText) findViewById(R.id.message);
        mName = (EditText) findViewById(R.id.name);
        mTerms = (CheckBox) findViewById(R.id.terms);
        mAllow = (CheckBox) findViewById(R.id.publish);
        mNewsletter = (CheckBox) findViewById(R.id.newsletter);
        mTermsLink = (TextView) findViewById(R.id.terms_link);

        mTermsLink.setOnClickListener(this);

        // The loader's visibility marks a send in progress: sendRequest shows it, result and error
        // handlers hide it, and onRestart checks it.
        mLoader = new Loader((FrameLayout) findViewById(android.R.id.empty));
        mLoader.showBackground(true);
        mLoader.setVisibility(View.GONE);

        setDefaults();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_teller, menu);
        mMenuItemSend = menu.findItem(R.id.action_send);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_send:
                checkFields();

                FlurryAgent.logEvent("Teller send");
                result = true;
                break;

            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();

        if (isFromSlidingMenu)
            FlurryAgent.logEvent("TellerActivity_Access_From_SlidingMenu");
        else
            FlurryAgent.logEvent("TellerActivity_Access_From_DashBoard");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled a send whose answer had not arrived; it is sent again.
        if (mLoader.getView().getVisibility() == View.VISIBLE) {
            checkFields();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels requests tagged TAG but leaves the loader visible, so onRestart can tell that a
        // send was interrupted.
        PetrolApp.get().getApi().cancel(TAG);
        Utils.endAnalyticsTracking(this);
    }

    /**
     * Only the terms link is registered with this listener. The device language is compared with
     * Constants.LANG_CODES entries 0, 2 and 3 to pick a regional terms page; any other language,
     * including entry 1, gets the general page.
     */
    @Override
    public void onClick(View v) {

        final String lang = Locale.getDefault().getLanguage();

        String url = null;

        if (lang.equals(Constants.LANG_CODES[0]))
            url = "http://si.fuelco.example/pravni-pogoji";
        else if (lang.equals(Constants.LANG_CODES[2]))
            url = "http://hr.fuelco.example/uslovi-upotrebe";
        else if (lang.equals(Constants.LANG_CODES[3]))
            url = "http://rs.fuelco.example/uslovi-upotrebe";
        else
            url = "http://eu.fuelco.example/terms-and-conditions-use";

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);

        FlurryAgent.logEvent("Teller terms and conditions");
    }

    /**
     * Resets the sending state (loader hidden, send re-enabled) so the user can try again, then
     * toasts the error's message.
     */
    private void displayError(Error error) {
        mLoader.setVisibility(View.GONE);
        mMenuItemSend.setEnabled(true);
        Toast.makeText(TellerActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * defaults may be null when nothing is stored or the stored JSON failed to parse; fillEmails
     * is still called so the email field is always set up.
     */
    private void setDefaults() {
        TellerDefaults defaults = getUserDefaults();

        fillEmails(defaults);

        if (defaults != null) {
            mName.setText(defaults.getName());
            mAllow.setChecked(defaults.isAllow());
            mNewsletter.setChecked(defaults.isNewsletter());
        }
    }

    /**
     * Keeps only account names that match the email pattern, each at most once. With none, the
     * free-text field is shown, prefilled with the saved email. Otherwise the spinner is shown and
     * the saved email is preselected only if it is still among the accounts.
     */
    private void fillEmails(TellerDefaults defaults) {
        Account[] accounts = AccountManager.get(this).getAccounts();
        ArrayList<String> emails = new ArrayList<>();
        for (Account account : accounts) {
            if (mEmailPattern.matcher(account.name).matches()) {
                if (!emails.contains(account.name)) emails.add(account.name);
            }
        }

        if (emails.size() == 0) {
            mEmailText.setVisibility(View.VISIBLE);
            mEmail.setVisibility(View.GONE);
            if (defaults != null && defaults.getEmail() != null)
                mEmailText.setText(defaults.getEmail());
        } else {
            mEmailText.setVisibility(View.GONE);
            mEmail.setVisibility(View.VISIBLE);
            EmailSpinnerAdapter adapter = new EmailSpinnerAdapter(this, android.R.layout.simple_spinner_item, emails);
            mEmail.setAdapter(adapter);
            if (defaults != null && defaults.getEmail() != null) {
                int index = emails.indexOf(defaults.getEmail());
                if (index >= 0) mEmail.setSelection(index);
            }
        }
    }

    /**
     * Checks run in the order email, name, message, terms, and only the first failure is shown. A
     * name must have at least three characters ("Al" fails). A message needs at least four ("Hey"
     * fails, "Hey!" passes).
     */
    private void checkFields() {
        List<Integer> errors = new ArrayList<>();

        String email;
        // Spinner entries were already filtered by the email pattern in fillEmails, so only the
        // free-text field is validated here.
        if (mEmail.getVisibility() == View.VISIBLE) {
            email = (String) mEmail.getSelectedItem();
        } else {
            email = mEmailText.getText().toString();
            if (!mEmailPattern.matcher(email).matches()) {
                errors.add(R.string.teller_error_email_not_walid);
            }
        }

        String name = mName.getText().toString();
        if (name.length() < 3) {
            errors.add(R.string.teller_error_name);
        }

        String message = mMessage.getText().toString();
        if (message.length() <= 3) {
            errors.add(R.string.teller_error_no_message);
        }

        boolean allow = mAllow.isChecked();
        boolean newsletter = mNewsletter.isChecked();

        boolean terms = mTerms.isChecked();
        if (!terms) {
            errors.add(R.string.teller_error_terms);
        }

        if (errors.size() > 0) {
            Toast.makeText(this, errors.get(0), Toast.LENGTH_LONG).show();
        } else {
            sendRequest(email, message, name, allow, newsletter);
        }
    }

    /**
     * Any earlier tagged request is cancelled first, so only one send is active. Send is disabled
     * and the loader shown until a callback resets them.
     */
    private void sendRequest(String email, String message, String name, boolean allow, boolean newsletter) {
        Api api = PetrolApp.get().getApi();
        api.cancel(TAG);
        mMenuItemSend.setEnabled(false);
        mLoader.showProgress();
        mLoader.setVisibility(View.VISIBLE);

        // Defaults are saved before the request goes out, so they persist even if the send later
        // fails.
        saveUserData(email, name, allow, newsletter);

        String sendFrom = null;
        if (mGasStation != null) {
            sendFrom = mGasStation;
        }

        // "/" is the placeholder for any unknown footer value. It stays here if the package lookup
        // fails, and it is also used for the station and the username.
        String appVersion = "/";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "App version not available");
        }

        /*--- Porbe username na server ---*/
        String username = "/";
        TableUser user = FastDb.getUser(this);
        if (user != null && user.getPoraba_username() != null && !TextUtils.isEmpty(user.getPoraba_username()))
            username = user.getPoraba_username();

        // The footer is two newlines then "mobile-" followed by station, Android release and SDK
        // level, manufacturer and model, app version and username, joined by dashes. With no
        // station and no user, it starts "mobile-/-" and ends "-/".
        api.teller(TAG, message + String.format("\n\nmobile-%s-%s-%s-%s-%s", sendFrom == null ? "/" : sendFrom,
                "Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")",
                Build.MANUFACTURER + " " + Build.MODEL, appVersion, username), email, name, allow, newsletter, sendFrom,
                new Request.OnApiResult<TellerResponse>() {
                    @Override
                    public void onApiResult(TellerResponse response) {
                        // A response whose result is false goes through displayError with a
                        // generic sending error, just like a transport error.
                        if (response.isResult()) {
                            Toast.makeText(TellerActivity.this, getString(R.string.teller_success), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            displayError(new Error(0, getString(R.string.teller_error_sending)));
                        }
                    }
                }, new Request.OnApiError() {
            @Override
            public void onApiError(Error error) {
                mMenuItemSend.setEnabled(true);
                mLoader.setVisibility(View.GONE);
                displayError(error);
            }
        });
    }

    /**
     * The four values are stored as one Gson JSON string under "teller_defaults"; commit writes it
     * synchronously.
     */
    private void saveUserData(String email, String name, boolean allow, boolean newsletter) {
        TellerDefaults defs = new TellerDefaults(email, name, allow, newsletter);
        Gson gson = new Gson();
        String parsedDefaults = gson.toJson(defs);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("teller_defaults", parsedDefaults);
        editor.commit();
    }

    /**
     * Returns null when no defaults are stored or the JSON cannot be parsed; the parse exception
     * is swallowed so the form simply starts empty.
     */
    private TellerDefaults getUserDefaults() {
        String defsString = PreferenceManager.getDefaultSharedPreferences(this).getString("teller_defaults", null);
        TellerDefaults defs = null;

        if (defsString != null) {
            Gson gson = new Gson();
            try {
                defs = gson.fromJson(defsString, TellerDefaults.class);
            } catch (Exception e) {
            }
        }

        return defs;
    }

    private class EmailSpinnerAdapter extends ArrayAdapter<String> {
        public EmailSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }


    /**
     * The form values remembered between sends. Gson writes and reads these four fields by name as
     * the "teller_defaults" JSON.
     */
    private class TellerDefaults {
        private String email;
        private String name;
        private boolean allow;
        private boolean newsletter;

        private TellerDefaults() {
        }

        private TellerDefaults(String email, String name, boolean allow, boolean newsletter) {
            this.email = email;
            this.name = name;
            this.allow = allow;
            this.newsletter = newsletter;
        }

        private String getEmail() {
            return email;
        }

        private void setEmail(String email) {
            this.email = email;
        }

        private String getName() {
            return name;
        }

        private void setName(String name) {
            this.name = name;
        }

        private boolean isAllow() {
            return allow;
        }

        private void setAllow(boolean allow) {
            this.allow = allow;
        }

        private boolean isNewsletter() {
            return newsletter;
        }

        private void setNewsletter(boolean newsletter) {
            this.newsletter = newsletter;
        }
    }
}
