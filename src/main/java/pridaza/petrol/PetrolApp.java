package pridaza.petrol;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import pridaza.petrol.api.Api;
import pridaza.petrol.api.RequestManager;
import pridaza.petrol.essentials.Constants;

import java.util.Locale;

/**
 * Holds the single application instance and its Api. onCreate sets the locale, request manager,
 * push and analytics before any activity is created.
 */
public class PetrolApp extends Application {

    private static final String TAG = "PetrolApplication";
    private static PetrolApp mApplication;
    private Api mApi;

    /**
     * Method executed at the start of the Application
     * Creates the RequestManager singleton for handling the process of our HttpRequests, and the API for our network requests
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that get() already returns this instance to anything the later setup
        // steps reach.
        mApplication = this;
        mApi = new Api(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setLocale(prefs, getResources());
        RequestManager.init(this);

        UAirship.takeOff(this);
        handleNotifications(prefs);

        initFlurry();
    }

    /**
     * Returns the application instance.
     *
     * @return PetrolApplication the current application
     */
    public static final PetrolApp get() {
        return mApplication;
    }

    public Api getApi() {
        return mApi;
    }

    /**
     * Sets the application's locale to the one set by the user in the settings.
     *
     * @param prefs SharedPreferences required to read the user settings.
     * @param res   The resources required to update the application's configuration
     */
    public static void setLocale(SharedPreferences prefs, Resources res) {
        Locale locale = Locale.getDefault();

        // Both settings are stored as strings holding array indices. "-1" means not chosen yet and
        // falls back to the device locale. A non-numeric value throws NumberFormatException.
        int language = Integer.parseInt(prefs.getString("language", "-1"));
        int country = Integer.parseInt(prefs.getString("country", "-1"));

        // Any other value must be a valid index into LANG_CODES (and COUNTRY_CODES below), or the
        // lookup throws.
        String language_code = language != -1 ? Constants.LANG_CODES[language] : locale.getLanguage();
        String country_code = country != -1 ? Constants.COUNTRY_CODES[country] : locale.getCountry();

        Locale newLocale = new Locale(language_code, country_code);

        // Both the JVM default and the resource configuration are updated, so Java formatting and
        // resource lookups use the chosen locale.
        Locale.setDefault(newLocale);
        Configuration config = new Configuration();
        config.locale = newLocale;
        res.updateConfiguration(config, null);
    }

    /**
     * Initializes the UrbanAirship to handle the push notifications.
     * If the users want, they can disable notifications from the app settings.
     *
     * @param prefs SharedPreferences to get the settings.
     */
    public static void handleNotifications(SharedPreferences prefs) {

        // Defaults to index 0 rather than -1, because the value indexes COUNTRIES_BIN directly and
        // -1 would throw.
        int countryIndex = Integer.parseInt(prefs.getString("country", "0"));
        int country = Constants.COUNTRIES_BIN[countryIndex];

        // Every notification switch counts as on until the user changes it.
        boolean notifications = prefs.getBoolean("notifications_enable", true);

        boolean gas_prices = prefs.getBoolean("notifications_gas_price", true);
        boolean text = prefs.getBoolean("notifications_text", true);
        boolean image = prefs.getBoolean("notifications_image", true);

        PushManager.init();

        // If the country is not supported or the user turned notifications off, disable push
        if (country != Constants.COUNTRY_SI || !notifications || (!gas_prices && !text && !image))
            PushManager.disablePush();
            // Otherwise enable the notifications.
        else
            PushManager.enablePush();
    }
    
    private void initFlurry(){
    	FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    	FlurryAgent.setCaptureUncaughtExceptions(true);
    	FlurryAgent.setReportLocation(true);
    }
}
