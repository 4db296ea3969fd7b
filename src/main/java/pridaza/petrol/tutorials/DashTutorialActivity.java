/*
 * Shows the dashboard tutorial with the action bar hidden. The OK button and the back key both go
 * through saveAndFinish, which stores dashTutHasBeenShown as true in the default shared
 * preferences and then closes the activity. Analytics tracking is started in onStart and ended in
 * onStop, and a page view is logged only in onStart.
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

public class DashTutorialActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().hide();

        setContentView(R.layout.activity_tutorial_dash);
        
        Button okButton = (Button) findViewById(R.id.button_ok_tut);
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
	}

	private void saveAndFinish() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// commit() is synchronous, so the flag is written before finish() runs.
		sp.edit().putBoolean("dashTutHasBeenShown", true).commit();
		finish();		
	}
	
	/**
	 * Replaces the default back handling so leaving by back also marks the tutorial as shown.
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
