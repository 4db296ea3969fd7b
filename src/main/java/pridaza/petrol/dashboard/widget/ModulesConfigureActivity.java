/*
 * Lets the user pick which module a home-screen widget instance shows. The widget id comes from
 * the launching intent. The choices are the entries of Constants.MODULES that match the language
 * and country preferences. A click stores the module's index in default shared preferences under
 * "modules" plus the widget id, and redraws the widget through
 * ModulesWidgetProvider.updateAppWidget. It then returns RESULT_OK with the same id.
 */
package pridaza.petrol.dashboard.widget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Utils;

import java.util.ArrayList;
import java.util.List;

public class ModulesConfigureActivity extends ListActivity {
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private ModulesAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cancel is the default result, so leaving by back or by the finish() below reports to the
		// widget host that nothing was configured.
		setResult(RESULT_CANCELED);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// finish() does not return from onCreate, so the adapter below is still built even when
		// the id is invalid.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		mAdapter = new ModulesAdapter(this);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		final Context context = ModulesConfigureActivity.this;

		// The list is filtered, so map the clicked entry back to its index in Constants.MODULES
		int module = position;
		// Modules are compared by reference, since the adapter holds the same instances as
		// Constants.MODULES. For example, if filtering leaves MODULES[0] and MODULES[3], clicking
		// position 1 gives module 3; if nothing matches, the list position is kept.
		pridaza.petrol.essentials.modules.Module selected = mAdapter.getItem(position);
		for (int i = 0; i < Constants.MODULES.length; i++) {
			if (Constants.MODULES[i] == selected) {
				module = i;
				break;
			}
		}

		// When a module is picked, store its index for this widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// For widget id 42 the key is "modules42", which is the key ModulesWidgetProvider.onUpdate
		// reads back, where -1 means no module is set.
		editor.putInt(String.format("modules%d", mAppWidgetId), module);
		editor.commit();

		// Draws the chosen module now instead of waiting for the next onUpdate pass.
		ModulesWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId, module);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Tracking started here is paired with endAnalyticsTracking in onStop.
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Utils.endAnalyticsTracking(this);
	}

	/**
	 * Holds the filtered modules in Constants.MODULES order, so list positions differ from MODULES
	 * indexes whenever a module is filtered out.
	 */
	public class ModulesAdapter extends BaseAdapter {
		private Resources mResources;
		private LayoutInflater mInflater;
		private List<pridaza.petrol.essentials.modules.Module> mModules;

		public ModulesAdapter(Context context) {
			mResources = context.getResources();
			mInflater = LayoutInflater.from(context);
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// Both preferences are stored as strings and parsed here; the default "0" picks index
			// 0 of LANGS_BIN and COUNTRIES_BIN, and a non-numeric value throws
			// NumberFormatException.
			int lang = Integer.parseInt(settings.getString("language", "0"));
			int country = Integer.parseInt(settings.getString("country", "0"));

			mModules = new ArrayList<pridaza.petrol.essentials.modules.Module>();
			for (pridaza.petrol.essentials.modules.Module m : Constants.MODULES) {
				// A module is listed only when it accepts both the language and the country entry
				// chosen by those indexes.
				if (m.isLang(Constants.LANGS_BIN[lang]) && m.isCountry(Constants.COUNTRIES_BIN[country])) {
					mModules.add(m);
				}
			}
		}

		public int getCount() {
			return mModules.size();
		}

		public pridaza.petrol.essentials.modules.Module getItem(int position) {
			return mModules.get(position);
		}

		/**
		 * The id is the filtered position, not the MODULES index; onListItemClick does that
		 * mapping.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView) convertView;

			// Reuses a recycled row when the list offers one and inflates a new single-line row
			// otherwise.
			if (v == null) {
				v = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			pridaza.petrol.essentials.modules.Module item = getItem(position);
			v.setText(item.getTitle());

			return v;
		}
	}

}
