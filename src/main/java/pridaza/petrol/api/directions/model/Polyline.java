/*
 * A path of points, either decoded from an encoded polyline string or given as a list. The encoded
 * string is kept only when the polyline is built from it, so getData is null for a list-built
 * polyline.
 */
package pridaza.petrol.api.directions.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

	private List<LatLng> path;
	private String data;
	
	public Polyline() {
	}
	
	public Polyline(String polyline) {
		this();
		
		data = polyline;
		path = decodePoly(polyline);
	}
	
	public Polyline(List<LatLng> path) {
		this.path = path;
	}

	public List<LatLng> getPath() {
		return path;
	}
	
	public String getData() {
		return data;
	}
	
	/**
	 * Each point is a latitude delta and then a longitude delta from the previous point. Each
	 * delta is stored in 5-bit chunks, offset by 63 and lowest chunk first, with 0x20 marking that
	 * more chunks follow. A set low bit means a negative value. For example, 'A' (65) gives 2, so
	 * +1, and '@' (64) gives 1, so ~0 = -1. The running sums are divided by 1e5 to give degrees.
	 * An empty string gives an empty list, and a truncated string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static List<LatLng> decodePoly(String encoded) {

        List<LatLng> path = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            LatLng p = new LatLng((lat / 1E5), (lng / 1E5));
            path.add(p);
        }

        return path;
    }
	
}
