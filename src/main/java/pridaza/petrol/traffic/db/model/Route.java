/*
 * Maps one row of the ORMLite "route" table: an id, four bound values, a points string, a time and
 * a distance, plus Location rows linked through a foreign collection. Two static helpers do not
 * use those fields. Instead they filter event lists against the "notification_list" preference
 * set, which falls back to a resource default. One filters by cause and the other by three fixed
 * weather messages.
 */
package pridaza.petrol.traffic.db.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pridaza.petrol.R;
import pridaza.petrol.traffic.event.EventsAdapter.ListEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ORMLite reads table and column names from the constants in Helper, so changing one changes which
 * column is read and written.
 */
@DatabaseTable(tableName = Route.Helper.TABLE_NAME)
public class Route {

	public final static long TIME_DISABLED = -1L;

	// Columns
	@DatabaseField(columnName = Route.Helper.KEY_ID, generatedId = true)
	private long id;
	/**
	 * ORMLite fills this from Location rows whose foreign field points to this route. It has no
	 * column in the route table, and the constructor leaves it null.
	 */
	@ForeignCollectionField
	private ForeignCollection<Location> locations;
	@DatabaseField(columnName = Route.Helper.KEY_BOUNDS_NORTH)
	private double boundsNorth;
	@DatabaseField(columnName = Route.Helper.KEY_BOUNDS_EAST)
	private double boundsEast;
	@DatabaseField(columnName = Route.Helper.KEY_BOUNDS_SOUTH)
	private double boundsSouth;
	@DatabaseField(columnName = Route.Helper.KEY_BOUNDS_WEST)
	private double boundsWest;
	@DatabaseField(columnName = Route.Helper.KEY_POINTS)
	private String points;
	@DatabaseField(columnName = Route.Helper.KEY_TIME)
	private long time;
	@DatabaseField(columnName = Route.Helper.KEY_DISTANCE)
	private long distance;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public ForeignCollection<Location> getLocations() {
		return locations;
	}

	public void setLocations(ForeignCollection<Location> locations) {
		this.locations = locations;
	}

	public double getBoundsNorth() {
		return boundsNorth;
	}

	public void setBoundsNorth(double boundsNorth) {
		this.boundsNorth = boundsNorth;
	}

	public double getBoundsEast() {
		return boundsEast;
	}

	public void setBoundsEast(double boundsEast) {
		this.boundsEast = boundsEast;
	}

	public double getBoundsSouth() {
		return boundsSouth;
	}

	public void setBoundsSouth(double boundsSouth) {
		this.boundsSouth = boundsSouth;
	}

	public double getBoundsWest() {
		return boundsWest;
	}

	public void setBoundsWest(double boundsWest) {
		this.boundsWest = boundsWest;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	/**
	 * Keeps, in input order, each event whose cause (getVzrok) is in the enabled set. An empty
	 * input gives an empty list.
	 */
	public static List<ListEvent> getEnabledEvents(Context context,
			List<pridaza.petrol.api.traffic.model.Event> events) {

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Default settings
		Set<String> defaultSet = new HashSet<String>(Arrays.asList(context
				.getResources().getStringArray(
						R.array.notification_list_values)));

		// With no saved "notification_list" key, every value of R.array.notification_list_values
		// counts as enabled. Once a set is saved, only that set applies, even if it is empty.
		Set<String> notificationList = sharedPreferences.getStringSet(
				"notification_list", defaultSet);
		List<ListEvent> evn = new ArrayList<ListEvent>();

		for (String s : notificationList) {
			Log.d("lalalalalala", s);
		}

		for (pridaza.petrol.api.traffic.model.Event e : events) {

			if (notificationList.contains(e.getVzrok())) {
				// The API Event is added as it is, so it must itself be a ListEvent.
				evn.add(e);
			}
		}

		return evn;
	}

	/**
	 * Keeps events by exact message text, where each of three fixed messages passes only while its
	 * value (below_0, below_10 or below_20) is enabled. The texts differ, so an event is added at
	 * most once. Any other message is dropped, and getMessage must not return null.
	 */
	public static List<ListEvent> getEnabledWeatherEvents(Context context,
			List<ListEvent> events) {

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Default settings
		Set<String> defaultSet = new HashSet<String>(Arrays.asList(context
				.getResources().getStringArray(
						R.array.notification_list_values)));

		Set<String> notificationList = sharedPreferences.getStringSet(
				"notification_list", defaultSet);

		List<ListEvent> enabledEvents = new ArrayList<ListEvent>();

		boolean below_0 = false;
		boolean below_10 = false;
		boolean below_20 = false;

		if (notificationList.contains("below_0"))
			below_0 = true;
		if (notificationList.contains("below_10"))
			below_10 = true;
		if (notificationList.contains("below_20"))
			below_20 = true;

		for (ListEvent e : events) {

			// For example, with only below_10 in the set, only events carrying the second message
			// below are returned.
			if (e.getMessage().equals("Nevarnost poledice") && below_0) {
				enabledEvents.add(e);
			}
			if (e.getMessage().equals("Vlijte tekočino proti zmrzovanju stekla")
					&& below_10) {
				enabledEvents.add(e);
			}
			if (e.getMessage().equals(
					"Vlijte tekočino proti zmrzovanju goriva")
					&& below_20) {
				enabledEvents.add(e);
			}

		}

		return enabledEvents;
	}

	// Columns names
	public class Helper {

		/**
		 * These must stay static final strings, because the annotations on Route's fields need
		 * compile-time constants.
		 */
		public static final String TABLE_NAME = "route";
		public static final String KEY_ID = "_id";
		public static final String KEY_BOUNDS_NORTH = "bounds_north";
		public static final String KEY_BOUNDS_EAST = "bounds_east";
		public static final String KEY_BOUNDS_SOUTH = "bounds_south";
		public static final String KEY_BOUNDS_WEST = "bounds_west";
		public static final String KEY_POINTS = "points";
		public static final String KEY_TIME = "time";
		public static final String KEY_DISTANCE = "distance";

	}
}
