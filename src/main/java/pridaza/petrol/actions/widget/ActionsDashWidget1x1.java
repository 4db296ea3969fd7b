/*
 * Dashboard tile that shows a fixed 1x1 layout and, when tapped anywhere, opens ActionsActivity
 * for a result using the request code supplied by the WidgetFragment base class.
 */
package pridaza.petrol.actions.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pridaza.petrol.R;
import pridaza.petrol.actions.ActionsActivity;
import pridaza.petrol.dashboard.WidgetFragment;

/**
 * Actions widget/entry point
 */
public class ActionsDashWidget1x1 extends WidgetFragment implements View.OnClickListener {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dash_widget_actions_1x1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), ActionsActivity.class);
        // The result is delivered to the hosting activity rather than to this fragment, because
        // startActivityForResult is called on getActivity().
        getActivity().startActivityForResult(intent, getRequest());
    }
}
