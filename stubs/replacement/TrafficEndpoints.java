/*
 * Part of the replacement server (see ReplacementServer): stands in for the traffic feed, weather and the tyre link (/petrol/get-tires-url).
 */
package replacement;

final class TrafficEndpoints {

	private TrafficEndpoints() {
	}

	static void register(ReplacementServer server) {
	}
}
