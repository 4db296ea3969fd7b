/*
 * Part of the replacement server (see ReplacementServer): stands in for the car-sharing server (prevoz), under
 * /prevoz. Car shares come from the data file prevoz_carshares.json (an array of car shares as the app reads
 * them) plus the offers posted to /prevoz/carshare/; places from prevoz_places.json ({"SI": ["Ljubljana", ...]}).
 * search_dates lists today and the coming days; search/{shares|seekers} filters by f, fc, t, tc and d.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class PrevozEndpoints {

	/** Days that search_dates lists, today included. */
	static final int DAYS = 14;

	private PrevozEndpoints() {
	}

	static void register(final ReplacementServer server) {
		final List<JsonObject> offers = new CopyOnWriteArrayList<JsonObject>();
		server.onReset(offers::clear);

		server.on("/prevoz/search_dates/", call -> {
			String lang = call.path.replace("/", "");
			DateTimeFormatter label = DateTimeFormatter.ofPattern("EEEE, d. M.", new Locale(lang.isEmpty() ? "sl" : lang));
			JsonArray choices = new JsonArray();
			LocalDate day = LocalDate.now();
			for (int i = 0; i < DAYS; i++, day = day.plusDays(1)) {
				JsonObject choice = new JsonObject();
				choice.addProperty(day.toString(), day.format(label));
				choices.add(choice);
			}
			JsonObject answer = new JsonObject();
			answer.add("choices", choices);
			return answer;
		});

		server.on("/prevoz/search/", call -> {
			String type = call.path.replace("/", "");
			if (!type.equals("shares") && !type.equals("seekers")) {
				return null;
			}
			boolean exact = "true".equals(call.param("exact"));
			JsonArray list = new JsonArray();
			for (JsonObject share : shares(server, offers)) {
				if (type.equals("shares") == "share".equals(text(share, "share_type"))
						&& place(share, "from", call.param("f"), call.param("fc"), exact)
						&& place(share, "to", call.param("t"), call.param("tc"), exact)
						&& (empty(call.param("d")) || text(share, "date_iso8601").startsWith(call.param("d")))) {
					list.add(share);
				}
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("search_type", type);
			answer.add("carshare_list", list);
			return answer;
		});

		server.on("/prevoz/carshare/", call -> {
			if (call.method.equals("POST") && call.path.isEmpty()) {
				return offer(server, offers, call.params);
			}
			for (JsonObject share : shares(server, offers)) {
				if (call.path.replace("/", "").equals(text(share, "id"))) {
					return share;
				}
			}
			return null;
		});

		server.on("/prevoz/geonames/lookup", call -> {
			String query = call.param("query") == null ? "" : call.param("query").toLowerCase();
			String country = call.param("country");
			JsonArray suggestions = new JsonArray();
			JsonElement places = server.data("prevoz_places.json");
			if (places != null) {
				for (Map.Entry<String, JsonElement> entry : places.getAsJsonObject().entrySet()) {
					if (country == null || country.equals(entry.getKey())) {
						for (JsonElement place : entry.getValue().getAsJsonArray()) {
							if (place.getAsString().toLowerCase().startsWith(query)) {
								suggestions.add(place);
							}
						}
					}
				}
			}
			JsonObject answer = new JsonObject();
			answer.add("suggestions", suggestions);
			return answer;
		});
	}

	/** The car shares of the data file, then the offers posted. */
	private static List<JsonObject> shares(ReplacementServer server, List<JsonObject> offers) throws Exception {
		List<JsonObject> shares = new ArrayList<JsonObject>();
		JsonElement data = server.data("prevoz_carshares.json");
		if (data != null) {
			for (JsonElement share : data.getAsJsonArray()) {
				shares.add(share.getAsJsonObject());
			}
		}
		shares.addAll(offers);
		return shares;
	}

	/** Stores a posted offer form as a car share with the next free id, and answers with it. */
	private static synchronized JsonObject offer(ReplacementServer server, List<JsonObject> offers, Map<String, String> form)
			throws Exception {
		long id = 0;
		for (JsonObject share : shares(server, offers)) {
			id = Math.max(id, share.get("id").getAsLong());
		}
		JsonObject share = new JsonObject();
		share.addProperty("id", id + 1);
		share.addProperty("share_type", "0".equals(form.get("transptype")) ? "share" : "seek");
		share.addProperty("from", form.get("transpfrom"));
		share.addProperty("from_country", form.get("transpfromcountry"));
		share.addProperty("to", form.get("transpto"));
		share.addProperty("to_country", form.get("transptocountry"));
		share.addProperty("date_iso8601", form.get("transpdate") + "T" + form.get("transptime") + ":00");
		share.addProperty("num_people", Integer.parseInt(form.get("transpppl")));
		share.addProperty("price", form.containsKey("transpprice") ? Float.parseFloat(form.get("transpprice")) : 0);
		share.addProperty("contact", form.get("transpphone"));
		share.addProperty("comment", form.get("transpdescr"));
		share.addProperty("insured", "1".equals(form.get("transpinsured")));
		offers.add(share);
		return share;
	}

	/** Whether the share's place (from or to) and its country match the ones searched for; no name matches all. */
	private static boolean place(JsonObject share, String key, String name, String country, boolean exact) {
		if (empty(name)) {
			return true;
		}
		String place = text(share, key).toLowerCase();
		boolean named = exact ? place.equals(name.toLowerCase()) : place.startsWith(name.toLowerCase());
		return named && (empty(country) || country.equals(text(share, key + "_country")));
	}

	private static String text(JsonObject share, String key) {
		JsonElement value = share.get(key);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static boolean empty(String value) {
		return value == null || value.isEmpty();
	}
}
