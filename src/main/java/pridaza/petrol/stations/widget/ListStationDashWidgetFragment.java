/*
 * Dashboard tile that inflates the station-list layout and, when its root view is tapped, starts
 * ListActivity. The hosting activity starts it with the request code from getRequest, so the
 * result goes back to that activity.
 */
package pridaza.petrol.stations.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pridaza.petrol.R;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.stations.ListActivity;

public class ListStationDashWidgetFragment extends WidgetFragment implements
        View.OnClickListener {
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dash_widget_station_list, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The whole root view is the click target, and onClick ignores which view was tapped.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), ListActivity.class);
        getActivity().startActivityForResult(intent, getRequest());
    }
}
