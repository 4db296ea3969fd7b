/*
 * Sorts gas type keys by a fixed rank: gas95, gas98, gas100, diesel, lpg, then ko.
 */
package pridaza.petrol.gas_prices;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class GasComparator implements Comparator<String> {

    Map<String, Integer> order = new HashMap<String, Integer>();

    public GasComparator() {
        order.put("gas95", 1);
        order.put("gas98", 2);
        order.put("gas100", 3);
        order.put("diesel", 4);
        order.put("lpg", 5);
        order.put("ko", 6);
    }

    @Override
    public int compare(final String gas1, final String gas2) {
        // Both keys must be among the six mapped ones, because an unmapped key gives null and
        // fails when unboxed.
        return order.get(gas1) - order.get(gas2);
    }

}
