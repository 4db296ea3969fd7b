package pridaza.petrol.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pridaza.petrol.R;

/**
 * The fragment used to add a widget into the dashboard.
 */
public class AddWidgetFragment extends WidgetFragment implements View.OnClickListener {

    /**
     * This fragment should be displayed into this activity.
     */
    DashActivity mActivity;

    /**
     * This fragment only works inside DashActivity: the cast throws ClassCastException for any
     * other host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // We require the main activity
        mActivity = (DashActivity) activity;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_widget_add, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A plain tap on this tile goes to the activity's long-click handler, which receives this
        // tile's view.
        mActivity.onItemLongClick(view);
    }
}
