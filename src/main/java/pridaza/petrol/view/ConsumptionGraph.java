/*
 * Draws a bar chart of a Float array with horizontal MIN, MAX and AVG lines. setValues(Float[])
 * stores the array, computes the three statistics through the private setValues() and then
 * invalidates. onDraw scales the bars between 90% of the minimum and 110% of the maximum. It
 * reserves a left column for the labels and a right column for the values, formatted with two
 * decimals.
 */
package pridaza.petrol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import pridaza.petrol.R;

public class ConsumptionGraph extends View {
	
	private static final String TAG = "ConsumptionGraphTAG";
	private Paint mBarPaint;
	/**
	 * Starts empty, so drawing before any data is set draws no bars.
	 */
	private Float[] mValues;
	private Paint mScalaPaint;
	private float mMin;
	private float mMax;
	private float mAvg;
	private float mTextPadding;
	private Paint mScalaWhitePaint;

	public ConsumptionGraph(Context context) {
		this(context, null);
	}

	public ConsumptionGraph(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ConsumptionGraph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mBarPaint = new Paint();
		mBarPaint.setColor(getResources().getColor(R.color.consumption_graph));
		mBarPaint.setStyle(Paint.Style.FILL);
		
		mScalaPaint = new Paint();
		mScalaPaint.setColor(getResources().getColor(R.color.consumption_graph_scala_transparent));
		mScalaPaint.setTextSize(20);
		
		mScalaWhitePaint = new Paint(mScalaPaint);
		mScalaWhitePaint.setColor(Color.WHITE);
		
		mTextPadding = 20;
		
		mValues = new Float[]{};
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	    // The scale is widened around the data, e.g. min 10 and max 20 give 9..22; with a 260px
	    // height that is 20px per unit.
	    float mMinMargin = mMin * 0.9f;
		float mMaxMargin = mMax * 1.1f;
		float mDeltaMargin = mMaxMargin - mMinMargin;
			
		int height = getHeight() - getPaddingBottom() - getPaddingTop();
		float heightFactor = height / mDeltaMargin;
				
		int width = getWidth();
		
		// The left column is as wide as the text "MAX", truncated to whole pixels.
		float scalaLeftWidth = (int) mScalaPaint.measureText("MAX");
		// The right column fits the widest of the three formatted numbers.
		float scalaRightWidth = Math.max(Math.max(mScalaPaint.measureText(String.format("%.2f", mMin)), mScalaPaint.measureText(String.format("%.2f", mMax))), mScalaPaint.measureText(String.format("%.2f", mAvg)));
		
		float graphPaddingLeft = getPaddingLeft() + scalaLeftWidth + mTextPadding;
		float graphPaddingRight = getPaddingRight() + scalaRightWidth + mTextPadding;
		
		float graphWidth = width - graphPaddingLeft - graphPaddingRight;
		// Each bar is two units wide with a one-unit gap between bars
		float barWidth = graphWidth / (mValues.length * 2 + mValues.length - 1);
		
		for (int i=0; i < mValues.length; i++) {
			float left = graphPaddingLeft + (barWidth * 3 * i);
			// The top of a bar is measured from the bottom edge of the content, so a value equal
			// to mMinMargin gives a zero-height bar.
			float top = getPaddingTop() + height - (mValues[i] - mMinMargin) * heightFactor; 
			float right = left + 2 * barWidth;
			float bottom = getPaddingTop() + height;
			
			canvas.drawRect(left, top, right, bottom, mBarPaint);
		}
		
		float minY = getPaddingTop() + height - (mMin - mMinMargin) * heightFactor;
		float maxY = getPaddingTop() + height - (mMax - mMinMargin) * heightFactor;
		float avgY = getPaddingTop() + height - (mAvg - mMinMargin) * heightFactor;
		
		// Each label's baseline is one text size below its line, so the text sits just under the
		// line.
		canvas.drawText("MIN", getPaddingLeft(), minY + mScalaPaint.getTextSize(), mScalaPaint);
		canvas.drawText("MAX", getPaddingLeft(), maxY + mScalaPaint.getTextSize(), mScalaPaint);
		canvas.drawText("AVG", getPaddingLeft(), avgY + mScalaPaint.getTextSize(), mScalaPaint);
		
		canvas.drawText(String.format("%.2f", mMin), graphPaddingLeft + graphWidth + mTextPadding, minY + mScalaPaint.getTextSize(), mScalaWhitePaint);
		canvas.drawText(String.format("%.2f", mMax), graphPaddingLeft + graphWidth + mTextPadding, maxY + mScalaPaint.getTextSize(), mScalaWhitePaint);
		canvas.drawText(String.format("%.2f", mAvg), graphPaddingLeft + graphWidth + mTextPadding, avgY + mScalaPaint.getTextSize(), mScalaWhitePaint);
	
		// These lines span the full view width, padding included.
		canvas.drawLine(0, minY, width, minY, mScalaPaint);
		canvas.drawLine(0, maxY, width, maxY, mScalaPaint);
		canvas.drawLine(0, avgY, width, avgY, mScalaPaint);
	}
	
	public Float[] getValues() {
		return mValues;
	}

	/**
	 * Keeps the caller's array itself and recomputes the statistics before redrawing.
	 */
	public void setValues(Float[] values) {
		this.mValues = values;
		setValues();
		
		this.invalidate();
	}

	private void setValues() {
		float avgSum = 0;
		float min = Float.MAX_VALUE;
		float max = Float.MIN_VALUE;
		for(float value :mValues) {
			Log.d(TAG, "value: " +value);
			avgSum += value;
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		// With an empty array this is 0f / 0, so mAvg becomes NaN.
		mAvg = avgSum / mValues.length;
		
		mMax = max;
		mMin = min;
		
		// On an empty array min and max are reset to 0 because they would otherwise keep their
		// starting sentinel values.
		if(mValues == null || mValues.length == 0){
			mMax = 0;
			mMin = 0;
		}
		
		Log.d(TAG, "max: " + mMax + " min: " + mMin);
	}
}
