/*
 * Part of the replacement server (see ReplacementServer): stands in for promotions (/petrol/sales-actions), feedback (/petrol/teller) and share prices (/petrol/stock-prices).
 * Data files: sales-actions.json {"<market>": [{"title", "img", "duration", "body"}, ...]}, where an img that is
 * a bare name is served from images/<name>; stock-prices.json [{"date": "yyyy-MM-dd", "value": v}, ...].
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PromotionsEndpoints {

	private static final List<Map<String, String>> FEEDBACK = new CopyOnWriteArrayList<Map<String, String>>();

	private PromotionsEndpoints() {
	}

	/** The feedback forms received so far, each with the fields it was sent. */
	public static List<Map<String, String>> feedback() {
		return FEEDBACK;
	}

	static void register(ReplacementServer server) {
		server.onReset(FEEDBACK::clear);
		server.on("/petrol/sales-actions", call -> {
			JsonElement all = server.data("sales-actions.json");
			if (all == null) {
				return null;
			}
			JsonElement market = all.getAsJsonObject().get(call.param("market"));
			JsonArray actions = new JsonArray();
			if (market != null) {
				for (JsonElement e : market.getAsJsonArray()) {
					JsonObject action = e.getAsJsonObject();
					String img = action.has("img") ? action.get("img").getAsString() : null;
					if (img != null && !img.contains("://")) {
						action.addProperty("img", server.url() + "/images/" + img);
					}
					actions.add(action);
				}
			}
			return result(actions);
		});
		server.on("/petrol/teller", call -> {
			FEEDBACK.add(new LinkedHashMap<String, String>(call.params));
			JsonObject answer = new JsonObject();
			answer.addProperty("result", true);
			return answer;
		});
		server.on("/petrol/stock-prices", call -> {
			JsonElement series = server.data("stock-prices.json");
			if (series == null) {
				return null;
			}
			// oldest first, each with its change against the day before in percent
			List<JsonObject> days = new ArrayList<JsonObject>();
			for (JsonElement e : series.getAsJsonArray()) {
				days.add(e.getAsJsonObject());
			}
			Collections.sort(days, (a, b) -> a.get("date").getAsString().compareTo(b.get("date").getAsString()));
			JsonArray values = new JsonArray();
			for (int i = 0; i < days.size(); i++) {
				JsonObject day = days.get(i);
				if (i > 0) {
					double before = days.get(i - 1).get("value").getAsDouble();
					day.addProperty("percent_change", (day.get("value").getAsDouble() - before) / before * 100);
				}
				values.add(day);
			}
			return result(values);
		});
	}

	private static JsonObject result(JsonElement result) {
		JsonObject answer = new JsonObject();
		answer.add("result", result);
		return answer;
	}
}
