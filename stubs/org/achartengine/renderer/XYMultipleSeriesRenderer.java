/*
 * Stand-in for AChartEngine: how a chart is drawn. It keeps the series renderers and the axis ranges, which
 * the stand-in chart view draws with; labels, grid, legend and interactions are settings it doesn't draw.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
    /** xMin, xMax, yMin, yMax; NaN until set, then the chart takes it from the data. */
    private double[] mRange = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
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

    /**
     * Stores nothing, like the setters below it, whereas AChartEngine's renderer keeps each of
     * these settings.
     */
    public void setXLabels(int count) {
    }

    public void setYLabels(int count) {
    }

    public void setXLabelsAlign(Paint.Align align) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setLabelsTextSize(float size) {
    }

    public void addXTextLabel(double x, String text) {
    }

    public void setShowGridX(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setPanEnabled(boolean enabled) {
    }

    public void setZoomEnabled(boolean enabled) {
    }

    public void setExternalZoomEnabled(boolean enabled) {
    }
}
