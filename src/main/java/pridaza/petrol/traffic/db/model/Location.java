/*
 * ORMLite entity for the stops of a stored route: each row points to its Route and holds the typed
 * address with its position, and sorting puts the origin first and the destination last. The
 * column names live in Helper, so annotations and queries use the same strings.
 */
package pridaza.petrol.traffic.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One stop of a stored route: its address as typed and its place along the route (0 is the
 * origin, the highest the destination). Locations sort by that place.
 */
@DatabaseTable(tableName = Location.Helper.TABLE_NAME)
public class Location implements Comparable<Location> {

	@DatabaseField(columnName = Location.Helper.KEY_ID, generatedId = true)
	private long id;
	/**
	 * Foreign field, so the route column stores the Route's id rather than its contents.
	 */
	@DatabaseField(columnName = Location.Helper.KEY_ROUTE, foreign = true)
	private Route route;
	@DatabaseField(columnName = Location.Helper.KEY_LOCATION)
	private String location;
	@DatabaseField(columnName = Location.Helper.KEY_POSITION)
	private int position;

	public Location() {
	}

	public Location(Route route, String location, int position) {
		this.route = route;
		this.location = location;
		this.position = position;
	}

	public String getLocation() {
		return location;
	}

	@Override
	public int compareTo(Location another) {
		// Compares with less-than and equals, so positions 0 and 2 give -1, and equal positions
		// give 0.
		return position < another.position ? -1 : (position == another.position ? 0 : 1);
	}

	// Columns names
	public class Helper {

		public static final String TABLE_NAME = "location";
		public static final String KEY_ID = "_id";
		/**
		 * Queries look the stops of a route up by this name.
		 */
		public static final String KEY_ROUTE = "route";
		public static final String KEY_LOCATION = "location";
		public static final String KEY_POSITION = "position";
	}
}
