/*
 * Part of the replacement server (see ReplacementServer): stands in for the consumption server (/poraba/*, /utils/rates).
 * It keeps users (by username, with password and e-mail), their cars, fuel entries, expense categories and expenses,
 * each with an id of its own; a call with a wrong password is refused. Fuel companies come from the data file
 * gas-stations.json, exchange rates from rates.json. Others' consumption is computed from the stored fuel entries of
 * public cars that match the filters sent.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the consumption endpoints from in-memory maps: register binds each path to a handler of
 * one shared instance, and the server's reset hook empties every map and restarts the id counter.
 * Every handler that reads or changes the maps is synchronized on that instance, so parallel
 * requests touch the state one at a time. Ownership runs in a chain: a car belongs to a username,
 * a fuel entry or category points at a car id, and an expense points at a category id. The car and
 * category lookups walk that chain to check the caller. Refusals such as a wrong password come
 * back as a bare error object, while answers, register's refusals included, are wrapped under
 * result.
 */
final class ConsumptionEndpoints {

	private static final class User {
		String password;
		String email;
	}

	/**
	 * The isPublic and showLocation flags are kept as numbers; calculated counts a car only when
	 * isPublic is exactly 1.
	 */
	private static final class Car {
		long id;
		String user;
		long brand, type, fuel, year, ccm, power, isPublic, showLocation;
		String model;
	}

	/**
	 * The car field holds the id of a Car, and km is an odometer reading, with 0 meaning none was
	 * sent.
	 */
	private static final class Gas {
		long id, car, fuelType, km, kmdiff, type, company, location, timeInserted;
		String date, description;
		float liters, price;
	}

	private static final class Category {
		long id, car, isPublic;
		String name;
	}

	private static final class Other {
		long id, category, km, timeInserted;
		String date, description;
		float price;
	}

	/**
	 * Linked maps keep insertion order, so dump lists cars, entries and categories in the order
	 * they were created.
	 */
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<Long, Car> cars = new LinkedHashMap<Long, Car>();
	private final Map<Long, Gas> gas = new LinkedHashMap<Long, Gas>();
	private final Map<Long, Category> categories = new LinkedHashMap<Long, Category>();
	private final Map<Long, Other> others = new LinkedHashMap<Long, Other>();
	/**
	 * One counter serves every kind of record, so ids never repeat across maps: a first car gets
	 * 1, its first fuel entry 2, a category 3.
	 */
	private long lastId;

	private ConsumptionEndpoints() {
	}

	static void register(ReplacementServer server) {
		ConsumptionEndpoints e = new ConsumptionEndpoints();
		server.onReset(e::clear);
		server.on("/poraba/register", e::register);
		server.on("/poraba/check-credentials", call -> result(new JsonPrimitive(e.user(call) != null)));
		server.on("/poraba/dump-user", e::dump);
		server.on("/poraba/add-new-car", e::saveCar);
		server.on("/poraba/insert-gas", e::saveGas);
		server.on("/poraba/add-new-other-category", e::saveCategory);
		server.on("/poraba/insert-other", e::saveOther);
		server.on("/poraba/delete-fuel-entry", e::deleteGas);
		server.on("/poraba/delete-other-entry", e::deleteOther);
		server.on("/poraba/consumption-calculated", e::calculated);
		// When the data file yields null or JSON null, result gives null rather than a wrapper.
		server.on("/poraba/gas-stations", call -> result(server.data("gas-stations.json")));
		server.on("/utils/rates", call -> {
			JsonObject rates = new JsonObject();
			rates.add("rates", server.data("rates.json"));
			return result(rates);
		});
	}

	private synchronized void clear() {
		users.clear();
		cars.clear();
		gas.clear();
		categories.clear();
		others.clear();
		lastId = 0;
	}

	/**
	 * Wraps a value as {"result": value}; a null or JSON-null value gives null instead.
	 */
	private static JsonObject result(JsonElement value) {
		if (value == null || value.isJsonNull()) {
			return null;
		}
		JsonObject o = new JsonObject();
		o.add("result", value);
		return o;
	}

	/**
	 * Unlike result, an error is returned unwrapped as {"error": message}.
	 */
	private static JsonObject error(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return o;
	}

