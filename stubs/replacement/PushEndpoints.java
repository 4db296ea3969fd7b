/*
 * Part of the replacement server (see ReplacementServer): stands in for push messages (/message/get-push-message).
 */
package replacement;

final class PushEndpoints {

	private PushEndpoints() {
	}

	static void register(ReplacementServer server) {
	}
}
