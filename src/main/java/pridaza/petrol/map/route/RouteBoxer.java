package pridaza.petrol.map.route;

import pridaza.petrol.api.directions.model.Bounds;
import pridaza.petrol.api.directions.model.LatLng;
import pridaza.petrol.api.directions.model.Route;
import pridaza.petrol.map.Util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Covers a route with lat/lng boxes: a grid of cells about `range` km wide is laid over the route
 * bounds, cells near the overview path are marked, then adjacent marked cells are merged into as
 * few boxes as one merge direction allows.
 */
public class RouteBoxer {
    private static final int R = 6371; // radius of earth in km

    /**
     * Indexed [longitude line][latitude line]. Cell (x, y) spans mLngGrid[x]..mLngGrid[x+1] and
     * mLatGrid[y]..mLatGrid[y+1].
     */
    private boolean[][] mGrid;
    private List<Double> mLatGrid = new ArrayList<Double>();
    private List<Double> mLngGrid = new ArrayList<Double>();
    private List<Bounds> mBoxesX = new ArrayList<Bounds>();
    private List<Bounds> mBoxesY = new ArrayList<Bounds>();
    private Bounds[] mBoxes;

    /**
     * Generates boxes for a given route and distance
     * 
     * @param route The Route to use
     * @param range The distance in km around the route which the boxes should cover
     */
    public RouteBoxer(Route route, float range) {
        // Build the grid covering the route bounds
        buildGrid(route, range);
        // Order matters: the grid lines and mGrid must exist before cells are marked, and merging
        // reads the finished mGrid.
        findIntersectingCells(route.getOverviewPolyline().getPath());
        mergeIntersectingCells();

        // Use the merged boxes in X or Y direction, whichever gives the fewest boxes
        if (mBoxesX.size() <= mBoxesY.size()) {
            mBoxes = new Bounds[mBoxesX.size()];
            mBoxesX.toArray(mBoxes);
        } else {
            mBoxes = new Bounds[mBoxesY.size()];
            mBoxesY.toArray(mBoxes);
        }
    }

    /**
     * Gets the bounding boxes
     * 
     * @return array of bounding boxes
     */
    public Bounds[] getBoxes() {
        return mBoxes;
    }

    /**
     * Builds a lat/lng box around the route so we can build a grid on it
     */
    private void buildGrid(final Route route, final float range) {
        LatLng routeBoundsCenter = route.getBounds().getCenter();

        // Add lines of latitude
        mLatGrid.add(routeBoundsCenter.getLat()); // Centre line
        mLatGrid.add(routeBoundsCenter.rhumbDestinationPoint(0, range).getLat());
        // Each line is computed from the centre at i * range km, not by stepping from the previous
        // line.
        for (int i = 2; mLatGrid.get(i - 2) < route.getBounds().getNortheast().getLat(); i++) {
            mLatGrid.add(routeBoundsCenter.rhumbDestinationPoint(0, i * range).getLat());
        }
        // Inserting at index 0 shifts the list, so get(1) is always the second-southernmost line.
        // Stopping when it passes the south edge leaves the same one-cell margin as in the north.
        for (int i = 1; mLatGrid.get(1) > route.getBounds().getSouthwest().getLat(); i++) {
            mLatGrid.add(0, routeBoundsCenter.rhumbDestinationPoint(180, i * range).getLat());
        }

        // Add lines of longitude
        mLngGrid.add(routeBoundsCenter.getLng());
        // Longitude lines use the same scheme, with bearings 90 (east) and 270 (west).
        mLngGrid.add(routeBoundsCenter.rhumbDestinationPoint(90, range).getLng());
        for (int i = 2; mLngGrid.get(i - 2) < route.getBounds().getNortheast().getLng(); i++) {
            mLngGrid.add(routeBoundsCenter.rhumbDestinationPoint(90, i * range).getLng());
        }
        for (int i = 1; mLngGrid.get(1) > route.getBounds().getSouthwest().getLng(); i++) {
            mLngGrid.add(0, routeBoundsCenter.rhumbDestinationPoint(270, i * range).getLng());
        }
        
        // Initialize grid which will keep track of cells which intersect the route,
        // indexed by longitude line then latitude line
        int[] sizes = { mLngGrid.size(), mLatGrid.size() };
        // Gives boolean[lng lines][lat lines], with all cells initially false.
        mGrid = (boolean[][]) Array.newInstance(boolean.class, sizes);
    }

