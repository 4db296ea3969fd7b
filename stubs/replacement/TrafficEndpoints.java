/*
 * Part of the replacement server (see ReplacementServer): stands in for the traffic feed, weather and the tyre link (/petrol/get-tires-url).
 * - /traffic serves the events of the data file traffic.json, in the feed's shape {"dogodki":{"dogodek":[...]},"updated":...}.
 * - /weather/find/station answers, as the weather service does, with the cnt stations of the data file weather.json
 *   ([{"name":"Ljubljana","lat":46.06,"lng":14.51,"type":1,"main":{"temp":-3.5}}, ...]) nearest to the lat/lng sent.
 * - /petrol/get-tires-url answers {"result":{"url":...}} with the link stored in the data file tires.json ({"url":"..."}).
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class TrafficEndpoints {

	private TrafficEndpoints() {
	}

	static void register(final ReplacementServer server) {
		server.on("/traffic", call -> server.data("traffic.json"));

		server.on("/weather/", call -> {
			if (!call.path.equals("find/station")) {
				return null;
			}
			JsonElement stations = server.data("weather.json");
			JsonObject answer = new JsonObject();
			if (stations == null) {
				answer.addProperty("cod", 404);
				answer.addProperty("message", "no stations");
				return answer;
			}
			final double[] at = { Double.parseDouble(call.param("lat")), Double.parseDouble(call.param("lng")) };
			List<JsonObject> nearest = new ArrayList<JsonObject>();
			for (JsonElement station : stations.getAsJsonArray()) {
				nearest.add(station.getAsJsonObject());
			}
			Collections.sort(nearest, Comparator.comparingDouble(station -> Directions.distance(at, position(station))));
			String cnt = call.param("cnt");
			int count = Math.min(nearest.size(), cnt == null ? 10 : Integer.parseInt(cnt));
			JsonArray list = new JsonArray();
			for (JsonObject station : nearest.subList(0, count)) {
				list.add(station);
			}
			answer.addProperty("cod", 200);
			answer.addProperty("message", "");
			answer.addProperty("cnt", count);
			answer.add("list", list);
			return answer;
		});

		server.on("/petrol/get-tires-url", call -> {
			JsonElement link = server.data("tires.json");
			JsonObject answer = new JsonObject();
			if (link == null) {
				answer.addProperty("error", "no link");
			} else {
				answer.add("result", link);
			}
			return answer;
		});
	}

	private static double[] position(JsonObject station) {
		return new double[] { station.get("lat").getAsDouble(), station.get("lng").getAsDouble() };
	}
}
