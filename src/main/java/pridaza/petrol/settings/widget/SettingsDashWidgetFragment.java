/*
 * Dashboard tile whose whole view opens SettingsActivity when tapped.
 */
package pridaza.petrol.settings.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pridaza.petrol.R;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.settings.SettingsActivity;

public class SettingsDashWidgetFragment extends WidgetFragment implements View.OnClickListener {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dash_widget_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setting the listener on the root view makes any tap on the tile count.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        // Launched through the hosting activity with getRequest() as the request code, so
        // SettingsActivity's RESULT_OK and locale-changed extra come back to that activity's
        // onActivityResult.
        getActivity().startActivityForResult(intent, getRequest());
    }

}
