/* Stand-in for AChartEngine: the colour and line width one series is drawn with. */
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {

    private int mColor = Color.BLUE;
    private float mLineWidth = 1f;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }
}
