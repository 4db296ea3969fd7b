/*
 * A dashboard tile that opens the traffic screen when tapped anywhere on its 1x1 layout.
 */
package pridaza.petrol.traffic.widget.dash;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pridaza.petrol.R;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.traffic.TrafficActivity;

public class TrafficDashWidget1x1 extends WidgetFragment implements View.OnClickListener {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root, Bundle savedState) {
        return inflater.inflate(R.layout.dash_widget_traffic_1x1, root, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedState) {
        super.onViewCreated(root, savedState);

        root.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), TrafficActivity.class);
        // Started from the host activity rather than the fragment, so the result goes to the
        // activity's onActivityResult under this widget's request code.
        getActivity().startActivityForResult(intent, getRequest());
    }

}
