/*
 * Orders gas stations alphabetically by title using String.compareTo, which is case-sensitive.
 */
package pridaza.petrol.stations;

import pridaza.petrol.api.petrol.gas_station.GasStation;

import java.util.Comparator;

public class NameComparator implements Comparator<GasStation> {

    @Override
    public int compare(GasStation lhs, GasStation rhs) {
        return lhs.getTitle().compareTo(rhs.getTitle());
    }
}
