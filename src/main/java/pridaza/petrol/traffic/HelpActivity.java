/*
 * Overlay screen that points out the add-route button. The caller passes the button's centre as a
 * Point extra, and onCreate stores it. A one-shot pre-draw listener then places a cropped circle
 * bitmap and an icon around that point, after the views have been measured. addNewPath swaps this
 * screen for AddRouteActivity, and onStart and onStop start and end analytics tracking.
 */
package pridaza.petrol.traffic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.traffic.route.AddRouteActivity;

/**
 * Help and infromation activity to direct user to traffic feature.
 *
 */
public class HelpActivity extends Activity {

    /**
     * TrafficActivity puts the add button's centre, in window pixels, under this key as a Point.
     */
    public static final String EXTRA_PLUS_POSITION = "plus_position";

    private ImageView mCircleView;
    private ImageView mIconView;
    /**
     * Anchor point for both positioning methods; it stays null if the intent carries no extras.
     */
    private Point mPlusPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_help);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPlusPosition = extras.getParcelable(EXTRA_PLUS_POSITION);
        }

        mCircleView = (ImageView) findViewById(R.id.circle);
        mIconView = (ImageView) findViewById(R.id.icon);

        // set the position
        mIconView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            // Runs before the first draw, when the icon's getWidth and getHeight already hold
            // measured sizes instead of zero.
            @Override
            public boolean onPreDraw() {
                setCircle();

                setIcon();

                // Removed here so the circle is decoded and cropped only once, not before every
                // frame; returning false cancels the current drawing pass.
                mIconView.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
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

    /**
     * Calling finish() means that Back from the add-route screen skips this overlay and goes to
     * the activity beneath it.
     */
    public void addNewPath(View v) {
        Intent intent = new Intent(this, AddRouteActivity.class);
        startActivity(intent);
        finish();

        FlurryAgent.logEvent("Traffic help add route");
    }

    /**
     * Sets the circle image at the top of the activity.
     */
    private void setCircle() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCircleView.getLayoutParams();

        // The display width limits how wide the cropped circle may be, measured from its left
        // margin.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // load the original bitmap
        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.traffic_helper_circle);

        // crop the bitmap to the size of ImageView
        int top = mPlusPosition.y - original.getHeight() / 2;
        int left = mPlusPosition.x - original.getWidth() / 2;

        // Only the horizontal offset is a margin; the vertical offset comes from cropping away the
        // rows above the point instead.
        lp.setMargins(left, 0, 0, 0);

        // Continuing the example: the crop keeps rows 160 to 399 (240 rows) and columns 0 to 319,
        // so the part above the window and the part past the right edge are dropped.
        Bitmap bitmap = Bitmap.createBitmap(original, 0, Math.abs(top), size.x - left, original.getHeight()
                - Math.abs(top));

        // set the bitmap
        mCircleView.setImageBitmap(bitmap);
    }

    /**
     * Sets the position of the icon indicating where the plus button is located.
     */
    private void setIcon() {
        // The icon is centred on the plus point using its measured size. For example, a point at
        // (600, 40) and a 48x48 icon give margins of left 576 and top 16.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIconView.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int top = mPlusPosition.y - mIconView.getHeight() / 2;
        int left = mPlusPosition.x - mIconView.getWidth() / 2;
        lp.setMargins(left, top, 0, 0);
    }

}
