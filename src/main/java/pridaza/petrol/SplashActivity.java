package pridaza.petrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import pridaza.petrol.api.RequestTask;
import pridaza.petrol.consumption.DatabaseMigrator;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.settings.LanguageActivity;

/**
 * The SplashActivity is the entry point of the application.<br/>
 * <p/>
 * This activity performs several actions:
 * <ul>
 * <li> On the first launch, checks if an internet connection is available and migrates the database. </li>
 * <li> Lets the user choose language and country if they are not set yet. </li>
 * <li> Continues to the dashboard. </li>
 * </ul>
 */
public class SplashActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "SplashActivity";

    private LinearLayout mNoInternetFrame;
    private ImageView mLogo;

    private RequestTask mFiltersApi;
    private RequestTask mGasStationsApi;
    private boolean mLanguageRequested;

    private static final int REQUEST_SETTINGS = 1;
    private static final int REQUEST_LANGUAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mNoInternetFrame = (LinearLayout) findViewById(R.id.no_internet_frame);
        mLogo = (ImageView) findViewById(R.id.logo);
        mLanguageRequested = savedInstanceState != null && savedInstanceState.getBoolean("language_requested");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("language_requested", mLanguageRequested);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on create. Returning from the system settings screen
        // therefore repeats the network and settings checks. While the language screen is open,
        // its result decides instead.
        if (!mLanguageRequested)
            checkApp();
    }

    /**
     * Handles the first start and then the language settings.
     */
    private void checkApp() {
        handleFirstStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LANGUAGE:
                mLanguageRequested = false;
                // If the user didn't finished the LanguageActivity, finish this activity as well.
                if (resultCode == RESULT_CANCELED)
                    finish();
                else
                    checkApp();
                break;
            // REQUEST_SETTINGS results arrive here. The retry itself happens because onStart calls
            // checkApp again.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    public void openSettings(View v) {
        Intent intent =
                new Intent(Settings.ACTION_SETTINGS);
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    /**
     * Retries the whole check, including hiding the no-internet frame.
     */
    public void tryAgain(View v) {
        handleFirstStart();
    }


    public void onClick(View v) {
        handleFirstStart();
    }

    protected void onStop() {

        super.onStop();
        // Cancels a still-running filters request. With cancel, AsyncTask does not deliver
        // onPostExecute to the stopped activity.
        if (mFiltersApi != null && mFiltersApi.getStatus() != AsyncTask.Status.FINISHED)
            mFiltersApi.cancel(true);

    }

    /**
     * Checks if the Splash Screen opens for the first time.
     * <br/>
     * In case it is, checks if any internet connection is available, in order to migrate the database.
     * <p/>
     * In case everything is set up, the app continues to {@link LanguageActivity} or {@link DashActivity}
     */
    private void handleFirstStart() {

        // Reset the no-internet state first, so a retry that succeeds no longer shows the error
        // frame.
        findViewById(R.id.no_internet_frame).setVisibility(View.GONE);
        mLogo.setVisibility(View.VISIBLE);

        // The "launched" flag is set only after migrateDatabase returns. A first start without
        // network therefore runs the migration again on the next attempt.
        if (isFirstStart()) {
            // Check network connection. If is not available return.
            if (!Utils.isNetworkAvailable(this)) {
                handleNoNetwork();
                return;
            }

            DatabaseMigrator migrator = new DatabaseMigrator(this);
            migrator.migrateDatabase();
            setAlreadyVisited();
        }

        handleLanguage();
    }


    private void handleNoNetwork() {
        mNoInternetFrame.setVisibility(View.VISIBLE);
        mLogo.setVisibility(View.GONE);
    }

    /**
     * Checks if the language code and country code in the app's settings are valid, otherwise user gets to choose them through the {@link LanguageActivity}
     */
    private void handleLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int language = Integer.parseInt(prefs.getString("language", "-1"));
        int country = Integer.parseInt(prefs.getString("country", "-1"));

        if (language == -1 || country == -1) {
            Intent intent = new Intent(this, LanguageActivity.class);
            // Started for a result so that cancelling the language screen also finishes the
            // splash.
            mLanguageRequested = true;
            startActivityForResult(intent, REQUEST_LANGUAGE);
            return;
        }

        // Stored indices outside the code arrays also send the user to LanguageActivity. Only
        // in-range indices reach the dashboard.
        boolean languageOk = language >= 0 && language < Constants.LANG_CODES.length;
        boolean countryOk = country >= 0 && country < Constants.COUNTRY_CODES.length;

        if (!languageOk || !countryOk) {
            Intent intent = new Intent(this, LanguageActivity.class);
            mLanguageRequested = true;
            startActivityForResult(intent, REQUEST_LANGUAGE);
            return;
        }

        startDashboard();

    }

    private boolean isFirstStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return !prefs.getBoolean("launched", false);
    }

    private void setAlreadyVisited() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("launched", true);
        // apply writes to disk asynchronously, but isFirstStart sees the new value immediately.
        editor.apply();
    }

    private void startDashboard() {
        Intent intent = new Intent(this, DashActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the dashboard does not
        // return here.
        finish();
    }
}