    /**
     * Find all the cells in the supplied grid which the supplied path intersects
     * 
     * @param path list of LatLng objects
     */
    private void findIntersectingCells(final List<LatLng> path) {
        // Only the first point is located by a full scan. Later points walk from the previous
        // point's cell.
        int[] hintXY = getCellCoords(path.get(0));
        // markCell marks the 3x3 block around a cell, so the boxes reach at least one cell, about
        // `range` km, beyond any cell the path touches.
        markCell(hintXY);

        for (int i = 1; i < path.size(); i++) {
            int[] gridXY = getGridCoordsFromHint(path.get(i), path.get(i - 1), hintXY);
            if (gridXY[0] == hintXY[0] && gridXY[1] == hintXY[1]) {
                // Start and end points are in the same cell
                continue;
            }

            // Only edge-sharing neighbours are marked directly. Diagonal or longer jumps go
            // through getGridIntersects, so cells the segment crosses in between are not skipped.
            if ((Math.abs(hintXY[0] - gridXY[0]) == 1 && hintXY[1] == gridXY[1]) || (hintXY[0] == gridXY[0] && Math.abs(hintXY[1] - gridXY[1]) == 1)) {
                // Start and end are in adjacent cells
                markCell(gridXY);
            } else {
                getGridIntersects(path.get(i - 1), path.get(i), hintXY, gridXY);
            }

            // The hint must be the cell of path.get(i), because the next iteration pairs it with
            // that point.
            hintXY = gridXY;
        }
    }

    /**
     * Find the cell coordinates of a marker
     * 
     * @return int[x, y] The coordinates of the supplied location in the supplied grid
     */
    private int[] getCellCoords(final LatLng latlng) {
        // x ends at the first line at or east of the point, so x - 1 is the cell whose west line
        // lies below it. A point exactly on a line lands in the cell to its west or south. A point
        // beyond the last line runs past the list.
        int x = 0;
        while (mLngGrid.get(x) < latlng.getLng()) {
            x++;
        }
        int y = 0;
        while (mLatGrid.get(y) < latlng.getLat()) {
            y++;
        }

        return new int[] { x - 1, y - 1 };
    }

    /**
     * Walks from the hint cell in the direction of travel, so the result is correct only if `hint`
     * is the cell containing `hintLatLng`.
     */
    private int[] getGridCoordsFromHint(final LatLng latlng, final LatLng hintLatLng, final int[] hint) {
        int x = 0;
        int y = 0;
        if (latlng.getLng() > hintLatLng.getLng()) {
            x = hint[0];
            while (mLngGrid.get(x + 1) < latlng.getLng()) {
                x++;
            }
        } else {
            x = hint[0];
            while (mLngGrid.get(x) > latlng.getLng()) {
                x--;
            }
        }

        if (latlng.getLat() > hintLatLng.getLat()) {
            y = hint[1];
            while (mLatGrid.get(y + 1) < latlng.getLat()) {
                y++;
            }
        } else {
            y = hint[1];
            while (mLatGrid.get(y) > latlng.getLat()) {
                y--;
            }
        }

        return new int[] {x, y};
    }

