/*
 * Under Robolectric, replaces Activity.navigateUpTo for every activity so tests can watch up
 * navigation. The shadow acts on the activity it shadows (realActivity).
 */
package pridaza.petrol.consumption;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric hands Activity.navigateUpTo to a system service that does nothing. This does what the system does
 * for a parent in the same task: it starts the parent on top of the task (CLEAR_TOP) and finishes the activity.
 */
@Implements(Activity.class)
public class ShadowUpActivity extends ShadowActivity {

	@Implementation
	protected boolean navigateUpTo(Intent upIntent) {
		// The copy constructor leaves the caller's upIntent without the added flag.
		realActivity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		realActivity.finish();
		// True tells the caller that up navigation went through.
		return true;
	}
}
