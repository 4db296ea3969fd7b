/*
 * Part of the replacement server (see ReplacementServer): stands in for gas stations (/gas-station/*) and fuel prices (/petrol/gas-prices-history).
 */
package replacement;

final class StationsEndpoints {

	private StationsEndpoints() {
	}

	static void register(ReplacementServer server) {
	}
}
