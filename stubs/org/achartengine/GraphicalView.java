/*
 * Stand-in for AChartEngine: a chart view that draws each series as a plain line in its renderer's colour
 * and width, scaled to the renderer's range (or the data's, where none is set) and to the view's size.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double[] range = mRenderer.getRange();
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                data[0] = Math.min(data[0], series.getX(i));
                data[1] = Math.max(data[1], series.getX(i));
                data[2] = Math.min(data[2], series.getY(i));
                data[3] = Math.max(data[3], series.getY(i));
            }
        }
        for (int b = 0; b < 4; b++) {
            if (Double.isNaN(range[b])) {
                range[b] = data[b];
            }
        }
        double xSpan = range[1] - range[0], ySpan = range[3] - range[2];
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer renderer = mRenderer.getSeriesRendererAt(s);
            mPaint.setColor(renderer.getColor());
            mPaint.setStrokeWidth(renderer.getLineWidth());
            float lastX = 0, lastY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (xSpan == 0 ? getWidth() / 2 : (series.getX(i) - range[0]) / xSpan * getWidth());
                float y = (float) (ySpan == 0 ? getHeight() / 2 : getHeight() - (series.getY(i) - range[2]) / ySpan * getHeight());
                if (i > 0) {
                    // Only the joining lines are drawn, across the full view; AChartEngine also
                    // draws axes, labels, a legend and any point markers the renderer sets, inside
                    // margins.
                    canvas.drawLine(lastX, lastY, x, y, mPaint);
                }
                lastX = x;
                lastY = y;
            }
        }
    }
}
