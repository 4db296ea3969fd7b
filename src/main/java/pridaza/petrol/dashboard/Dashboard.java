/*
 * Lays out child views on a fixed grid of rows by cols equal cells separated by a uniform spacing,
 * with each child's span and top-left cell taken from Dashboard.LayoutParams. onMeasure derives
 * the cell size from the measured size and sizes every visible child exactly to its span. onLayout
 * and findView share the same cell-to-pixel formula, so hit tests match the laid-out bounds.
 * onTouchEvent records the ACTION_DOWN point, which dispatchSetPressed and onLongClick later use
 * to pick one child, so pressed state and item long clicks go to the touched child rather than the
 * whole grid.
 */
package pridaza.petrol.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import pridaza.petrol.R;

public class Dashboard extends ViewGroup implements View.OnLongClickListener {
    private int rows;
    private int cols;
    private float spacing;
    /**
     * Pixel size of one cell, recomputed on every onMeasure and read by onLayout and findView;
     * both are 0 before the first measure.
     */
    private int rowSize;
    private int colSize;
    /**
     * Last ACTION_DOWN position in this view's coordinates, read by dispatchSetPressed and
     * onLongClick to find the child under the finger.
     */
    private int touchX;
    private int touchY;

    private OnItemLongClickListener mItemLongClickListener;

    public Dashboard(Context context) {
        this(context, null);
    }

    public Dashboard(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public Dashboard(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.Dashboard);
        rows = a.getInt(R.styleable.Dashboard_rows, 0);
        cols = a.getInt(R.styleable.Dashboard_cols, 0);

        // Rows and cols are required and must be positive, since onMeasure divides by them; a
        // missing attribute defaults to 0 and throws here.
        if (rows <= 0 || cols <= 0) {
            throw new IllegalStateException("Number of rows and cols has to be set in Dashboard");
        }

        spacing = a.getDimension(R.styleable.Dashboard_spacing, 0);
        a.recycle();

        // The grid listens to its own long clicks and turns them into item long clicks through
        // findView.
        setOnLongClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                break;
        }

        // The point is stored before super runs, because super's press handling can call
        // dispatchSetPressed, which reads it.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        // Total spacing covers the gaps between cells and both outer edges, e.g. width 320,
        // spacing 8, 3 cols gives (320 - 32) / 3 = 96.
        colSize = (getMeasuredWidth() - (int) (spacing * (cols + 1))) / cols;
        rowSize = (getMeasuredHeight() - (int) (spacing * (rows + 1))) / rows;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == View.GONE)
                continue;

            LayoutParams p = (LayoutParams) child.getLayoutParams();

            // Each visible child must span from one cell up to the whole grid in each direction; x
            // and y are not checked here.
            if (p.cols <= 0 || p.rows <= 0 || p.cols > cols || p.rows > rows) {
                throw new IllegalStateException("Child rows and cols has to be set to fit in parent.");
            }

            // A span also covers the inner gaps it crosses, e.g. 2 cols of 96 with spacing 8 gives
            // 96 * 2 + 8 = 200 px wide.
            child.measure(MeasureSpec.makeMeasureSpec(colSize * p.cols + (int) (spacing * (p.cols - 1)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowSize * p.rows + (int) (spacing * (p.rows - 1)), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // Only the child under the down point gets the pressed state; if the point hits no child,
        // the default ViewGroup dispatch is used.
        View touched = findView(touchX, touchY);
        if (touched != null) {
            touched.setPressed(pressed);
        } else {
            super.dispatchSetPressed(pressed);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (child.getVisibility() == View.GONE)
                continue;

            // Left edge is x cells plus x + 1 gaps, e.g. x 1, cols 2, colSize 96, spacing 8 gives
            // left 96 + 16 = 112 and right 96 + 192 + 24 = 312, matching the 200 px measured
            // width.
            child.layout(lp.x * colSize + (int) ((lp.x + 1) * spacing),
                    lp.y * rowSize + (int) ((lp.y + 1) * spacing),
                    lp.x * colSize + lp.cols * colSize + (int) ((lp.x + lp.cols) * spacing),
                    lp.y * rowSize + lp.rows * rowSize + (int) ((lp.y + lp.rows) * spacing));
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children without explicit params take one cell at column 0, row 0.
        return new LayoutParams(1, 1);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are copied; rows and cols stay 0, which onMeasure rejects for a
        // visible child.
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public void setItemLongClickListener(OnItemLongClickListener l) {
        mItemLongClickListener = l;
    }

    private View findView(int x, int y) {
        View child;

        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();

            // Same bounds as onLayout, left and top inclusive, right and bottom exclusive; the
            // first child in index order that contains the point wins, and points in the spacing
            // gaps match no child.
            if (x >= params.x * colSize + (int) ((params.x + 1) * spacing) &&
                    y >= params.y * rowSize + (int) ((params.y + 1) * spacing) &&
                    x < params.x * colSize + params.cols * colSize + (int) ((params.x + params.cols) * spacing) &&
                    y < params.y * rowSize + params.rows * rowSize + (int) ((params.y + params.rows) * spacing))
            return child;
        }

        return null;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mItemLongClickListener != null) {
            View touched;
            touched = findView(touchX, touchY);

            if (touched != null) {
                mItemLongClickListener.onItemLongClick(touched);
                // True consumes the long click; with no listener or no child under the point,
                // false lets normal long-click handling continue.
                return true;
            }
        }

        return false;
    }

    public static interface OnItemLongClickListener {
        public void onItemLongClick(View item);
    }

    /**
     * Span (cols, rows) and top-left cell (x, y) of a child, all in grid units rather than pixels.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        private int rows;
        private int cols;
        private int x;
        private int y;

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public LayoutParams(int cols, int rows) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.rows = rows;
            this.cols = cols;
        }

        /**
         * Reads span and position from the layout_ XML attributes after super reads width and
         * height; any missing one defaults to 0.
         */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Dashboard_Layout);
            rows = a.getInt(R.styleable.Dashboard_Layout_layout_rows, 0);
            cols = a.getInt(R.styleable.Dashboard_Layout_layout_cols, 0);
            x = a.getInt(R.styleable.Dashboard_Layout_layout_x, 0);
            y = a.getInt(R.styleable.Dashboard_Layout_layout_y, 0);
            a.recycle();
        }

        public int getCols() {
            return cols;
        }

        public int getRows() {
            return rows;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }
}
