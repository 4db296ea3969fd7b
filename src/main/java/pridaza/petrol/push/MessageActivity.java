/*
 * Shows one pushed text message, title and body, opened from a notification or from the push
 * history. The Message arrives as a Parcelable extra under EXTRA_MESSAGE. Up navigation returns to
 * the parent activity and logs an analytics event, and onStart and onStop wrap the visible period
 * in analytics tracking.
 */
package pridaza.petrol.push;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.push.model.Message;

/**
 * Show detailed message
 */
public class MessageActivity extends Activity {
	
	/**
	 * Both senders of this intent, the receiver and the history list, use this constant rather
	 * than a literal, so the key must stay as it is in all three places.
	 */
	public static final String EXTRA_MESSAGE = "mesage";
	
	public MessageActivity() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Requires the message extra; an intent without extras throws here.
		Message message = getIntent().getExtras().getParcelable(EXTRA_MESSAGE);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(message.getTitle());
		
		TextView messageText = (TextView) findViewById(R.id.message);
		messageText.setText(message.getMessage());
		// Lets any link spans in the message text respond to taps.
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			FlurryAgent.logEvent("Notification message up");
			return true;
		}
		
		return super.onOptionsItemSelected(item);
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