    /**
     * Mark the supplied cell and its neighbours as intersecting the route
     */
    private void markCell(final int[] cell) {
        int x = cell[0];
        int y = cell[1];

        try {
            mGrid[x - 1][y - 1] = true;
            mGrid[x][y - 1] = true;
            mGrid[x + 1][y - 1] = true;
            mGrid[x - 1][y] = true;
            mGrid[x][y] = true;
            mGrid[x + 1][y] = true;
            mGrid[x - 1][y + 1] = true;
            mGrid[x][y + 1] = true;
            mGrid[x + 1][y + 1] = true;
        } catch (IndexOutOfBoundsException e) {
            // Ignore errors about cells outside the grid (it makes the logic easier)
        }
    }

    /**
     * Mark the cells the supplied line passes through, using the points where it crosses grid lines of latitude
     * @param start The start of the line
     * @param end The end of the line
     * @param startXY The grid cell containing the start of the line
     * @param endXY The grid cell containing the end of the line
     */
    private void getGridIntersects(final LatLng start, final LatLng end, final int[] startXY, final int[] endXY) {

        // Splits the segment at each latitude line it crosses and fills each row, from the column
        // where it enters to the column where it leaves.
        double brng = start.rhumbBearingTo(end);
        LatLng hint = start;
        int[] hintXY = startXY;

        // Equal latitudes take the south branch. The loop then does not run and a single row is
        // filled from the start column to the end column.
        if (end.getLat() > start.getLat()) {
            // Heading North
            int i;
            // Heading north, row i - 1 lies below line i. After the loop i = endXY[1] + 1, so the
            // final fill covers the end row.
            for (i = startXY[1] + 1; i <= endXY[1]; i++) {
                LatLng edgePoint = getGridIntersect(start, brng, mLatGrid.get(i));
                int[] edgeXY = getGridCoordsFromHint(edgePoint, hint, hintXY);
                fillInGridSquares(hintXY[0], edgeXY[0], i - 1);
                hint = edgePoint;
                hintXY = edgeXY;
            }
            fillInGridSquares(hintXY[0], endXY[0], i - 1);
        } else {
            // Heading south
            int i;
            // Heading south, line i is the south edge of row i. After the loop i = endXY[1].
            for (i = startXY[1]; i > endXY[1]; i--) {
                LatLng edgePoint = getGridIntersect(start, brng, mLatGrid.get(i));
                int[] edgeXY = getGridCoordsFromHint(edgePoint, hint, hintXY);
                fillInGridSquares(hintXY[0], edgeXY[0], i);
                hint = edgePoint;
                hintXY = edgeXY;
            }
            fillInGridSquares(hintXY[0], endXY[0], i);
        }

    }

    /**
     * Distance along a rhumb line to a given latitude: d = Δφ·R / cos θ, with the bearing in
     * degrees. Example: a Δφ of 1° (0.01745 rad) gives 111.2 km at bearing 0 and 222.4 km at
     * bearing 60. Heading south, Δφ and cos θ are both negative, so d stays positive.
     */
    private LatLng getGridIntersect(final LatLng start, final double brng, final double gridLineLat) {
        // d = (φ2 - φ1) * R / cosθ
        double d = R * ((Util.toRad(gridLineLat) - Util.toRad(start.getLat())) / Math.cos(Util.toRad(brng)));
        return start.rhumbDestinationPoint(brng, d);
    }

    /**
     * Mark all cells in a given row of the grid as intersecting the route
     */
    private void fillInGridSquares(final int startx, final int endx, final int y) {
        // Inclusive at both ends in either direction. When startx == endx, the else branch marks
        // that single cell.
        if (startx < endx) {
            for (int x = startx; x <= endx; x++) {
                int[] cell = new int[] {x, y};
                markCell(cell);
            }
        } else {
            for (int x = startx; x >= endx; x--) {
                int[] cell = new int[] {x, y};
                markCell(cell);
            }
        }
    }

