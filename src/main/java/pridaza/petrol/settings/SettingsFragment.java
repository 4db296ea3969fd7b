/*
 * Builds the preference screen from XML and chooses sections and gas labels by the stored country
 * index. The notification section is added only for COUNTRY_SI, and the gases_rs entries are used
 * only for COUNTRY_RS.
 */
package pridaza.petrol.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Constants;

/**
 * Shows the Settings List.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // The stored country is an index string into Constants.COUNTRIES_BIN; when it is missing,
        // index 0 is used.
        int country = Integer.parseInt(getPreferenceManager().getSharedPreferences().getString("country", "0"));

        if (Constants.COUNTRIES_BIN[country] == Constants.COUNTRY_SI) {
            addPreferencesFromResource(R.xml.preferences_notifications);
        }
        // This section is added after the optional notification section, so the about-app items
        // always come last.
        addPreferencesFromResource(R.xml.preferences_about_app);

        switch (Constants.COUNTRIES_BIN[country]) {
            case Constants.COUNTRY_RS:
                ListPreference gasList = (ListPreference) findPreference("gas");
                gasList.setEntries(R.array.gases_rs);
                break;
        }
    }
}
