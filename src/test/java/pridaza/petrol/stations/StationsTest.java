/*
 * Supplies the data shared by the station tests: the server's station, timetable and property
 * files, and a device fix placed in the location manager for both providers.
 */
package pridaza.petrol.stations;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pridaza.petrol.AppTest;

import static org.robolectric.Shadows.shadowOf;

/** Base of the station and fuel-price tests: three stations near Ljubljana and the device location. */
public abstract class StationsTest extends AppTest {

	/** Celovska (open, car wash and shop), Dunajska (closed, shop) and Kranj (open, restaurant). */
	protected void putStations() {
		server.put("stations.json", "["
				+ station(1, "Celovska", 46.079, 14.487, "Celovska cesta 228", "[\"1\",\"2\"]")
				+ "," + station(2, "Dunajska", 46.085, 14.516, "Dunajska cesta 150", "[\"2\"]")
				+ "," + station(3, "Kranj", 46.245, 14.364, "Jezerska cesta 41", "[\"3\"]") + "]");
		// Timetables are keyed by station id as a string: 1 is always open, 2 only on holidays
		// 08:00-12:00, and 3 every day around the clock.
		server.put("timetables.json", "{\"1\": [{\"date\": \"OPENED\"}],"
				+ " \"2\": [{\"date\": \"HOLIDAYS\", \"time\": \"08:00-12:00\"}],"
				+ " \"3\": [{\"date\": \"EVERY_DAY\", \"time\": \"00:00-24:00\"}]}");
		// Properties are grouped by language, with string ids matching properties_ids, and are not
		// in id order.
		server.put("properties.json", "{\"en\": [{\"id\": \"2\", \"val\": \"Shop\"}, {\"id\": \"3\", \"val\": \"Restaurant\"},"
				+ " {\"id\": \"1\", \"val\": \"Car wash\"}]}");
	}

	/**
	 * Joins strings with no escaping, so titles and addresses must not contain quotes. properties
	 * must already be a JSON array, and phone and fax are derived from the id.
	 */
	private static String station(long id, String title, double lat, double lon, String address, String properties) {
		return "{\"id\": " + id + ", \"title\": \"" + title + "\", \"location\": {\"lat\": " + lat + ", \"lon\": " + lon
				+ ", \"address\": \"" + address + "\"}, \"phone\": \"01 500 " + id + "000\", \"fax\": \"01 500 " + id + "001\","
				+ " \"properties_ids\": " + properties + ", \"image_uri\": \"images/station.png\"}";
	}

	/** A fresh fix of the device, as GPS and network report it. */
	protected static Location locate(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix stamped with the current time, so either provider the
		// app reads gives this position.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		// Returned so a test can also pass it to simulateLocation or a map listener.
		return location;
	}

	/** The rows of a list as the user reads them: the text of the given view of each row. */
	protected static List<String> rows(ListView list, int id) {
		List<String> rows = new ArrayList<String>();
		// The adapter is checked on every pass, so a list without one yields an empty result; each
		// row is built anew with a null convert view.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(text(list.getAdapter().getView(i, null, list), id));
		}
		return rows;
	}
}