    /**
     * Reduce the number of boxes needed by merging adjacent boxes
     */
    private void mergeIntersectingCells() {
        // Start with the bottom row of the grid
        Bounds currentBox = null;
        // First pass: horizontal runs per row, stacked vertically by mergeBoxesY. Second pass:
        // vertical runs per column, joined sideways by mergeBoxesX.
        for (int y = 0; y < mGrid[0].length; y++) {
            // Scan across to find adjacent filled grid squares
            for (int x = 0; x < mGrid.length; x++) {
                if (mGrid[x][y]) {
                    // This cell is part of the route
                    Bounds box = getCellBounds(x, y);
                    // Cells in one row share their south and north lines, so extending to the next
                    // cell's northeast corner lengthens the run eastwards.
                    if (currentBox != null) {
                        // Extend the current box to include this cell
                        currentBox.extend(box.getNortheast());
                    } else {
                        // Start a new box
                        currentBox = box;
                    }
                } else {
                    // This cell is not part of the route, so start a new box
                    mergeBoxesY(currentBox);
                    // An empty cell ends the run. The row end below does the same, so runs never
                    // wrap into the next row.
                    currentBox = null;
                }
            }
            // One row finished, so start new boxes for the next row
            mergeBoxesY(currentBox);
            currentBox = null;
        }

        // Now start with the left column of the grid and scan up and down
        for (int x = 0; x < mGrid.length; x++) {
            // Scan up to find 'strips' of adjacent filled grid squares
            for (int y = 0; y < mGrid[0].length; y++) {
                if (mGrid[x][y]) {
                    // This cell is part of the route
                    if (currentBox != null) {
                        // Extend the current box to include this cell
                        Bounds box = getCellBounds(x, y);
                        currentBox.extend(box.getNortheast());
                    } else {
                        // Start a new box
                        currentBox = getCellBounds(x, y);
                    }
                } else {
                    // This cell is not part of the route, so start a new box
                    mergeBoxesX(currentBox);
                    currentBox = null;
                }
            }
            // One column finished, so start new boxes for the next column
            mergeBoxesX(currentBox);
            currentBox = null;
        }
    }

    /**
     * Combine boxes which are across the grid in the X direction
     */
    private void mergeBoxesX(final Bounds box) {

        // Joins the first box that sits directly west with identical south and north edges.
        // Comparisons are exact, because every edge originates from an mLatGrid or mLngGrid value.
        if (box == null) {
            return;
        }

        for (int i = 0; i < mBoxesX.size(); i++) {
            Bounds item = mBoxesX.get(i);

            if (item.getNortheast().getLng() == box.getSouthwest().getLng() &&
                    item.getSouthwest().getLat() == box.getSouthwest().getLat() &&
                    item.getNortheast().getLat() == box.getNortheast().getLat()) {
                item.extend(box.getNortheast());
                return;
            }
        }
        mBoxesX.add(box);
    }

    /**
     * Combine boxes which are arranged in columns in the Y direction
     */
    private void mergeBoxesY(final Bounds box) {
        if (box == null) {
            return;
        }

        Iterator<Bounds> iterator = mBoxesY.iterator();
        while (iterator.hasNext()) {
            Bounds item = iterator.next();
            // Joins the first box directly below whose west and east edges match exactly. The
            // matching box is extended in place.
            if (item.getNortheast().getLat() == box.getSouthwest().getLat() &&
                    item.getSouthwest().getLng() == box.getSouthwest().getLng() &&
                    item.getNortheast().getLng() == box.getNortheast().getLng()) {
                item.extend(box.getNortheast());
                return;
            }
        }
        mBoxesY.add(box);
    }

    /**
     * Gets the bounding box of grid coordinates
     */
    private Bounds getCellBounds(int x, int y) {
        // Southwest corner at lines (x, y), northeast at (x + 1, y + 1), so both x + 1 and y + 1
        // must be valid line indices.
        return new Bounds(new LatLng(mLatGrid.get(y), mLngGrid.get(x)), 
                new LatLng(mLatGrid.get(y + 1), mLngGrid.get(x + 1)));
    }
}
