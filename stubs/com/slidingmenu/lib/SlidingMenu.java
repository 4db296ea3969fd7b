/*
 * Stand-in for the SlidingMenu library: a FrameLayout that holds the activity's window (or content) above a
 * menu view. Showing the menu (toggle) slides the content aside, leaving the behind offset of it in view.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** The menu sits on the left; any other mode puts it on the right. */
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    private static final int ANIMATION_MS = 250;

    private View mMenu;
    private View mContent;
    private int mMode = LEFT;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadow;
    private float mFadeDegree;
    private boolean mMenuShowing;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        // Any int is taken; the library throws IllegalStateException for a mode other than LEFT,
        // RIGHT or LEFT_RIGHT, and shows menus on both sides for LEFT_RIGHT.
        mMode = mode;
        layoutMenu();
    }

    /** The menu opens and closes through toggle() only; this stand-in takes no drag gestures. */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadow = getContext().getDrawable(resId);
        invalidate();
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        layoutMenu();
    }

    public void setFadeDegree(float degree) {
        // No range check; the library throws IllegalStateException for a degree outside 0 to 1.
        mFadeDegree = degree;
        invalidate();
    }

    /** Moves the activity's whole window (SLIDING_WINDOW) or its content view into this layout. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // Any value other than SLIDING_WINDOW takes the content view here; the library throws
        // IllegalArgumentException for a style that is neither.
        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        parent.removeView(content);
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The content slides over the menu, so it takes the window background to hide it.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();
        if (content.getBackground() == null && background != 0) {
            content.setBackgroundResource(background);
        }
        mContent = content;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, this, false));
    }

    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
        layoutMenu();
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** Opens a closed menu or closes an open one, sliding the content. */
    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        setMenuShowing(!mMenuShowing, animate);
    }

    private void setMenuShowing(boolean show, boolean animate) {
        mMenuShowing = show;
        if (mContent == null || mMenu == null) {
            return;
        }
        mContent.animate().cancel();
        if (animate) {
            mMenu.setVisibility(VISIBLE);
            mContent.animate().translationX(show ? slideDistance() : 0).setDuration(ANIMATION_MS)
                    .setUpdateListener(animation -> invalidate())
                    .withEndAction(this::settle);
        } else {
            settle();
        }
    }

    /** Puts the content and menu where the current state wants them, at once. */
    private void settle() {
        mContent.setTranslationX(mMenuShowing ? slideDistance() : 0);
        mMenu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
        invalidate();
    }

    /** How far the content moves when the menu shows: all but the behind offset, to the right for LEFT. */
    private float slideDistance() {
        int width = Math.max(0, getWidth() - mBehindOffset);
        return mMode == LEFT ? width : -width;
    }

    private void layoutMenu() {
        if (mMenu != null) {
            LayoutParams lp = (LayoutParams) mMenu.getLayoutParams();
            lp.leftMargin = mMode == LEFT ? 0 : mBehindOffset;
            lp.rightMargin = mMode == LEFT ? mBehindOffset : 0;
            mMenu.setLayoutParams(lp);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mContent != null && mMenu != null) {
            mContent.animate().cancel();
            settle();
        }
    }

    /** Draws the shadow along the content's edge and darkens the menu by the fade degree while it is partly covered. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mContent == null || mContent.getTranslationX() == 0) {
            return;
        }
        float edge = mMode == LEFT ? mContent.getTranslationX() : getWidth() + mContent.getTranslationX();
        float open = Math.abs(mContent.getTranslationX()) / Math.max(1, Math.abs(slideDistance()));
        int alpha = (int) (255 * mFadeDegree * (1 - Math.min(1, open)));
        if (alpha > 0) {
            canvas.save();
            if (mMode == LEFT) {
                canvas.clipRect(0, 0, edge, getHeight());
            } else {
                canvas.clipRect(edge, 0, getWidth(), getHeight());
            }
            canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            canvas.restore();
        }
        if (mShadow != null && mShadowWidth > 0) {
            int x = (int) edge;
            if (mMode == LEFT) {
                mShadow.setBounds(x - mShadowWidth, 0, x, getHeight());
            } else {
                mShadow.setBounds(x, 0, x + mShadowWidth, getHeight());
            }
            mShadow.draw(canvas);
        }
    }
}
