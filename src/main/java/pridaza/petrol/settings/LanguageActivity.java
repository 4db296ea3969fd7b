/*
 * Lets the user pick a language and a country from two radio groups and stores the choices as
 * index strings in the default shared preferences. onCreate builds the buttons through addViews
 * and preselects the stored indexes. When nothing is stored, it preselects indexes matched from
 * the device locale. The save menu action writes the checked indexes, reapplies the app locale
 * through PetrolApp.setLocale, and finishes with RESULT_OK.
 */
package pridaza.petrol.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Utils;

import java.util.Locale;

public class LanguageActivity extends Activity {

    private RadioGroup mLangGroup;
    private RadioGroup mCountryGroup;

    /**
     * Code arrays come from Constants, and the code pairs entry i here with entry i of the
     * matching string-array resource and with radio button i.
     */
    private String[] mLangCodes;
    private String[] mCountryCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        mLangGroup = (RadioGroup) findViewById(R.id.lang_radio_group);
        mCountryGroup = (RadioGroup) findViewById(R.id.country_radio_group);

        addViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_language, menu);
        return true;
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

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_save:
                // The result is set before finish() so the caller sees RESULT_OK.
                save();
                setResult(RESULT_OK);
                finish();
                FlurryAgent.logEvent("Language save");
                result = true;
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    private void addViews() {
        Resources res = getResources();
        String[] langs = res.getStringArray(R.array.lang);
        mLangCodes = Constants.LANG_CODES;
        String[] countries = res.getStringArray(R.array.countries);
        mCountryCodes = Constants.COUNTRY_CODES;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored values are index strings. The default "-1" means nothing has been chosen yet and
        // triggers the locale lookup below.
        int lang = Integer.parseInt(prefs.getString("language", "-1"));
        int country = Integer.parseInt(prefs.getString("country", "-1"));

        Locale locale = Locale.getDefault();
        if (lang == -1) {
            // The loop scans every code without breaking, so when several codes match, the last
            // matching index wins. For example, a device language equal to mLangCodes[2] gives
            // lang = 2, and the third button is checked.
            for (int i = 0; i < mLangCodes.length; i++) {
                String l = mLangCodes[i];
                if (l.equals(locale.getLanguage())) {
                    lang = i;
                }
            }
            if (lang == -1) {
                // With no match, the first entry is used.
                lang = 0;
            }
        }

        if (country == -1) {
            for (int i = 0; i < mCountryCodes.length; i++) {
                String c = mCountryCodes[i];
                if (c.equals(locale.getCountry())) {
                    country = i;
                }
            }
            if (country == -1) {
                country = 0;
            }
        }

        for (int i = 0; i < langs.length; i++) {
            RadioButton item = new RadioButton(this);
            // Each button's id is its index, so getCheckedRadioButtonId in save() returns the
            // index directly.
            item.setId(i);
            item.setText(langs[i]);
            if (i == lang) {
                item.setChecked(true);
            }
            mLangGroup.addView(item);
        }

        for (int i = 0; i < countries.length; i++) {
            RadioButton item = new RadioButton(this);
            item.setId(i);
            item.setText(countries[i]);
            if (i == country) {
                item.setChecked(true);
            }
            mCountryGroup.addView(item);
        }
    }

    private void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Ids are stored as strings, the format that addViews parses back with Integer.parseInt.
        editor.putString("language", Integer.toString(mLangGroup.getCheckedRadioButtonId()));
        editor.putString("country", Integer.toString(mCountryGroup.getCheckedRadioButtonId()));
        editor.apply();
        // apply() updates the in-memory preferences at once, so setLocale already reads the new
        // values before they reach disk.
        PetrolApp.setLocale(prefs, getResources());
    }
}
