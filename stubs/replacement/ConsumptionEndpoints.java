/*
 * Part of the replacement server (see ReplacementServer): stands in for the consumption server (/poraba/*, /utils/rates).
 */
package replacement;

final class ConsumptionEndpoints {

	private ConsumptionEndpoints() {
	}

	static void register(ReplacementServer server) {
	}
}
