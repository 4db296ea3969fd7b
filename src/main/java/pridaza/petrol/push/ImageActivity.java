/*
 * Displays a pushed image with its title, opened from a push notification or from the push history
 * list. onCreate reads the Image parcelable from the intent, sets the title and hands the picture
 * URL and view to the fetcher from Utils. The Up button returns to the parent screen and logs an
 * event. onStart and onStop bracket the visible period with analytics tracking.
 */
package pridaza.petrol.push;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.image.ImageFetcher;
import pridaza.petrol.push.model.Image;

/**
 * Show detailed image
 */
public class ImageActivity extends Activity {

	public static final String EXTRA_IMAGE = "image";

	private Image mImage;

	public ImageActivity() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Requires the image extra; an intent without extras throws here.
		mImage = getIntent().getExtras().getParcelable(EXTRA_IMAGE);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(mImage.getTitle());
		
		ImageView img = (ImageView) findViewById(R.id.image);
		ImageFetcher mImageFetcher = Utils.getImageFetcher(this, getFragmentManager());
		
		mImageFetcher.loadImage(mImage.getImage(), img);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			FlurryAgent.logEvent("Notification image up");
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
