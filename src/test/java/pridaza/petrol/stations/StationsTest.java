package pridaza.petrol.stations;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pridaza.petrol.AppTest;
import pridaza.petrol.R;
import pridaza.petrol.dashboard.DashActivity;
import pridaza.petrol.essentials.modules.Module;

import static org.robolectric.Shadows.shadowOf;

/** Base of the station and fuel-price tests: three stations near Ljubljana and the device location. */
public abstract class StationsTest extends AppTest {

	/** Celovska (open, car wash and shop), Dunajska (closed, shop) and Kranj (open, restaurant). */
	protected void putStations() {
		server.put("stations.json", "["
				+ station(1, "Celovska", 46.079, 14.487, "Celovska cesta 228", "[\"1\",\"2\"]")
				+ "," + station(2, "Dunajska", 46.085, 14.516, "Dunajska cesta 150", "[\"2\"]")
				+ "," + station(3, "Kranj", 46.245, 14.364, "Jezerska cesta 41", "[\"3\"]") + "]");
		server.put("timetables.json", "{\"1\": [{\"date\": \"OPENED\"}],"
				+ " \"2\": [{\"date\": \"HOLIDAYS\", \"time\": \"08:00-12:00\"}],"
				+ " \"3\": [{\"date\": \"EVERY_DAY\", \"time\": \"00:00-24:00\"}]}");
		server.put("properties.json", "{\"en\": [{\"id\": \"2\", \"val\": \"Shop\"}, {\"id\": \"3\", \"val\": \"Restaurant\"},"
				+ " {\"id\": \"1\", \"val\": \"Car wash\"}]}");
	}

	private static String station(long id, String title, double lat, double lon, String address, String properties) {
		return "{\"id\": " + id + ", \"title\": \"" + title + "\", \"location\": {\"lat\": " + lat + ", \"lon\": " + lon
				+ ", \"address\": \"" + address + "\"}, \"phone\": \"01 500 " + id + "000\", \"fax\": \"01 500 " + id + "001\","
				+ " \"properties_ids\": " + properties + ", \"image_uri\": \"images/station.png\"}";
	}

	/** A fresh fix of the device, as GPS and network report it. */
	protected static Location locate(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		return location;
	}

	/** The dashboard with the given modules (by their activities) in its slots; a null slot gets the add tile. */
	protected static DashActivity dash(Class<?>... modules) {
		StringBuilder layout = new StringBuilder();
		for (Class<?> module : modules) {
			layout.append(layout.length() == 0 ? "[" : ",");
			layout.append(module == null ? "null" : "{\"class_name\":\"" + module.getName() + "\"}");
		}
		prefs().edit().putString("dash", layout + "]").commit();
		return launch(DashActivity.class);
	}

	protected static View tile(DashActivity dash, int slot) {
		return dash.getSupportFragmentManager().findFragmentByTag("dash" + slot).getView();
	}

	/** Opens a module as a user does: the default dashboard's side menu, then the module's item. */
	protected static <T extends Activity> T fromMenu(int module, Class<T> type) {
		DashActivity dash = launch(DashActivity.class);
		dash.findViewById(R.id.toggler).performClick();
		ListView menu = (ListView) dash.findViewById(R.id.list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((Module) menu.getAdapter().getItem(i)).getTitle() == module) {
				shadowOf(menu).performItemClick(i);
			}
		}
		return follow(dash, type);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The rows of a list as the user reads them: the text of the given view of each row. */
	protected static List<String> rows(ListView list, int id) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(text(list.getAdapter().getView(i, null, list), id));
		}
		return rows;
	}
}
