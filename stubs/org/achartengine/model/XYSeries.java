/* Stand-in for AChartEngine: a series of (x, y) points in the order they were added. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final List<double[]> mPoints = new ArrayList<double[]>();

    /**
     * Drops the title, which AChartEngine keeps for getTitle.
     */
    public XYSeries(String title) {
    }

    public void add(double x, double y) {
        mPoints.add(new double[] {x, y});
    }

    public int getItemCount() {
        return mPoints.size();
    }

    public double getX(int index) {
        return mPoints.get(index)[0];
    }

    public double getY(int index) {
        return mPoints.get(index)[1];
    }
}
