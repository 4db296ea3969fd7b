/*
 * Holds the app's shared constants: preference keys, language and country bit flags with their
 * matching code and format tables, key strings, and the MODULES table. MODULES pairs each activity
 * with a title string, an icon, two integer values and the widget classes offered for it at given
 * sizes. Several arrays are parallel and must keep the same order. Utils reads the country
 * preference as an index into COUNTRIES_BIN, and IMAGE_CACHE_DIR names the image cache directory.
 */
package pridaza.petrol.essentials;

import pridaza.petrol.R;
import pridaza.petrol.actions.ActionsActivity;
import pridaza.petrol.actions.widget.ActionsDashWidget1x1;
import pridaza.petrol.actions.widget.ActionsWidget;
import pridaza.petrol.consumption.ReportsActivity;
import pridaza.petrol.consumption.widget.ConsumptionWidget;
import pridaza.petrol.essentials.modules.Module;
import pridaza.petrol.essentials.modules.Widget;
import pridaza.petrol.gas_prices.GasPricesActivity;
import pridaza.petrol.gas_prices.widget.dash.GasPriceWidget;
import pridaza.petrol.push.PushHistoryActivity;
import pridaza.petrol.prevozi.PrevoziActivity;
import pridaza.petrol.push.widget.PushDashWidget;
import pridaza.petrol.settings.SettingsActivity;
import pridaza.petrol.settings.widget.SettingsDashWidgetFragment;
import pridaza.petrol.stations.ListActivity;
import pridaza.petrol.stations.MapActivity;
import pridaza.petrol.stations.widget.ListStationDashWidgetFragment;
import pridaza.petrol.stations.widget.MapStationDashWidgetFragment;
import pridaza.petrol.stations.widget.NearestGasStationWidget;
import pridaza.petrol.stock.StockActivity;
import pridaza.petrol.stock.widget.StockWidget;
import pridaza.petrol.teller.TellerActivity;
import pridaza.petrol.teller.widget.TellerDashWidgetFragment;
import pridaza.petrol.traffic.TrafficActivity;
import pridaza.petrol.traffic.widget.dash.TrafficDashWidget1x1;
import pridaza.petrol.traffic.widget.dash.TrafficWidget;

/**
 * Helper class to hold constants for application.
 */
final public class Constants 
{
	//[[[ GENERAL
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	/**
	 * Evaluates to 900,000 milliseconds. The product is computed in int and then widened to long,
	 * which is well within int range.
	 */
	public static final long MAX_LOCATION_TIME = 1000 * 60 * 15; // 15 minutes
	
	/**
	 * Directory name that Utils passes to both image cache parameter builders, so the plain and
	 * support fetchers share one cache folder name.
	 */
	public static final String IMAGE_CACHE_DIR = "images";
	//]]]
	
	//[[[ PREFS
	public static final String PREFS_LAUNCHED = "launched";
	public static final String PREFS_LANGUAGE = "language";
	/**
	 * Utils.getGasNames reads this preference with the literal "country" rather than this
	 * constant. It stores a decimal string that is parsed as an index into COUNTRIES_BIN.
	 */
	public static final String PREFS_COUNTRY = "country";
	
	/**
	 * Key under which a fuel choice is kept in preferences.
	 */
	public static final String PREFS_GAS = "gas";
	
	public static final String PREFS_TELLER_DEFAULTS = "teller_defaults";
	
	public static final String PREFS_DASH = "dash";
	/**
	 * Format pattern rather than a complete key: String.format(PREF_APP_WIDGET_MODULES_PREFIX, 7)
	 * yields "modules7", so each integer gets its own key.
	 */
	public static final String PREF_APP_WIDGET_MODULES_PREFIX = "modules%d";
	/**
	 * Expanded the same way as the modules key, for example 7 gives "gas7".
	 */
	public static final String PREF_APP_WIDGET_GAS_PREFIX = "gas%d";
	//]]]
	
	//[[[ LANGUAGE/COUNTRY
	public static final int LANG_MASK = 255; // binary: 11111111
	/**
	 * Each language is a distinct power of two, so several can be OR'ed into one int and tested
	 * with &. For example, LANG_SL | LANG_HR is 5, and 5 & LANG_EN is 0. LANG_MASK sets all eight
	 * low bits, so it matches every flag here.
	 */
	public static final int LANG_SL = 1;     // binary: 00000001
	public static final int LANG_EN = 2;     // binary: 00000010
	public static final int LANG_HR = 4;     // binary: 00000100
	public static final int LANG_SR = 8;     // binary: 00001000
	public static final int LANG_IT = 16;    // binary: 00010000
	
	/**
	 * Country flags follow the same power-of-two scheme as the languages. OR'ing all four gives
	 * 15.
	 */
	public static final int COUNTRY_MASK = 255; // binary: 11111111
	public static final int COUNTRY_SI = 1;     // binary: 00000001
	public static final int COUNTRY_BA = 2;     // binary: 00000010
	public static final int COUNTRY_HR = 4;     // binary: 00000100
	public static final int COUNTRY_RS = 8;     // binary: 00001000
	
