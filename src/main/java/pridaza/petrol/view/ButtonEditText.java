/*
 * onSizeChanged computes two rectangles in unscrolled view coordinates: the icon bounds and a
 * larger background area around them. onDraw and onTouchEvent both read those rectangles, so they
 * must not run before the view has been sized. Before drawing or invalidating, each rectangle is
 * shifted by the current scroll so it stays in the visible corner. Touch handling tracks one press
 * in mButtonPressed, while loading makes onDraw call invalidate on itself to keep the spinner
 * animating.
 */
package pridaza.petrol.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import pridaza.petrol.R;

/**
 * EditText with a button drawn inside its bottom-right corner. Button taps go to the listener from
 * setOnClickListener and other touches go to the EditText. While loading, two spinning rings
 * replace the icon and button taps pass through, as they do while the button is disabled.
 */
public class ButtonEditText extends EditText {    
 
	private Drawable mButtonDrawable;
    private Drawable mButtonBackgroundDrawable;
    private Drawable mButtonLoadingOuterDrawable;
    private Drawable mButtonLoadingInnerDrawable;
	/**
	 * Icon bounds without scroll offset; null until onSizeChanged runs.
	 */
	private Rect mButtonRect;
	private float mButtonPadding;
	private float mButtonMargin;
	private View.OnClickListener mClickListener;
	/**
	 * True from a DOWN inside the icon bounds until the matching UP or a move that leaves them.
	 */
	private boolean mButtonPressed;
	private Rect mButtonBackgroundRect;
	private boolean mButtonEnabled;
	private boolean mLoading;
	/**
	 * Rotation state for the loading spinner, advanced once per frame in onDraw and reset by
	 * setLoading(false).
	 */
	private int mAngleInner;
	private int mAngleOuter;
	
    public ButtonEditText(Context context) {
        this(context, null);
    }

    public ButtonEditText(Context context, AttributeSet attrs) {
    	super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ButtonEditText, 6, R.style.Widget_ButtonEditText);
        
    	setBackgroundResource(R.drawable.btn_textfield_holo_light);
    	
    	mAngleInner = 0;
    	mAngleOuter = 0;
        
