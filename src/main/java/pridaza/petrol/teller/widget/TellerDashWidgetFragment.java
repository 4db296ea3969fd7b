/*
 * Dashboard tile that turns its whole inflated view into a button. Once the view exists, the
 * fragment registers itself as the view's click listener. A click starts TellerActivity through
 * the host activity, tagged with the request code from getRequest(), so the result is delivered to
 * the host activity's onActivityResult rather than to this fragment.
 */
package pridaza.petrol.teller.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pridaza.petrol.R;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.teller.TellerActivity;

/**
 * Dashboard widget fragment for Teller.
 *
 */
public class TellerDashWidgetFragment extends WidgetFragment implements View.OnClickListener {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dash_widget_teller, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), TellerActivity.class);
        // Started through getActivity() so the host activity gets the result; this needs the
        // fragment to be attached, or getActivity() returns null.
        getActivity().startActivityForResult(intent, getRequest());
    }

}