	/**
	 * Parallel to LANGS_BIN: the same index gives a language's code and its bit. For example,
	 * index 2 gives "hr" and LANG_HR (4). Reordering one array without the other mismatches them.
	 */
	public static final String[] LANG_CODES = { "sl", "en", "hr", "sr", "it" };
	/**
	 * Parallel to COUNTRIES_BIN and GAS_COUNTRY_FORMAT, so index 3 means "RS", COUNTRY_RS and
	 * "%.1f" together.
	 */
	public static final String[] COUNTRY_CODES = { "SI", "BA", "HR", "RS" };
	public static final int[] LANGS_BIN = { LANG_SL, LANG_EN, LANG_HR, LANG_SR, LANG_IT };
	public static final int[] COUNTRIES_BIN = { COUNTRY_SI, COUNTRY_BA, COUNTRY_HR, COUNTRY_RS };
	/**
	 * Number format per country, indexed like COUNTRIES_BIN. For example, String.format("%.3f",
	 * 1.5) gives "1.500" for index 0, while "%.1f" at index 3 gives "1.5".
	 */
	public static final String[] GAS_COUNTRY_FORMAT = { "%.3f", "%.2f", "%.2f", "%.1f" };
	//]]]
	
	//[[[ PUSH
	public static final String PREF_NOTIFICATIONS_IMAGE = "notifications_image";
	/**
	 * Preference keys for the notification options. The stored strings differ from the constant
	 * names, for example "notifications_enable" and "notifications_gas_price".
	 */
	public static final String PREF_NOTIFICATIONS_TEXT = "notifications_text";
	public static final String PREF_NOTIFICATIONS_GAS_PRICES = "notifications_gas_price";
	public static final String PREF_NOTIFICATIONS_ENABLED = "notifications_enable";
	//]]]
	
	//[[[ REPORTS
	public static final String REPORTS_FRAGMENT_TITLE = "rf_title";
	/**
	 * Both keys share the "rf_" prefix, pairing a title string with a car id.
	 */
	public static final String REPORTS_FRAGMENT_CAR_ID = "rf_car_id";
	//]]]
	
	//[[[ DATE
	public static final String DATE_FORMAT = "YYYY-MM-DD";
	/**
	 * Pattern strings kept as plain text; no formatter in the code here consumes them.
	 */
	public static final String DATETIME_FORMAT = "YYYY-MM-DD hh:mm:ss.fff";
	public static final String NICE_DATE_FORMAT = "DD.MM.YYYY";
	//]]]
	
	// TODO: move to file!
	public static final Module[] MODULES = {
		new Module(ReportsActivity.class, R.string.module_consumption, R.drawable.ic_module_consumption, 255, 15, new Widget[] { new Widget(ConsumptionWidget.class, 3, 3), new Widget(ConsumptionWidget.class, 2, 3), new Widget(ConsumptionWidget.class, 2, 2), new Widget(ConsumptionWidget.class, 1, 2), new Widget(ConsumptionWidget.class, 1, 1) } ),
		new Module(MapActivity.class, R.string.module_gas_stations_map, R.drawable.ic_module_map, 255, 15, new Widget[] { new Widget(MapStationDashWidgetFragment.class, 3, 3), new Widget(MapStationDashWidgetFragment.class, 2, 2), new Widget(NearestGasStationWidget.class, 1, 2), new Widget(NearestGasStationWidget.class, 1, 1) } ),
		new Module(ListActivity.class, R.string.module_gas_stations_list, R.drawable.ic_module_list, 255, 15, new Widget[] { new Widget(ListStationDashWidgetFragment.class, 1, 1) } ),
		new Module(GasPricesActivity.class, R.string.module_gas_prices, R.drawable.ic_module_gas_prices, 255, 15, new Widget[] { new Widget(GasPriceWidget.class, 1, 2), new Widget(GasPriceWidget.class, 1, 1) } ),
		new Module(ActionsActivity.class, R.string.module_actions, R.drawable.ic_module_actions, 255, 5, new Widget[] { new Widget(ActionsWidget.class, 2, 2), new Widget(ActionsWidget.class, 2, 3), new Widget(ActionsDashWidget1x1.class, 1, 1) } ),
		new Module(TellerActivity.class, R.string.module_talk, R.drawable.ic_module_teller, 255, 15, new Widget[] { new Widget(TellerDashWidgetFragment.class, 1, 1) } ),
		new Module(TrafficActivity.class, R.string.module_trafic, R.drawable.ic_module_trafic, 255, 1, new Widget[] { new Widget(TrafficWidget.class, 3, 3), new Widget(TrafficWidget.class, 2, 3), new Widget(TrafficWidget.class, 2, 2), new Widget(TrafficDashWidget1x1.class, 1, 1) } ),
		new Module(StockActivity.class, R.string.module_shares, R.drawable.ic_module_shares, 255, 15, new Widget[] { new Widget(StockWidget.class, 2, 3), new Widget(StockWidget.class, 2, 2), new Widget(StockWidget.class, 1, 2), new Widget(StockWidget.class, 1, 1) } ),
		new Module(PushHistoryActivity.class, R.string.module_push, R.drawable.ic_module_archive, 255, 1, new Widget[] { new Widget(PushDashWidget.class, 1, 1) } ),
		new Module(SettingsActivity.class, R.string.module_settings, R.drawable.ic_module_settings, 255, 15, new Widget[] { new Widget(SettingsDashWidgetFragment.class, 1, 1) } ),
		new Module(PrevoziActivity.class, R.string.module_ride, R.drawable.ic_module_ride, 255, 1, new Widget[] {} )
	};

    //[[[ Message State tool
    public static final String MS_PORABA_REGISTER_NEVER = "MS_PORABA_REGISTER_NEVER";
    /**
     * Each message-state key's value is identical to its constant name.
     */
    public static final String MS_PREVOZ_WELCOME = "MS_PREVOZ_WELCOME";
    //]]]
}