        try {
            // Attribute indices follow the order of R.styleable.ButtonEditText
            mButtonDrawable = a.getDrawable(R.styleable.ButtonEditText_buttonDrawable);
            mButtonBackgroundDrawable = a.getDrawable(R.styleable.ButtonEditText_buttonBackground);
            mButtonLoadingOuterDrawable = getResources().getDrawable(R.drawable.spinner_16_outer_holo);
            mButtonLoadingInnerDrawable = getResources().getDrawable(R.drawable.spinner_16_inner_holo);
            // Must come after mButtonBackgroundDrawable is loaded, because setButtonEnabled sets
            // that drawable's state.
            setButtonEnabled(a.getBoolean(R.styleable.ButtonEditText_buttonEnabled, true));
            // The defaults, 16dp padding and 5dp margin, are converted to pixels for the current
            // screen density.
            mButtonPadding = a.getDimension(R.styleable.ButtonEditText_buttonPadding, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
            mButtonMargin = a.getDimension(R.styleable.ButtonEditText_buttonMargin, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
            mLoading = a.getBoolean(R.styleable.ButtonEditText_loading, false);
            
            mButtonPressed = false;
            // Leaves room for the icon plus a margin above and below, e.g. a 32px icon with a 10px
            // margin gives a 52px minimum height.
            setMinHeight((int) (mButtonDrawable.getMinimumHeight() + 2 * mButtonMargin));
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
        // Offset by the scroll position so the button stays in the visible corner when the text
        // scrolls.
        mButtonBackgroundDrawable.setBounds(getBackgroundRectScrolled());
        Rect btnRect = new Rect(mButtonRect);
        btnRect.offset(getScrollX(), getScrollY());
		
		mButtonBackgroundDrawable.draw(canvas);
		if(!mLoading) {
			mButtonDrawable.setBounds(btnRect);
			mButtonDrawable.draw(canvas);
		} else {
			// Spin the two loading rings in opposite directions and keep redrawing
			mAngleInner = (mAngleInner + 3) % 360;
			// Java's % keeps the sign, so mAngleOuter stays between -356 and 0, e.g. -356 - 4 =
			// -360 wraps to 0.
			mAngleOuter = (mAngleOuter - 4) % 360;

			mButtonLoadingOuterDrawable.setBounds(btnRect);
			mButtonLoadingInnerDrawable.setBounds(btnRect);

			canvas.save();
			// Rotations accumulate until restore, so the outer ring ends up turned by mAngleOuter
			// - mAngleInner and the inner ring, after the next rotate, by mAngleOuter.
			canvas.rotate(360 - mAngleInner + mAngleOuter, btnRect.left + btnRect.width() / 2, btnRect.top + btnRect.height()/2);
            mButtonLoadingOuterDrawable.draw(canvas);
			canvas.rotate(mAngleInner, btnRect.left + btnRect.width() / 2, btnRect.top + btnRect.height()/2);
			mButtonLoadingInnerDrawable.draw(canvas);
			// Restoring undoes both rotations so later drawing is unaffected.
			canvas.restore();
			// Invalidating from onDraw schedules another frame, so the spinner keeps moving until
			// mLoading is false.
			this.invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        // With w=400, h=100, a 32x32 icon, margin 10 and padding 32, the icon spans 326..358
        // horizontally and 58..90 vertically.
        mButtonRect = new Rect((int) (w - mButtonDrawable.getMinimumWidth() - mButtonMargin - mButtonPadding), (int) (h - mButtonDrawable.getMinimumHeight() - mButtonMargin), (int) (w - mButtonMargin - mButtonPadding), (int) (h - mButtonMargin));
        // The background reaches from the top edge and adds padding on both sides of the icon:
        // with the same numbers it spans 294..390 by 0..90.
        mButtonBackgroundRect = new Rect((int) (w - mButtonDrawable.getMinimumWidth() - mButtonMargin - 2 * mButtonPadding), 0, (int) (w - mButtonMargin), (int) (h - mButtonMargin));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While loading or disabled, every event goes straight to the EditText.
		if(!mLoading && mButtonEnabled) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A DOWN outside the icon bounds is not consumed and falls through to the normal
				// text handling.
				if (mButtonRect.contains((int) event.getX(), (int) event.getY()) && !mButtonPressed) {
					mButtonPressed = true;
					mButtonBackgroundDrawable.setState(new int[] {android.R.attr.state_pressed});
					invalidate(getBackgroundRectScrolled());
					return true;
				}
			} else if (mButtonPressed && event.getAction() == MotionEvent.ACTION_UP) {
				if (mClickListener != null) {
					mClickListener.onClick(this);
				}
				mButtonPressed = false;
				mButtonBackgroundDrawable.setState(new int[] {});
				invalidate(getBackgroundRectScrolled());
				return true;
			} else if (mButtonPressed && !mButtonRect.contains((int) event.getX(), (int) event.getY())) {
				// Touch left the button area: cancel the press
				mButtonPressed = false;
				mButtonBackgroundDrawable.setState(new int[] {});
				invalidate(getBackgroundRectScrolled());
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	public boolean isButtonEnabled() {
		return mButtonEnabled;
	}

	public void setButtonEnabled(boolean buttonEnabled) {
		mButtonEnabled = buttonEnabled;
		if (buttonEnabled) {
			mButtonBackgroundDrawable.setState(new int[] {android.R.attr.state_enabled});
		} else {
			mButtonBackgroundDrawable.setState(new int[] {});
		}
	}
	
	public View.OnClickListener getOnClickListener() {
		return mClickListener;
	}

	/**
	 * Does not call super, so the listener is invoked only for button taps and is never registered
	 * as the view's own click listener.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener mClickListener) {
		this.mClickListener = mClickListener;
	}
	
	private Rect getBackgroundRectScrolled() {
		// Copies the stored rectangle so the offset does not build up across calls.
		Rect bcgRect = new Rect(mButtonBackgroundRect);
		bcgRect.offset(getScrollX(), getScrollY());
		return bcgRect;
	}

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Setting true starts the self-invalidating draw loop, and setting false resets both angles so
	 * the next spin starts from zero.
	 */
	public void setLoading(boolean loading) {
		mLoading = loading;
		if(loading) {
			this.invalidate();
		} else {
			mAngleOuter = 0;
			mAngleInner = 0;
		}
	}
}
