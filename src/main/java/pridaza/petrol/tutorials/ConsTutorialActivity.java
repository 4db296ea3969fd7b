/*
 * Shows a tutorial screen with the action bar hidden and records that it has been seen. Tapping OK
 * and pressing back both end in saveAndFinish, which sets consTutHasBeenShown in the default
 * shared preferences and then closes the screen. Analytics tracking runs from onStart to onStop,
 * and a page view is logged in both onCreate and onStart.
 */
package pridaza.petrol.tutorials;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Utils;

public class ConsTutorialActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();

		getActionBar().hide();

		this.setContentView(R.layout.activity_tutorial_cons);

		Button okButton = (Button) findViewById(R.id.button_ok_tut);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
	}

	private void saveAndFinish() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// commit() writes synchronously, so the flag is stored before finish() closes the
		// activity.
		sp.edit().putBoolean("consTutHasBeenShown", true).commit();
		finish();
	}

	/**
	 * super is not called: back goes through saveAndFinish, so leaving this way also marks the
	 * tutorial as shown.
	 */
	@Override
	public void onBackPressed() {
		saveAndFinish();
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

		Utils.endAnalyticsTracking(this);
	}
}
