/*
 * Part of the replacement server (see ReplacementServer): stands in for gas stations (/gas-station/*) and fuel prices (/petrol/gas-prices-history).
 * Data files:
 * - stations.json: the stations, [{"id": 1, "title": .., "location": {"lat": .., "lon": .., "address": ..}, "phone": ..,
 *   "fax": .., "properties_ids": ["1"], "image_uri": "images/x.png"}]; an image_uri that is no full URL is served here.
 * - timetables.json: opening hours per station id, {"1": [{"date": "WORKDAYS", "time": "06:00-22:00"}, {"date": "OPENED"}]};
 *   the server works out from them whether each station is open now (Slovenian time; it knows no holidays).
 * - properties.json: the amenity filters per language, {"en": [{"id": "1", "val": "Car wash"}], "sl": [..]}; English
 *   when the language sent has none.
 * - gas_prices.json: the price history per market, {"SI": {"currency": "EUR", "values": {"gas95": [{"updated": "2014-05-06",
 *   "price_neto": .., "price": .., "tax": .., "excise_duty": .., "tax_co2": ..}]}}}.
 * A call whose data is missing answers {"error": "..."}.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

final class StationsEndpoints {

	static final ZoneId ZONE = ZoneId.of("Europe/Ljubljana");

	private StationsEndpoints() {
	}

	static void register(final ReplacementServer server) {
		server.on("/gas-station/calculated", call -> {
			JsonElement stations = server.data("stations.json");
			if (stations == null) {
				return error("No stations");
			}
			for (JsonElement station : stations.getAsJsonArray()) {
				JsonObject s = station.getAsJsonObject();
				if (s.has("image_uri") && !s.get("image_uri").getAsString().startsWith("http")) {
					s.addProperty("image_uri", server.url() + "/" + s.get("image_uri").getAsString());
				}
			}
			return result(stations);
		});
		server.on("/gas-station/timetable", call -> {
			JsonElement hours = server.data("timetables.json");
			if (hours == null) {
				return error("No timetables");
			}
			LocalDateTime now = LocalDateTime.now(ZONE);
			JsonObject timetables = new JsonObject();
			for (Map.Entry<String, JsonElement> e : hours.getAsJsonObject().entrySet()) {
				JsonArray times = e.getValue().getAsJsonArray();
				boolean open = false;
				for (JsonElement time : times) {
					open |= isOpen(time.getAsJsonObject(), now);
				}
				JsonObject calculated = new JsonObject();
				calculated.addProperty("open", open);
				calculated.add("times", times);
				JsonObject timetable = new JsonObject();
				timetable.add("ot_calculated", calculated);
				timetables.add(e.getKey(), timetable);
			}
			return result(timetables);
		});
		server.on("/gas-station/properties", call -> {
			JsonElement properties = server.data("properties.json");
			JsonElement filters = null;
			if (properties != null) {
				filters = properties.getAsJsonObject().get(String.valueOf(call.param("lang")));
				if (filters == null) {
					filters = properties.getAsJsonObject().get("en");
				}
			}
			return filters == null ? error("No properties for " + call.param("lang")) : result(filters);
		});
		server.on("/petrol/gas-prices-history", call -> {
			JsonElement prices = server.data("gas_prices.json");
			JsonElement market = prices == null ? null : prices.getAsJsonObject().get(String.valueOf(call.param("market")));
			return market == null ? error("No prices for " + call.param("market")) : result(market);
		});
	}

	/** Whether one line of hours ("date" and "time" as "HH:mm-HH:mm") holds now. */
	static boolean isOpen(JsonObject line, LocalDateTime now) {
		String date = line.get("date").getAsString();
		if (date.equals("OPENED")) {
			return true;
		}
		DayOfWeek day = now.getDayOfWeek();
		boolean today;
		switch (date) {
			case "EVERY_DAY":
				today = true;
				break;
			case "WORKDAYS":
				today = day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY;
				break;
			case "SATURDAYS":
				today = day == DayOfWeek.SATURDAY;
				break;
			case "SUNDAYS":
			case "SUNDAYS_AND_HOLIDAYS":
				today = day == DayOfWeek.SUNDAY;
				break;
			case "HOLIDAYS":
				today = false;
				break;
			default: // MONDAYS .. FRIDAYS
				today = date.equals(day.name() + "S");
		}
		if (!today || !line.has("time")) {
			return false;
		}
		String[] range = line.get("time").getAsString().split("\\s*[-\u2013]\\s*");
		int minute = now.getHour() * 60 + now.getMinute();
		return minute >= minutes(range[0]) && minute < minutes(range[1]);
	}

	private static int minutes(String time) {
		String[] parts = time.trim().split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	static JsonObject result(JsonElement value) {
		JsonObject answer = new JsonObject();
		answer.add("result", value);
		return answer;
	}

	static JsonObject error(String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", message);
		return answer;
	}
}
