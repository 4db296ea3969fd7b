package pridaza.petrol.actions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.api.petrol.actions.Action;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.image.ImageFetcher;

/**
 * Shows the promotion passed in EXTRA_ACTION: picture, title, duration and description. Share
 * sends its title and duration to an app the user picks.
 */
public class ActionActivity extends Activity {

    /**
     * Key ActionsActivity puts the Action under.
     */
    public static final String EXTRA_ACTION = "action";

    private Action mAction;
    private ImageFetcher mImageFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);

        // Enable up navigation
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry an Action under EXTRA_ACTION.
        mAction = getIntent().getExtras().getParcelable(EXTRA_ACTION);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mAction.getTitle());

        TextView date = (TextView) findViewById(R.id.date);
        date.setText(mAction.getDuration());

        TextView body = (TextView) findViewById(R.id.body);
        body.setText(mAction.getBody());

        ImageView image = (ImageView) findViewById(R.id.image);
        mImageFetcher = Utils.getImageFetcher(this, getFragmentManager());
        mImageFetcher.loadImage(mAction.getImg(), image);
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

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                share();
                FlurryAgent.logEvent("Action share");
                return true;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                FlurryAgent.logEvent("Action up");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mAction.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, mAction.getTitle() + "\n" + mAction.getDuration());
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }
}
