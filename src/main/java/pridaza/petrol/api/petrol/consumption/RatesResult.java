package pridaza.petrol.api.petrol.consumption;

import java.util.Map;

/**
 * Exchange rates of /utils/rates, as units of each currency for one euro:
 * {"rates":{"EUR":1.0,"HRK":7.55,"RSD":116.5,"BAM":1.956}}.
 */
public class RatesResult {

	private Map<String, Float> rates;

	/**
	 * Throws NullPointerException for a currency that has no rate; the callers then take a rate
	 * of 1 for euros and save nothing in another currency.
	 */
	public float getRateByCurrency(String currency) {
		return rates.get(currency);
	}
}
