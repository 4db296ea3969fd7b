/*
 * Hosts SettingsFragment full-screen and listens to the default shared preferences for the
 * activity's whole life, registering in onCreate and unregistering in onDestroy. A change to
 * language or country reapplies the locale and rebuilds the fragment. Notification-related keys
 * pass the preferences to PetrolApp.handleNotifications. When language, country or gas changes,
 * setDataChanged marks the result RESULT_OK with the locale-changed extra so the caller can
 * refresh.
 */
package pridaza.petrol.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.essentials.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings Activity, Shows the Settings List Fragment
 */
public class SettingsActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String RESULT_DATA_LOCALE_CHANGED = "locale_changed";
    public static final String RESULT_DATA_GAS_CHANGED = "gas_changed";
    /**
     * Set from the launching intent's "from_sliding_menu_extra" flag and used only to choose which
     * analytics event onStart logs.
     */
    private boolean isFromSlidingMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() != null) {
            isFromSlidingMenu = getIntent().getExtras().getBoolean("from_sliding_menu_extra", false);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Replacing android.R.id.content shows the fragment without a layout file of its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        if (savedInstanceState != null) {
            // A non-null saved state means this is a recreated instance, which starts without the
            // previous instance's result. Setting the result again here lets the caller still
            // receive it.
            setDataChanged();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
        if(isFromSlidingMenu){
            FlurryAgent.logEvent("SettingsActivity_Access_From_SlidingMenu");
        } else {
            FlurryAgent.logEvent("SettingsActivity_Access_From_DashBoard");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.endAnalyticsTracking(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("language") || key.equals("country")) {
            setDataChanged();
            // The locale is applied before the fragment is replaced, so the new fragment's
            // preference texts load from the updated resources.
            PetrolApp.setLocale(sharedPreferences, getResources());
            // Rebuilding also makes SettingsFragment read the country again and add or drop the
            // country-specific sections.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
            if (key.equals("country")) {
                // Only a country change reaches handleNotifications in this branch; a language
                // change alone does not.
                PetrolApp.handleNotifications(sharedPreferences);
            }
        } else if (key.equals("notification_list")) {
            List<String> defaultValues = Arrays.asList(getResources().getStringArray(R.array.notification_list_values));
            Set<String> defaultSet = new HashSet<String>(defaultValues);
            sharedPreferences.getStringSet("notification_list", defaultSet);
        } else if (key.equals("notifications_enable") || key.equals("notifications_gas_price") ||
                key.equals("notifications_text") || key.equals("notifications_image")) {
            PetrolApp.handleNotifications(sharedPreferences);
        } else if (key.equals("gas")) {
            // A gas change reports the same RESULT_DATA_LOCALE_CHANGED extra as a locale change.
            setDataChanged();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                FlurryAgent.logEvent("Settings up");
                result = true;
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    private void setDataChanged() {
        // Each call replaces the result with the same RESULT_OK and a true extra, so calling it
        // several times gives the same outcome.
        Intent data = new Intent();
        data.putExtra(RESULT_DATA_LOCALE_CHANGED, true);
        setResult(RESULT_OK, data);
    }
}
