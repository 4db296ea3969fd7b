package pridaza.petrol.gas_prices.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * Fuel price history of one market from /petrol/gas-prices-history: for each fuel key (gas95,
 * diesel, ...) its prices, oldest first, and the market's currency.
 */
public class Country {

    private String currency;
    private Map<String, ArrayList<Gas>> values;

    public Country() {

    }

    public String getCurrency() {
        return currency;
    }

    public Map<String, ArrayList<Gas>> getValues() {
        return values;
    }
}
