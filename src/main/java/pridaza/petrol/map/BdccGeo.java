package pridaza.petrol.map;

import pridaza.petrol.api.directions.model.LatLng;
import pridaza.petrol.api.directions.model.Polyline;

/**
 * Great-circle distances on a sphere with the WGS84 equatorial radius. Points are handled as unit
 * vectors from the centre of the Earth.
 */
public class BdccGeo {

    private static final double EARTH_RADIUS_M = 6378137.0;

    /**
     * Shortest distance in metres from point to the path of poly: to the nearest point of any of
     * its segments, or to its only point. Infinite for an empty path.
     */
    public static double bdccGeoDistanceToPolyMtrs(Polyline poly, LatLng point) {
        double[] p = toVector(point);
        double min = Double.MAX_VALUE;
        double[] previous = null;
        for (LatLng vertex : poly.getPath()) {
            double[] current = toVector(vertex);
            double angle = previous == null ? angle(p, current) : angleToSegment(p, previous, current);
            min = Math.min(min, angle);
            previous = current;
        }
        return min * EARTH_RADIUS_M;
    }

    /**
     * Angle between p and the arc from a to b. If the foot of the perpendicular from p onto the
     * great circle through a and b lies on the arc, that is the cross-track angle; otherwise it
     * is the angle to the nearer end.
     */
    private static double angleToSegment(double[] p, double[] a, double[] b) {
        double[] n = cross(a, b);
        double length = Math.sqrt(dot(n, n));
        if (length < 1e-15) {
            // a and b are the same point
            return angle(p, a);
        }
        n = scale(n, 1 / length);

        double offPlane = dot(p, n);
        double[] foot = new double[] { p[0] - offPlane * n[0], p[1] - offPlane * n[1], p[2] - offPlane * n[2] };
        if (dot(cross(a, foot), n) >= 0 && dot(cross(foot, b), n) >= 0) {
            return Math.atan2(Math.abs(offPlane), Math.sqrt(dot(foot, foot)));
        }
        return Math.min(angle(p, a), angle(p, b));
    }

    private static double[] toVector(LatLng latLng) {
        double lat = Util.toRad(latLng.getLat());
        double lng = Util.toRad(latLng.getLng());
        return new double[] { Math.cos(lat) * Math.cos(lng), Math.cos(lat) * Math.sin(lng), Math.sin(lat) };
    }

    private static double angle(double[] u, double[] v) {
        double[] c = cross(u, v);
        return Math.atan2(Math.sqrt(dot(c, c)), dot(u, v));
    }

    private static double[] cross(double[] u, double[] v) {
        return new double[] { u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0] };
    }

    private static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    private static double[] scale(double[] u, double factor) {
        return new double[] { u[0] * factor, u[1] * factor, u[2] * factor };
    }
}
