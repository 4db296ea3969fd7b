/*
 * Fetches a tires link from the API when the screen opens and shows a button that opens the link
 * in a browser. mUri is set in the same callback that reveals the button, which fades in from
 * transparent. On error the failure is only logged and the button is left as it was.
 */
package pridaza.petrol.traffic.event;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseSingle;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.event.model.TiresLink;

public class TiresEventActivity extends Activity {
	public static final String EXTRA_FROM_NOTIFICATION = "from_notification";

	private static final String TAG = "TiresEventActivity";
	private String mUri;
	private Button mButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_tires_event);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The flag is read, but its value is not used.
			extras.getBoolean(EXTRA_FROM_NOTIFICATION, false);
		}

		mButton = (Button) findViewById(R.id.link);
		apiRequest();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling here drops a pending link request, and onStart does not send it again.
		PetrolApp.get().getApi().cancel(TAG);
		Utils.endAnalyticsTracking(this);
	}

	/**
	 * Opens mUri with ACTION_VIEW; it takes a View, as a click handler does.
	 */
	public void openWeb(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
		startActivity(intent);

		FlurryAgent.logEvent("Traffic tires event open link");
	}

	private void apiRequest() {
		PetrolApp.get().getApi().tires(TAG, new Request.OnApiResult<ResponseSingle<TiresLink>>() {
			@Override
			public void onApiResult(ResponseSingle<TiresLink> response) {
				TiresLink tl = response.getResult();
				mUri = tl.getUrl();
				// Alpha is set to zero before the button becomes visible, so it fades in without
				// first appearing fully opaque.
				mButton.setAlpha(0);
				mButton.setVisibility(View.VISIBLE);
				mButton.animate().alpha(1).start();
			}
		}, new Request.OnApiError() {
			@Override
			public void onApiError(pridaza.petrol.api.Error error) {
				Log.w(TAG, "Tires link could not be loaded");
			}
		});
	}
}
