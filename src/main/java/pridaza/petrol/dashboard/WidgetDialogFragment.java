/*
 * Shows a dialog listing modules that can supply a widget of a given column and row size for one
 * dashboard slot, and reports the chosen module to the hosting DashActivity. getInstance packs the
 * slot index and size into the arguments; onCreate unpacks them and builds the filtered module
 * list, which onViewCreated hands to the list adapter. A click passes the slot index and module to
 * DashActivity.widgetSelected, removes the dialog and logs an analytics event describing the
 * change.
 */
package pridaza.petrol.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.modules.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_CHILD = "child";
    private static final String ARG_COLS = "cols";
    private static final String ARG_ROWS = "rows";

    private int mChild;
    private int mCols;
    private int mRows;

    private DashActivity mDashActivity;
    private List<Module> mModules;
    private ListView mListView;

    /**
     * Stores the values in the arguments Bundle so they survive fragment re-creation; child is the
     * slot index later passed back in widgetSelected.
     */
    public static WidgetDialogFragment getInstance(int child, int cols, int rows) {
        Bundle args = new Bundle();
        args.putInt(ARG_CHILD, child);
        args.putInt(ARG_COLS, cols);
        args.putInt(ARG_ROWS, rows);
        WidgetDialogFragment f = new WidgetDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a DashActivity; any other activity makes this cast throw
        // ClassCastException.
        mDashActivity = (DashActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mChild = args.getInt(ARG_CHILD);
        mCols = args.getInt(ARG_COLS);
        mRows = args.getInt(ARG_ROWS);

        // Built here, after onAttach, because getModules reads preferences through getActivity().
        mModules = getModules();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.select_widget);
        View v = inflater.inflate(R.layout.fragment_dialog_widget, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setAdapter(new WidgetAdapter(getActivity(), mModules));
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight into mModules because the adapter was built from this same list.
        mDashActivity.widgetSelected(mChild, mModules.get(position));

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Removes this dialog through a fragment transaction; commit schedules the removal rather
        // than running it at once.
        ft.remove(this);
        ft.commit();

        // Analytics parameters are the slot index, the size and the resolved title string of the
        // chosen module.
        Map<String, String> args = new HashMap<String, String>();
        args.put("index", Integer.toString(mChild));
        args.put("rows", Integer.toString(mRows));
        args.put("cols", Integer.toString(mCols));
        args.put("new module", getActivity().getString(mModules.get(position).getTitle()));
        FlurryAgent.logEvent("Widget changed", args);
        Log.d("sadf", "člksdf");
    }

    private List<Module> getModules() {
        List<Module> widgets = new ArrayList<Module>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int lang = Constants.LANGS_BIN[Integer.parseInt(prefs.getString("language", "0"))];
        int country = Constants.COUNTRIES_BIN[Integer.parseInt(prefs.getString("country", "0"))];

        for (Module m : Constants.MODULES) {
            // Besides language and country, a module is listed only when getWidget returns a
            // widget for this cols and rows size.
            if (m.isLang(lang) && m.isCountry(country) && m.getWidget(mCols, mRows) != null)
                widgets.add(m);
        }

        return widgets;
    }

    /**
     * Shows only each module's title in a plain list row; recycled rows are reused and only their
     * text is replaced.
     */
    private class WidgetAdapter extends ArrayAdapter<Module> {
        LayoutInflater mInflater;

        private WidgetAdapter(Context context, List<Module> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            Module module = getItem(position);
            TextView text = (TextView) v.findViewById(android.R.id.text1);
            text.setText(module.getTitle());

            return v;
        }
    }
}
