/*
 * Stand-in for AChartEngine: a chart view that draws each series as a plain line scaled to the renderer's
 * range (or the data's, if none is set) and to the view's size, with axes, y labels, optional grid lines,
 * the x text labels and, if shown, a legend of the series titles. It neither pans nor zooms.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Locale;
import java.util.Map;

public class GraphicalView extends View {

    private static final int LABEL_COLOR = Color.LTGRAY;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double[] range = mRenderer.getRange();
        fillRangeFromData(range);
        for (double bound : range) {
            if (Double.isNaN(bound)) {
                return; // an unset bound and no points to take it from
            }
        }
        float textSize = mRenderer.getLabelsTextSize();
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(LABEL_COLOR);

        int yCount = mRenderer.getYLabels();
        String[] yLabels = new String[Math.max(0, yCount)];
        double[] yValues = new double[yLabels.length];
        int decimals = decimals(range[3] - range[2]);
        float labelWidth = 0;
        for (int i = 0; i < yLabels.length; i++) {
            yValues[i] = yLabels.length == 1 ? range[2] : range[2] + i * (range[3] - range[2]) / (yLabels.length - 1);
            yLabels[i] = String.format(Locale.getDefault(), "%." + decimals + "f", yValues[i]);
            labelWidth = Math.max(labelWidth, mTextPaint.measureText(yLabels[i]));
        }
        boolean legend = mRenderer.isShowLegend() && hasTitles();
        float gap = textSize / 2;
        RectF plot = new RectF(labelWidth + 2 * gap, gap, getWidth() - gap,
                getHeight() - textSize * (legend ? 3.2f : 1.6f));
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }

        // axes, grid and y labels
        mLinePaint.setColor(LABEL_COLOR);
        mLinePaint.setStrokeWidth(1);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, mLinePaint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, mLinePaint);
        Paint.Align yAlign = mRenderer.getYLabelsAlign();
        mTextPaint.setTextAlign(yAlign);
        float yLabelX = yAlign == Paint.Align.RIGHT ? plot.left - gap : yAlign == Paint.Align.LEFT ? 0 : (plot.left - gap) / 2;
        for (int i = 0; i < yLabels.length; i++) {
            float y = toY(yValues[i], range, plot);
            if (mRenderer.isShowGridX()) {
                canvas.drawLine(plot.left, y, plot.right, y, mLinePaint);
            }
            canvas.drawText(yLabels[i], yLabelX, y + textSize / 3, mTextPaint);
        }

        // x labels: numeric ones if asked for, then the text labels
        mTextPaint.setTextAlign(mRenderer.getXLabelsAlign());
        float xLabelY = plot.bottom + textSize * 1.2f;
        int xCount = mRenderer.getXLabels();
        for (int i = 0; i < xCount; i++) {
            double x = xCount == 1 ? range[0] : range[0] + i * (range[1] - range[0]) / (xCount - 1);
            canvas.drawText(String.format(Locale.getDefault(), "%." + decimals(range[1] - range[0]) + "f", x),
                    toX(x, range, plot), xLabelY, mTextPaint);
        }
        for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), toX(label.getKey(), range, plot), xLabelY, mTextPaint);
        }

        // the series, clipped to the plot
        canvas.save();
        canvas.clipRect(plot);
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer renderer = mRenderer.getSeriesRendererAt(s);
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = toX(series.getX(i), range, plot);
                float y = toY(series.getY(i), range, plot);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            mLinePaint.setColor(renderer.getColor());
            mLinePaint.setStrokeWidth(renderer.getLineWidth());
            canvas.drawPath(path, mLinePaint);
        }
        canvas.restore();

        if (legend) {
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            float x = plot.left;
            for (int s = 0; s < mDataset.getSeriesCount(); s++) {
                mTextPaint.setColor(mRenderer.getSeriesRendererAt(s).getColor());
                String title = mDataset.getSeriesAt(s).getTitle();
                canvas.drawText(title, x, getHeight() - textSize / 2, mTextPaint);
                x += mTextPaint.measureText(title) + textSize;
            }
        }
    }

    /** Replaces each unset (NaN) bound by the smallest or largest value of the data. */
    private void fillRangeFromData(double[] range) {
        boolean[] unset = new boolean[4];
        for (int b = 0; b < 4; b++) {
            unset[b] = Double.isNaN(range[b]);
        }
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double[] value = {series.getX(i), series.getX(i), series.getY(i), series.getY(i)};
                for (int b = 0; b < 4; b++) {
                    if (unset[b] && (Double.isNaN(range[b]) || (b % 2 == 0 ? value[b] < range[b] : value[b] > range[b]))) {
                        range[b] = value[b];
                    }
                }
            }
        }
    }

    private boolean hasTitles() {
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            String title = mDataset.getSeriesAt(s).getTitle();
            if (title != null && title.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Enough decimals to tell labels apart over the span, e.g. 3 for a span of 0.24. */
    private static int decimals(double span) {
        return span > 0 ? Math.max(0, Math.min(4, 2 - (int) Math.floor(Math.log10(span)))) : 2;
    }

    private static float toX(double x, double[] range, RectF plot) {
        double span = range[1] - range[0];
        return span == 0 ? plot.centerX() : (float) (plot.left + (x - range[0]) / span * plot.width());
    }

    /** A range of zero height puts every point on the middle line. */
    private static float toY(double y, double[] range, RectF plot) {
        double span = range[3] - range[2];
        return span == 0 ? plot.centerY() : (float) (plot.bottom - (y - range[2]) / span * plot.height());
    }
}
