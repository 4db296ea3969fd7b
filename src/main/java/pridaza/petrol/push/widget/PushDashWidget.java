/*
 * Dashboard tile that makes its whole inflated view clickable and, when tapped, opens the push
 * history screen.
 */
package pridaza.petrol.push.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pridaza.petrol.R;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.push.PushHistoryActivity;

public class PushDashWidget extends WidgetFragment implements View.OnClickListener {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dash_widget_push, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), PushHistoryActivity.class);
        // Started from the hosting activity, not the fragment, with the request code from
        // getRequest(), so the result arrives in that activity's onActivityResult.
        getActivity().startActivityForResult(intent, getRequest());
    }
}
