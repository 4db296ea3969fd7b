package pridaza.petrol.stations;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import pridaza.petrol.api.petrol.gas_station.GasStation;

import java.util.Comparator;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

/**
 * Compares {@link pridaza.petrol.api.petrol.gas_station.GasStation}
 * by it distance from your current position
 */
public class DistanceComparator implements Comparator<GasStation> {
    /**
     * The reference point for all comparisons; it must be non-null.
     */
    private Location mMyLocation;

    public DistanceComparator(Location myLocation) {
        mMyLocation = myLocation;
    }

    /**
     * Simple compare of distance.
     * Uses raw euclidean distance in latitude/longitude degrees
     *
     * @param lhs first Gas Station to compare
     * @param rhs second Gas Station to compare
     * @return distance of lhs - distance of rhs, scaled by 1E6
     *
     * @see Comparator#compare(Object, Object)
     */
    @Override
    public int compare(GasStation lhs, GasStation rhs) {
        LatLng position = lhs.getLocation().getLatLng();
        // Raw degrees are used, so a degree of longitude counts the same as a degree of latitude.
        // The order is therefore approximate away from the equator.
        double lhsDistance = sqrt(pow(position.latitude - mMyLocation.getLatitude(), 2) +
                pow(position.longitude - mMyLocation.getLongitude(), 2));
        position = rhs.getLocation().getLatLng();
        double rhsDistance = sqrt(pow(position.latitude - mMyLocation.getLatitude(), 2) +
                pow(position.longitude - mMyLocation.getLongitude(), 2));
        // The scaled difference is truncated, so gaps under 1E-6 degrees compare equal: 0.0000004
        // vs 0 gives (int) 0.4 = 0. Distances reach at most about 402 (sqrt(180²+360²)), which is
        // 4.02E8 scaled and fits in an int.
        return (int) (lhsDistance * 1E6 - rhsDistance * 1E6);
    }
}
