/*
 * Base for dashboard widgets: subclasses build the content in createView, and this class wraps it
 * in a padded dark frame with a loader overlay and gives the root view the grid span and cell
 * position it needs as a Dashboard child. Span, position, slot id and request code arrive in the
 * arguments read in onCreate. onViewCreated tags the root with the slot id and forwards long
 * clicks to DashActivity.onItemLongClick.
 */
package pridaza.petrol.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Loader;

public abstract class WidgetFragment extends Fragment implements View.OnLongClickListener, View.OnClickListener {
    public static final String ARG_CHILD_ID = "child_id";
    /**
     * The key strings are crossed relative to the names, ARG_ROW being "cols" and ARG_COL "rows";
     * onCreate reads rows through ARG_ROW, so callers must put values under these constants for
     * them to land in the intended field.
     */
    public static final String ARG_ROW = "cols";
    public static final String ARG_COL = "rows";
    public static final String ARG_X = "pos_x";
    public static final String ARG_Y = "pos_y";
    public static final String ARG_REQUEST = "request";

    private int mChildId;
    protected int rows;
    protected int cols;
    private int x;
    private int y;
    private int mRequest;

    private Loader mLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Without arguments, span, position, slot id and request all stay 0, and Dashboard rejects
        // a zero span when it measures a visible child.
        if (args != null) {
            mChildId = args.getInt(ARG_CHILD_ID);
            rows = args.getInt(ARG_ROW);
            cols = args.getInt(ARG_COL);
            x = args.getInt(ARG_X);
            y = args.getInt(ARG_Y);
            mRequest = args.getInt(ARG_REQUEST);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = new FrameLayout(getActivity());
        int margin = (int) getResources().getDimension(R.dimen.dash_widget_border);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        viewGroup.setLayoutParams(params);
        viewGroup.setPadding(margin, margin, margin, margin);
        viewGroup.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        viewGroup.addView(createView(inflater, viewGroup, savedInstanceState));

        // Each call replaces mLoader with a new loader bound to this new frame.
        mLoader = getLoader(inflater, viewGroup);
        viewGroup.addView(mLoader.getView());

        return viewGroup;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setTag(mChildId);
        // Replaces the FrameLayout params set in onCreateView with Dashboard.LayoutParams, from
        // which Dashboard takes the cell span and position.
        view.setLayoutParams(getLayoutParams());
        view.setOnLongClickListener(this);
    }

    /**
     * Forwards the widget root to the activity and logs an analytics event; returning true
     * consumes the long click.
     */
    @Override
    public boolean onLongClick(View v) {
        ((DashActivity) getActivity()).onItemLongClick(v);
        FlurryAgent.logEvent("Widget long click");
        return true;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Keeps only the bits of the stored request covered by DashActivity.REQUEST_CODE_MASK.
     */
    protected final int getRequest() {
        return mRequest & DashActivity.REQUEST_CODE_MASK;
    }

    public Loader getLoader() {
        return mLoader;
    }

    /**
     * Built from the cell position alone, e.g. x 1, y 2 gives "tag_1_2", so widgets at the same
     * top-left cell share a tag whatever their span.
     */
    public String getUniqueTag() {
        return "tag_" + x + "_" + y;
    }

    private Loader getLoader(LayoutInflater inflater, ViewGroup container) {
        // The loader layout is inflated through a Holo-themed copy of the inflater, so its views
        // take that theme rather than the activity's.
        Context ctx = new ContextThemeWrapper(inflater.getContext(), android.R.style.Theme_Holo);
        ViewGroup loaderView = (ViewGroup) inflater.cloneInContext(ctx).inflate(R.layout.loader, container, false);
        loaderView.setPadding(0, 0, 0, 0);

        TextView message = (TextView) loaderView.findViewById(R.id.message);

        // Message size follows the widget width in columns; for any other column count the size
        // from the loader layout stays.
        switch (cols) {
            case 1:
                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dash_widget_loader_text_size_1));
                break;
            case 2:
                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dash_widget_loader_text_size_2));
                break;
            case 3:
                message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dash_widget_loader_text_size_3));
                break;
        }

        Loader loader = new Loader(loaderView);
        loader.setBackgroundColor(getResources().getColor(R.color.bg_dash_widget));
        // Starts hidden; subclasses reach it through getLoader().
        loader.setVisibility(View.GONE);

        return loader;
    }

    private Dashboard.LayoutParams getLayoutParams() {
        // Constructor order is (cols, rows), the reverse of the field order.
        Dashboard.LayoutParams params = new Dashboard.LayoutParams(cols, rows);
        params.setX(x);
        params.setY(y);
        return params;
    }
}
