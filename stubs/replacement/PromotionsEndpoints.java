/*
 * Part of the replacement server (see ReplacementServer): stands in for promotions (/petrol/sales-actions), feedback (/petrol/teller) and share prices (/petrol/stock-prices).
 */
package replacement;

final class PromotionsEndpoints {

	private PromotionsEndpoints() {
	}

	static void register(ReplacementServer server) {
	}
}
