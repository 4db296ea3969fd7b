/*
 * Part of the replacement server (see ReplacementServer): stands in for the car-sharing server (prevoz).
 */
package replacement;

final class PrevozEndpoints {

	private PrevozEndpoints() {
	}

	static void register(ReplacementServer server) {
	}
}
