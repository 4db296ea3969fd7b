/* Stand-in for AChartEngine: makes the chart views. */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {

    private ChartFactory() {
    }

    /** A view drawing each series of the dataset as a line, with the series renderer of the same index. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        // Unlike AChartEngine, the numbers of series and renderers are not checked to match.
        return new GraphicalView(context, dataset, renderer);
    }
}
