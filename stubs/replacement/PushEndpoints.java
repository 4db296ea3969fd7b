/*
 * Part of the replacement server (see ReplacementServer): stands in for push messages (/message/get-push-message).
 */
package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;

final class PushEndpoints {

	/** Data file: an object of messages keyed by message id, each {title, message}, {title, image} or {prices}. */
	static final String MESSAGES = "messages.json";

	private PushEndpoints() {
	}

	static void register(ReplacementServer server) {
		// {"result":{"msg":<the stored message of message_id>}}; an unknown id is a 404.
		server.on("/message/get-push-message", call -> {
			JsonElement messages = server.data(MESSAGES);
			String id = call.param("message_id");
			if (messages == null || id == null || !messages.getAsJsonObject().has(id)) {
				return null;
			}
			JsonObject msg = messages.getAsJsonObject().getAsJsonObject(id);
			// A picture kept on this server is named by its path (/images/x.png); the app needs the full URL.
			JsonElement image = msg.get("image");
			if (image != null && image.getAsString().startsWith("/")) {
				msg.addProperty("image", server.url() + image.getAsString());
			}
			return Collections.singletonMap("result", Collections.singletonMap("msg", msg));
		});
	}
}
