/*
 * Supplies modules to an AdapterView, keeping only entries of Constants.MODULES that match the
 * language and country chosen in the default shared preferences, and shows each as a text row with
 * its icon on the left. Filtering runs once in the constructor, so later preference changes show
 * only in a new adapter.
 */
package pridaza.petrol.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.modules.Module;

import java.util.ArrayList;
import java.util.List;

public class ModulesAdapter extends BaseAdapter {
    private List<Module> mModules;
    private LayoutInflater mInflater;
    private Resources mResources;

    public ModulesAdapter(Context context) {
        mResources = context.getResources();
        mInflater = LayoutInflater.from(context);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preferences hold indices as strings into LANGS_BIN and COUNTRIES_BIN; a missing key
        // means index 0, and a non-numeric value makes parseInt throw NumberFormatException.
        int lang = Integer.parseInt(prefs.getString("language", "0"));
        int country = Integer.parseInt(prefs.getString("country", "0"));
        mModules = new ArrayList<Module>();

        for (Module m : Constants.MODULES) {
            if (m.isLang(Constants.LANGS_BIN[lang]) &&
                    m.isCountry(Constants.COUNTRIES_BIN[country])) {
                mModules.add(m);
            }
        }
    }

    @Override
    public int getCount() {
        return mModules.size();
    }

    @Override
    public Module getItem(int position) {
        return mModules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; text, icon and padding are set again for every
        // position.
        TextView v = (TextView) convertView;
        if (v == null) {
            v = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        Module item = getItem(position);
        v.setText(item.getTitle());
        Drawable img = mResources.getDrawable(item.getIcon());
        v.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        v.setCompoundDrawablePadding((int) mResources.getDimension(R.dimen.small));

        return v;
    }
}
