/*
 * Part of the replacement server (see ReplacementServer): stands in for the directions service. A route is
 * a straight line through origin, waypoints and destination, given as "lat lon" / "lat,lon" or as a place
 * name from the data file places.json ({"Ljubljana": [46.05, 14.51], ...}). Each leg has its great-circle
 * distance and a duration at a fixed speed; the route has its bounds and an encoded polyline.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Directions {

	/** Metres per second on every road: 60 km/h. */
	static final double SPEED = 60 / 3.6;
	static final double EARTH_RADIUS = 6371000;

	private Directions() {
	}

	static void register(final ReplacementServer server) {
		server.on("/directions", call -> {
			List<double[]> points = new ArrayList<double[]>();
			points.add(place(server, call.param("origin")));
			String waypoints = call.param("waypoints");
			if (waypoints != null) {
				for (String waypoint : waypoints.split("\\|")) {
					if (!waypoint.startsWith("optimize:")) {
						points.add(place(server, waypoint));
					}
				}
			}
			points.add(place(server, call.param("destination")));
			JsonObject answer = new JsonObject();
			JsonArray routes = new JsonArray();
			answer.add("routes", routes);
			for (double[] point : points) {
				if (point == null) {
					answer.addProperty("status", "NOT_FOUND");
					return answer;
				}
			}
			answer.addProperty("status", "OK");
			routes.add(route(points));
			return answer;
		});
	}

	private static JsonObject route(List<double[]> points) {
		JsonObject route = new JsonObject();
		JsonArray legs = new JsonArray();
		double south = 90, west = 180, north = -90, east = -180;
		for (int i = 0; i < points.size(); i++) {
			double[] p = points.get(i);
			south = Math.min(south, p[0]);
			north = Math.max(north, p[0]);
			west = Math.min(west, p[1]);
			east = Math.max(east, p[1]);
			if (i > 0) {
				double metres = distance(points.get(i - 1), p);
				JsonObject leg = new JsonObject();
				leg.add("distance", value(Math.round(metres), String.format("%.1f km", metres / 1000)));
				long seconds = Math.round(metres / SPEED);
				// The text gives only whole minutes, rounded down, so 5400 s gives "90 mins"; the
				// directions service it stands in for writes hours and minutes, such as "1 hour 30
				// mins".
				leg.add("duration", value(seconds, (seconds / 60) + " mins"));
				legs.add(leg);
			}
		}
		JsonObject bounds = new JsonObject();
		bounds.add("northeast", latLng(north, east));
		bounds.add("southwest", latLng(south, west));
		route.add("bounds", bounds);
		route.addProperty("copyrights", "replacement server");
		route.add("legs", legs);
		JsonObject polyline = new JsonObject();
		polyline.addProperty("points", encode(points));
		route.add("overview_polyline", polyline);
		route.addProperty("summary", legs.size() + " legs");
		route.add("warnings", new JsonArray());
		JsonArray order = new JsonArray();
		// The waypoints are always listed in the order they were sent, even after an optimize:
		// entry; the directions service it stands in for would return its reordered indices.
		for (int i = 0; i < points.size() - 2; i++) {
			order.add(new com.google.gson.JsonPrimitive(i));
		}
		route.add("waypoint_order", order);
		return route;
	}

	/** A place as {lat, lng}: "lat lon", "lat,lon" or a name in places.json; null when unknown. */
	static double[] place(ReplacementServer server, String text) throws Exception {
		if (text == null) {
			return null;
		}
		String[] parts = text.trim().split("[ ,]+");
		if (parts.length == 2) {
			try {
				return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
			} catch (NumberFormatException notCoordinates) {
				// a place name of two words
			}
		}
		JsonElement places = server.data("places.json");
		if (places != null) {
			for (java.util.Map.Entry<String, JsonElement> e : places.getAsJsonObject().entrySet()) {
				if (e.getKey().equalsIgnoreCase(text.trim())) {
					JsonArray at = e.getValue().getAsJsonArray();
					return new double[] { at.get(0).getAsDouble(), at.get(1).getAsDouble() };
				}
			}
		}
		return null;
	}

	/** Great-circle distance in metres (haversine). */
	static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}

	private static JsonObject value(long value, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("value", value);
		o.addProperty("text", text);
		return o;
	}

	private static JsonObject latLng(double lat, double lng) {
		JsonObject o = new JsonObject();
		o.addProperty("lat", lat);
		o.addProperty("lng", lng);
		return o;
	}

	/** The encoded polyline format: each coordinate in 1e-5 degrees, as a delta, in 5-bit chunks. */
	static String encode(List<double[]> points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			chunk(out, lat - lastLat);
			chunk(out, lng - lastLng);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static void chunk(StringBuilder out, long delta) {
		long v = delta < 0 ? ~(delta << 1) : delta << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}
}