	private static JsonObject id(long id) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		return result(o);
	}

	/**
	 * A missing or empty parameter reads as 0, which within and the id checks treat as "none". The
	 * value is parsed as a double and truncated toward zero, so "12.7" gives 12 and "-3.9" gives
	 * -3.
	 */
	private static long num(ReplacementServer.Call call, String name) {
		String v = call.param(name);
		return v == null || v.isEmpty() ? 0 : (long) Double.parseDouble(v);
	}

	private static float decimal(ReplacementServer.Call call, String name) {
		String v = call.param(name);
		return v == null || v.isEmpty() ? 0 : Float.parseFloat(v);
	}

	/** The username whose password matches, or null. */
	private synchronized String user(ReplacementServer.Call call) {
		User user = users.get(call.param("username"));
		return user != null && user.password.equals(call.param("password")) ? call.param("username") : null;
	}

	/**
	 * Seconds since the epoch, the unit stored in each time_inserted.
	 */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private synchronized Object register(ReplacementServer.Call call) {
		String username = call.param("username");
		String email = call.param("email");
		JsonObject answer = new JsonObject();
		String message = null;
		// The username is checked first, so a request clashing on both username and e-mail reports
		// only the username.
		if (users.containsKey(username)) {
			message = "username already exists";
		} else {
			for (User u : users.values()) {
				// E-mail clashes are found case-insensitively, so a differently capitalised
				// address counts as already registered.
				if (u.email.equalsIgnoreCase(email)) {
					message = "email already registered";
				}
			}
		}
		if (message == null) {
			User user = new User();
			user.password = call.param("password");
			user.email = email;
			users.put(username, user);
			// A successful registration answers {"result": {"error": null}}, and a refusal puts
			// {"message": ...} under error instead.
			answer.add("error", JsonNull.INSTANCE);
		} else {
			JsonObject error = new JsonObject();
			error.addProperty("message", message);
			answer.add("error", error);
		}
		return result(answer);
	}

	private synchronized Object dump(ReplacementServer.Call call) {
		String user = user(call);
		if (user == null) {
			return error("wrong username or password");
		}
		JsonArray list = new JsonArray();
		for (Car car : cars.values()) {
			// Only the caller's own cars are listed, each with its fuel entries and its
			// categories, and each category with its expenses.
			if (!car.user.equals(user)) {
				continue;
			}
			JsonObject c = new JsonObject();
			c.addProperty("id", car.id);
			c.addProperty("brand_id", car.brand);
			c.addProperty("type_id", car.type);
			c.addProperty("model", car.model);
			c.addProperty("year", car.year);
			c.addProperty("power", car.power);
			c.addProperty("ccm", car.ccm);
			c.addProperty("fuel_id", car.fuel);
			JsonArray entries = new JsonArray();
			for (Gas g : gas.values()) {
				if (g.car == car.id) {
					JsonObject o = new JsonObject();
					o.addProperty("usage_fuel_id", g.id);
					o.addProperty("time_inserted", g.timeInserted);
					o.addProperty("fuel_type_id", g.fuelType);
					o.addProperty("date", g.date);
					o.addProperty("liters", g.liters);
					o.addProperty("kmdiff", g.kmdiff);
					o.addProperty("kmtotal", g.km);
					o.addProperty("price", g.price);
					o.addProperty("fuel_company_id", g.company);
					o.addProperty("fuel_company_location_id", g.location);
					o.addProperty("description", g.description);
					o.addProperty("type", g.type);
					entries.add(o);
				}
			}
			c.add("gas_entries", entries);
			JsonArray cats = new JsonArray();
			for (Category category : categories.values()) {
				if (category.car == car.id) {
					JsonObject o = new JsonObject();
					o.addProperty("id", category.id);
					o.addProperty("val", category.name);
					JsonArray items = new JsonArray();
					for (Other other : others.values()) {
						if (other.category == category.id) {
							JsonObject i = new JsonObject();
							i.addProperty("id", other.id);
							i.addProperty("time_inserted", other.timeInserted);
							i.addProperty("date", other.date);
							i.addProperty("price", other.price);
							i.addProperty("km", other.km);
							i.addProperty("description", other.description);
							items.add(i);
						}
					}
					o.add("entries", items);
					cats.add(o);
				}
			}
			c.add("other_categories", cats);
			list.add(c);
		}
		JsonObject dump = new JsonObject();
		dump.add("cars", list);
		return result(dump);
	}

	/** The user's car with the given id, or null. */
	private Car car(String user, long id) {
		// A car owned by another user gives null just as a missing one does, so callers answer "no
		// such car" either way.
		Car car = cars.get(id);
		return car != null && car.user.equals(user) ? car : null;
	}

	private Category category(String user, long id) {
		Category category = categories.get(id);
		// A category counts as the user's only through its car.
		return category != null && car(user, category.car) != null ? category : null;
	}

	private synchronized Object saveCar(ReplacementServer.Call call) {
		String user = user(call);
		if (user == null) {
			return error("wrong username or password");
		}
		Car car;
		// The presence of an id parameter selects an update over a create. An update overwrites
		// every field, so a field left out becomes 0 or null: sending only brand_id zeroes the
		// year.
		if (call.param("id") != null) {
			car = car(user, num(call, "id"));
			if (car == null) {
				return error("no such car");
			}
		} else {
			car = new Car();
			// The counter is incremented before use, so the first id is 1 and 0, which num gives
			// for a missing id, is never assigned.
			car.id = ++lastId;
			car.user = user;
			cars.put(car.id, car);
		}
		car.brand = num(call, "brand_id");
		car.type = num(call, "type_id");
		car.model = call.param("model");
		car.fuel = num(call, "fuel");
		car.year = num(call, "year");
		car.ccm = num(call, "ccm");
		car.power = num(call, "power");
		car.isPublic = num(call, "public");
		car.showLocation = num(call, "show_location");
		return id(car.id);
	}

	private synchronized Object saveGas(ReplacementServer.Call call) {
		String user = user(call);
		if (user == null) {
			return error("wrong username or password");
		}
		// The target car is checked before the entry. On an update the entry's current car must
		// also be the caller's, so an entry can be moved only between the caller's own cars.
		if (car(user, num(call, "car_id")) == null) {
			return error("no such car");
		}
		Gas g;
		if (call.param("id") != null) {
			g = gas.get(num(call, "id"));
			if (g == null || car(user, g.car) == null) {
				return error("no such entry");
			}
		} else {
			g = new Gas();
			g.id = ++lastId;
			gas.put(g.id, g);
		}
		g.car = num(call, "car_id");
		g.date = call.param("date");
		g.fuelType = num(call, "fuelType");
		g.liters = decimal(call, "liters");
		g.price = decimal(call, "price");
		g.km = num(call, "km");
		g.kmdiff = num(call, "kmdiff");
		g.type = num(call, "type");
		g.company = num(call, "fuel_company_id");
		g.location = num(call, "fuel_company_location_id");
		g.description = call.param("description");
		// The insert time is reset on every save, updates included.
		g.timeInserted = now();
		return id(g.id);
	}

	private synchronized Object saveCategory(ReplacementServer.Call call) {
		String user = user(call);
		if (user == null) {
			return error("wrong username or password");
		}
		if (car(user, num(call, "car_id")) == null) {
			return error("no such car");
		}
		// Categories are always created here, since this handler has no path that updates an
		// existing one.
		Category category = new Category();
		category.id = ++lastId;
		category.car = num(call, "car_id");
		category.name = call.param("name");
		category.isPublic = num(call, "public");
		categories.put(category.id, category);
		return id(category.id);
	}

	private synchronized Object saveOther(ReplacementServer.Call call) {
		String user = user(call);
		if (user == null) {
			return error("wrong username or password");
		}
		if (category(user, num(call, "category_id")) == null) {
			return error("no such category");
		}
		Other other;
		if (call.param("id") != null) {
			other = others.get(num(call, "id"));
			// The existing expense must sit in one of the caller's categories as well as the
			// target one.
			if (other == null || category(user, other.category) == null) {
				return error("no such entry");
			}
		} else {
			other = new Other();
			other.id = ++lastId;
			others.put(other.id, other);
		}
		other.category = num(call, "category_id");
		other.date = call.param("date");
		other.price = decimal(call, "price");
		other.km = num(call, "km");
		other.description = call.param("description");
		other.timeInserted = now();
		return id(other.id);
	}

	/** Answers how many entries were removed, 0 when the user has no entry of that id. */
	private synchronized Object deleteGas(ReplacementServer.Call call) {
		String user = user(call);
		if (user == null) {
			return error("wrong username or password");
		}
		Gas g = gas.get(num(call, "id"));
		boolean owned = g != null && car(user, g.car) != null;
		// Another user's entry is treated like a missing one: nothing is removed and the answer is
		// 0, not an error.
		if (owned) {
			gas.remove(g.id);
		}
		return result(new JsonPrimitive(owned ? 1 : 0));
	}

	private synchronized Object deleteOther(ReplacementServer.Call call) {
		String user = user(call);
		if (user == null) {
			return error("wrong username or password");
		}
		Other other = others.get(num(call, "id"));
		// Ownership is checked through the expense's category and then its car.
		boolean owned = other != null && category(user, other.category) != null;
		if (owned) {
			others.remove(other.id);
		}
		return result(new JsonPrimitive(owned ? 1 : 0));
	}

	/**
	 * Both bounds are inclusive and a 0 bound is open: with yearFrom 2005 and no yearTo, 2010
	 * passes and 2003 fails.
	 */
	private static boolean within(long value, ReplacementServer.Call call, String from, String to) {
		return (num(call, from) == 0 || value >= num(call, from)) && (num(call, to) == 0 || value <= num(call, to));
	}

	/**
	 * Litres per 100 km of the public cars of the brand, model and fuel sent, within the year, ccm and kW bounds
	 * (an empty bound is none). Each fuel entry counts with the km driven since the car's previous entry: its
	 * kmdiff, or else the difference of odometer readings. An entry with no such km, or a first fill-up, does not.
	 */
	private synchronized Object calculated(ReplacementServer.Call call) {
		float liters = 0;
		long km = 0;
		float min = Float.MAX_VALUE;
		float max = 0;
		int entries = 0;
		int vehicles = 0;
		for (Car car : cars.values()) {
			// Brand, type and fuel must match exactly, so a missing filter (read as 0) matches
			// only cars stored with 0.
			if (car.isPublic != 1 || car.brand != num(call, "carBrand") || car.type != num(call, "carType")
					|| car.fuel != num(call, "gasType") || !within(car.year, call, "yearFrom", "yearTo")
					|| !within(car.ccm, call, "ccmFrom", "ccmTo") || !within(car.power, call, "kwFrom", "kwTo")) {
				continue;
			}
			List<Gas> list = new ArrayList<Gas>();
			for (Gas g : gas.values()) {
				if (g.car == car.id) {
					list.add(g);
				}
			}
			// Dates are compared as strings, so the order is chronological only when they are
			// written in a form such as yyyy-MM-dd.
			list.sort(Comparator.comparing((Gas g) -> g.date));
			long odometer = 0;
			int counted = 0;
			for (Gas g : list) {
				// For readings of 1000 and then 1500 km with no kmdiff, the first entry drives 0
				// because no earlier reading exists, and the second drives 500. With 35 litres
				// that second entry is 7.0 l/100 km.
				long driven = g.kmdiff > 0 ? g.kmdiff : (g.km > 0 && odometer > 0 ? g.km - odometer : 0);
				if (g.km > 0) {
					odometer = g.km;
				} else if (odometer > 0) {
					odometer += g.kmdiff;
				}
				// Entries whose type is 0 are skipped even when their distance is known.
				if (driven > 0 && g.type != 0) {
					float value = g.liters / driven * 100;
					min = Math.min(min, value);
					max = Math.max(max, value);
					liters += g.liters;
					km += driven;
					counted++;
				}
			}
			if (counted > 0) {
				entries += counted;
				vehicles++;
			}
		}
		JsonObject o = new JsonObject();
		// The average is total litres over total km, so it is weighted by distance. For 35 l over
		// 500 km and 20 l over 400 km it gives 55/900·100 ≈ 6.11, not the mean of 7.0 and 5.0.
		o.addProperty("average", entries == 0 ? 0 : liters / km * 100);
		// The guard keeps Float.MAX_VALUE from being sent when nothing was counted; max already
		// starts at 0.
		o.addProperty("min", entries == 0 ? 0 : min);
		o.addProperty("max", max);
		o.addProperty("entries", entries);
		o.addProperty("vehicles", vehicles);
		return result(o);
	}
}
