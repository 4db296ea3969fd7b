package pridaza.petrol.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseMulti;
import pridaza.petrol.api.petrol.actions.Action;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Loader;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.image.ImageFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the current country's actions in a grid. Tapping an item opens ActionActivity with that
 * Action. Requests are tagged with TAG so onStop can cancel them.
 */
public class ActionsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "ActionsActivity";
    private GridAdapter mAdapter;
    private GridView mGrid;
    private Loader mLoader;
    private ImageFetcher mImageFetcher;

    private boolean isFromSlidingMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actions);

        // The extra only decides which Flurry access event onStart logs. A missing extra counts as
        // coming from the dashboard.
        if(getIntent().getExtras()!=null){
            isFromSlidingMenu = getIntent().getExtras().getBoolean("from_sliding_menu_extra",false);
        }
        // Enable up navigation
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mLoader = new Loader((ViewGroup) findViewById(android.R.id.empty));
        mLoader.setOnClickListener(this);

        mGrid = (GridView) findViewById(R.id.grid);
        mGrid.setOnItemClickListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Thumbnails are half the screen width, e.g. 540 px on a 1080 px wide display.
        int mImageThumbSize = displayMetrics.widthPixels / 2;
        mImageFetcher = Utils.getImageFetcher(this, getFragmentManager(), mImageThumbSize);

        handleRequest();

    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.startAnalyticsTracking(this);
        FlurryAgent.onPageView();
        if (isFromSlidingMenu) {
            FlurryAgent.logEvent("ActionsActivity_Access_From_SlidingMenu");
        } else {
            FlurryAgent.logEvent("ActionsActivity_Access_From_DashBoard");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled a request whose data had not arrived; it is made again.
        if (mLoader.getView().getVisibility() == View.VISIBLE && !mLoader.isError()) {
            handleRequest();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels requests made under this TAG, which handleRequest passes to offers.
        PetrolApp.get().getApi().cancel(TAG);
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
        // Exit-early stays on while paused and is cleared again in onResume. The cache is flushed
        // on every pause and closed only in onDestroy.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }

    /**
     * This hook is called whenever an item in a menu is selected. The menu contains the items
     * in the main overflow menu of the action bar.
     *
     * @param featureId  The panel that the menu is in.
     * @param item       The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed,
     *         true to consume it here.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure. For
                // more details, see the Navigation pattern on Android Design:
                //
                // http://developer.android.com/design/patterns/navigation.html#up-vs-back
                //
                NavUtils.navigateUpFromSameTask(this);
                FlurryAgent.logEvent("Actions up");
                result = true;
                break;
            default :
                result = super.onMenuItemSelected(featureId, item);
                break;
        }

        return result;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // Only a click on message_frame re-runs the request. Clicks on other views are
            // ignored.
            case R.id.message_frame:
                handleRequest();
                FlurryAgent.logEvent("Actions retry");
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        Intent intent = new Intent(this, ActionActivity.class);
        // The Action object itself travels in the intent, so Action has to be Serializable or
        // Parcelable for putExtra to accept it.
        intent.putExtra("action", mAdapter.getItem(i));

        Map<String, String> params = new HashMap<>(1);
        // For an ArrayAdapter the row id l equals the position, so the logged id is the grid
        // position.
        params.put("id", Long.toString(l));
        FlurryAgent.logEvent("Actions item click", params);

        startActivity(intent);
    }

    /**
     * Handles the request to the api service in order to fetch all the actions in a specific country.
     * On success, the results are stored in the GridAdapter
     * On failure, the error message is shown.
     */
    private void handleRequest() {

        mLoader.showProgress();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing country setting falls back to index 0. The stored value must be a valid index
        // into COUNTRY_CODES.
        int countryIndex = Integer.parseInt(prefs.getString("country", "0"));
        String country = Constants.COUNTRY_CODES[countryIndex];

        PetrolApp.get().getApi().offers(TAG, country, new Request.OnApiResult<ResponseMulti<Action>>() {
            public void onApiResult(ResponseMulti<Action> response) {
                // Each successful response replaces the adapter. mAdapter stays null until the
                // first success, and only items shown from it can be clicked.
                mAdapter = new GridAdapter(ActionsActivity.this, response.getResult());
                mGrid.setAdapter(mAdapter);
                // An empty result keeps the loader visible with a message instead of hiding it.
                if (mAdapter.getCount() == 0)
                    mLoader.showMessage(R.string.actions_no_actions_available, false);
                else
                    mLoader.setVisibility(View.GONE);
            }
        }, new Request.OnApiError() {
            public void onApiError(pridaza.petrol.api.Error error) {
                // Errors reuse the same loader area; clicking message_frame retries through
                // onClick.
                mLoader.showMessage(error.getMessage(), true);
            }
        }
        );
    }

    private class GridAdapter extends ArrayAdapter<Action> {

        int mPadding;
        private LayoutInflater mInflater = LayoutInflater.from(ActionsActivity.this);

        private GridAdapter(Context context, Action[] objects) {
            super(context, 0, objects);
            // Read once per adapter and reused for every item's padding.
            mPadding = (int) context.getResources().getDimension(R.dimen.activity_action_padding);
        }

        /**
         * Constructs the view of a single Action Grid element.
         *
         * @param i The position of the item within the adapter's data set.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using.
         * @param viewGroup The parent that this view will eventually be attached to
         * @return a View corresponding to the data item in a specific position.
         */
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            View v = convertView;

            if (v == null) {
                v = mInflater.inflate(R.layout.grid_item_actions, viewGroup, false);
            } else {
                if (v.getTag() != null) {
                    ImageLoader loader = (ImageLoader) v.getTag();
                    if (loader.getStatus() != AsyncTask.Status.FINISHED)
                        loader.cancel(true);
                }
            }

            Action item = getItem(i);
            ImageView image = (ImageView) v.findViewById(R.id.image);

            TextView title = (TextView) v.findViewById(R.id.title);
            TextView date = (TextView) v.findViewById(R.id.date);
            // Called on every bind, so a recycled ImageView receives the current item's image.
            mImageFetcher.loadImage(item.getImg(), image);
            title.setText(item.getTitle());
            date.setText(item.getDuration());

            // Odd positions get left padding and even ones right padding. The gap between
            // neighbours then totals 2 × mPadding, matching the bottom padding. For example, with
            // mPadding 8 px: even item (0, 0, 8, 16), odd item (8, 0, 0, 16).
            if (i % 2 > 0)
                v.setPadding(mPadding, 0, 0, mPadding * 2);
            else
                v.setPadding(0, 0, mPadding, mPadding * 2);


            // Return the view
            return v;
        }

        private class ImageLoader extends AsyncTask<String, Void, Drawable> {

            ImageView mImageView;

            private ImageLoader(ImageView imageView) {
                mImageView = imageView;
            }

            @Override
            protected Drawable doInBackground(String... url) {

                try {
                    InputStream is = (InputStream) new URL(url[0]).getContent();
                    return Drawable.createFromStream(is, url[0]);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Drawable bitmap) {
                if (!(bitmap == null) && !isCancelled()) {
                    mImageView.setImageDrawable(bitmap);
                }
            }
        }
    }

}
