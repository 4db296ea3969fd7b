/*
 * Fragment shown in place of the map, with a single button. Clicking it asks Google Play Services
 * for the current availability error and, when a resolution PendingIntent exists, launches it with
 * request code REQUEST_GOOGLE_PLAY_SERVICES.
 */
package pridaza.petrol.map;

import android.app.Fragment;
import android.app.PendingIntent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;

import pridaza.petrol.R;

public class NoMapFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code that the host activity receives back when the resolution flow finishes.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 100;
    private static final String TAG = "NoMapFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_no_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Returns null when no resolution applies, e.g. when the services are already available.
        PendingIntent pi = GooglePlayServicesUtil.getErrorPendingIntent(errorCode, getActivity(), REQUEST_GOOGLE_PLAY_SERVICES);
        try {
            // With no PendingIntent the click does nothing.
            if (pi != null)
                pi.send();
        } catch (PendingIntent.CanceledException ex) {
            Log.e(TAG, "GooglePlayServices intent could not be loaded", ex);
            // A cancelled PendingIntent cannot be sent, so the user gets a generic error message.
            Toast.makeText(getActivity(), R.string.api_error_general, Toast.LENGTH_SHORT).show();
        }
    }
}
