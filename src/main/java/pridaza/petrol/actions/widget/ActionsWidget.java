/*
 * Dashboard tile that fetches offers for the country chosen in preferences and rotates through
 * them, sliding in a new title-and-image card every five seconds. makeActionsRequest fills
 * mActions and starts the rotation if the fragment is resumed. onResume restarts the rotation from
 * cached data or requests again, and onPause stops it. triggerActionsAnimation advances mPosition
 * cyclically, reuses the card that last slid out instead of inflating a new one, and swaps
 * mCurrentView and mStackedView when the outgoing slide ends. Tapping the tile opens
 * ActionsActivity for a result.
 */
package pridaza.petrol.actions.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.actions.ActionsActivity;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseMulti;
import pridaza.petrol.api.petrol.actions.Action;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.essentials.Constants;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.image.support.ImageFetcher;

/**
 * Actions widget
 */
public class ActionsWidget extends WidgetFragment implements View.OnClickListener {

    private static final String TAG = "ActionsWidget";

    //inner members
    private Handler mHandler;
    private LayoutInflater mInflater;
    private ImageFetcher mImageFetcher;

    //views
    private ViewGroup mRootView;
    private ViewGroup mCurrentView;
    private ViewGroup mStackedView; //for smooth animations

    //data
    private Action[] mActions;
    /**
     * Starts at -1 so the first increment in triggerActionsAnimation shows index 0; with 3 actions
     * the sequence is 0, 1, 2, 0, ...
     */
    private int mPosition = -1;

    //animation
    private boolean mAnimate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(getActivity());

        // The 100x100 size is provisional; onViewCreated replaces it with the measured view size
        // before the first draw.
        mImageFetcher = Utils.getImageFetcherSupport(getActivity(), getFragmentManager(), 100, 100);
        mImageFetcher.setImageFadeIn(false);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dash_widget_actions, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = (ViewGroup) view;
        view.setOnClickListener(this);
        mHandler = new Handler();

        // Runs once before the first draw, when the view has real dimensions. Returning false
        // cancels that draw pass, and the listener removes itself so later frames are unaffected.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mImageFetcher.setImageSize(view.getWidth(), view.getHeight());
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both steps are needed: clearing mAnimate makes an already-running runnable do nothing,
        // and removeCallbacks drops the one still pending.
        mAnimate = false;
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty array means an earlier fetch succeeded, so the rotation resumes from cached
        // data without a new request.
        if (mActions != null && mActions.length > 0) {
            startAnimating();
        } else {
            makeActionsRequest();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any in-flight offers request tagged for this fragment so its callbacks do not
        // touch a destroyed fragment.
        PetrolApp.get().getApi().cancel(getUniqueTag());
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), ActionsActivity.class);
        getActivity().startActivityForResult(intent, getRequest());
    }

    private void startAnimating() {
        // The guard keeps a second postDelayed chain from starting if this is reached twice, for
        // example from both onResume and the response callback.
        if (!mAnimate) {
            mAnimate = true;
            triggerActionsAnimation();
        }
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            triggerActionsAnimation();
        }
    };

    private void triggerActionsAnimation() {
        if (mAnimate) {

            // Callers only start the rotation when mActions is non-empty, so the modulo never
            // divides by zero.
            mPosition = (mPosition + 1) % mActions.length;
            final Action action = mActions[mPosition];

            // The first two cards are inflated because mStackedView is still null; from the third
            // onward the card that slid out last is reused.
            final ViewGroup view = mStackedView == null ? (ViewGroup) mInflater.inflate(R.layout.dash_widget_actions_item, mRootView, false) : mStackedView;
            final TextView title = (TextView) view.findViewById(R.id.title);
            final ImageView image = (ImageView) view.findViewById(R.id.image);
            title.setText(action.getTitle());
            mImageFetcher.loadImage(action.getImg(), image);

            mRootView.addView(view);
            if (mCurrentView != null) {
                // Width 300 example: the new card moves from x=300 to 0 while the old one moves
                // from 0 to -300, so they slide left together.
                final ObjectAnimator in = ObjectAnimator.ofFloat(view, View.X, mCurrentView.getWidth(), 0);
                final ObjectAnimator out = ObjectAnimator.ofFloat(mCurrentView, View.X, 0, mCurrentView.getWidth() * -1);
                in.setInterpolator(new AccelerateDecelerateInterpolator());
                out.setInterpolator(new AccelerateDecelerateInterpolator());

                out.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The views are swapped only when the outgoing slide finishes, so the
                        // outgoing card stays attached until it is fully off-screen.
                        mRootView.removeView(mCurrentView);
                        mStackedView = mCurrentView;
                        mCurrentView = view;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                in.start();
                out.start();
            } else {
                // First card: it appears without a slide, and mStackedView stays null because
                // there was no previous card.
                mRootView.removeView(mCurrentView);
                mStackedView = mCurrentView;
                mCurrentView = view;
            }

            // Each run schedules the next run 5000 ms later; the chain ends only when mAnimate is
            // cleared or the callback is removed in onPause.
            mHandler.postDelayed(mRunnable, 5000);
        }
    }

    private void makeActionsRequest() {
        getLoader().showProgress();
        // The preference holds an index into COUNTRY_CODES stored as a string; the default "0"
        // selects the first code.
        final int country = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("country", "0"));
        final String code = Constants.COUNTRY_CODES[country];
        PetrolApp.get().getApi().offers(getUniqueTag(), code,
                new Request.OnApiResult<ResponseMulti<Action>>() {
                    @Override
                    public void onApiResult(ResponseMulti<Action> response) {
                        mActions = response.getResult();
                        // With no offers the rotation stays stopped and mActions remains empty, so
                        // the next onResume sends the request again.
                        if (mActions == null || mActions.length < 1) {
                            getLoader().showMessage(R.string.actions_no_actions_available, false);
                        } else {
                            // While paused the rotation waits for onResume, which starts it.
                            if (isResumed()) {
                                startAnimating();
                            }
                            getLoader().setVisibility(View.GONE);
                        }
                    }
                },
                new Request.OnApiError() {
                    @Override
                    public void onApiError(pridaza.petrol.api.Error error) {
                        Log.e(TAG, error.getMessage());
                        // mActions is left unchanged on error, so a later onResume retries the
                        // request unless an earlier fetch had already filled it.
                        getLoader().showMessage(R.string.dash_widget_error, false);
                    }
                });
    }
}
