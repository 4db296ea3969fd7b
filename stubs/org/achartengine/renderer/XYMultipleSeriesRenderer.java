/* Stand-in for AChartEngine: how a chart is drawn (series renderers, axis ranges, labels, grid) and which interactions it allows. */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
    private final SortedMap<Double, String> mXTextLabels = new TreeMap<Double, String>();
    /** xMin, xMax, yMin, yMax; NaN until set, then the chart takes it from the data. */
    private double[] mRange = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    private int mXLabels = 5;
    private int mYLabels = 5;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private float mLabelsTextSize = 10f;
    private boolean mShowGridX;
    private boolean mShowLegend = true;
    private boolean mPanEnabled = true;
    private boolean mZoomEnabled = true;
    private boolean mExternalZoomEnabled = true;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public void setRange(double[] range) {
        mRange = range.clone();
    }

    public double[] getRange() {
        return mRange.clone();
    }

    /** The number of numeric labels along x; 0 shows only the text labels. */
    public void setXLabels(int count) {
        mXLabels = count;
    }

    public int getXLabels() {
        return mXLabels;
    }

    public void setYLabels(int count) {
        mYLabels = count;
    }

    public int getYLabels() {
        return mYLabels;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public Paint.Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return mYLabelsAlign;
    }

    public void setLabelsTextSize(float size) {
        mLabelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    /** Text labels by their x value, in ascending order. */
    public SortedMap<Double, String> getXTextLabels() {
        return new TreeMap<Double, String>(mXTextLabels);
    }

    /** Grid lines along the x axis, one at each y label. */
    public void setShowGridX(boolean show) {
        mShowGridX = show;
    }

    public boolean isShowGridX() {
        return mShowGridX;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void setPanEnabled(boolean enabled) {
        mPanEnabled = enabled;
    }

    public boolean isPanEnabled() {
        return mPanEnabled;
    }

    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
    }

    public boolean isZoomEnabled() {
        return mZoomEnabled;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        mExternalZoomEnabled = enabled;
    }

    public boolean isExternalZoomEnabled() {
        return mExternalZoomEnabled;
    }
}
