/*
 * A mutable latitude/longitude pair in degrees, with constant-bearing (rhumb line) navigation on a
 * sphere of mean earth radius: the point reached from here for a given bearing and distance, and
 * the bearing toward another point. Angles pass through Util for the radian, degree and bearing
 * conversions.
 */
package pridaza.petrol.api.directions.model;

import pridaza.petrol.map.Util;

public class LatLng {

	private double lat;
	private double lng;
	
	public LatLng() {
	}
	
	public LatLng(double lat, double lng) {
		this();
		
		this.lat = lat;
		this.lng = lng;
	}
	
	public LatLng(LatLng latLng) {
		
		this(latLng.lat, latLng.lng);
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
	
	/**
	 * Bearing is in degrees from north (0 is north, 90 is east) and distance is in km. The result
	 * is null when the math yields NaN. For example, bearing 0 and 111.19 km from (0,0) give d of
	 * about 0.01745 rad, which is about (1,0).
	 */
	public LatLng rhumbDestinationPoint(double brng, double dist) {
		  double R = 6371.0;  // earth's mean radius in km
		  
		  double d = dist/R;
		  double lat1 = Util.toRad(this.lat), lon1 = Util.toRad(this.lng);
		  double brngRad = Util.toRad(brng);
		  
		  double lat2 = lat1 + d*Math.cos(brngRad);
		  double dLat = lat2-lat1;
		  double dPhi = Math.log(Math.tan(lat2/2+Math.PI/4)/Math.tan(lat1/2+Math.PI/4));
		  // q relates the change in latitude to the stretched Mercator change; on a pure east-west
		  // course both are zero, so the cosine of the latitude is used instead.
		  double q = (Math.abs(dLat) > 1e-10) ? dLat/dPhi : Math.cos(lat1);  // E-W course becomes ill-conditioned with 0/0
		  double dLon = d*Math.sin(brngRad)/q;
		  
		  // check for some daft bugger going past the pole, normalise latitude if so
		  if (Math.abs(lat2) > Math.PI/2) lat2 = lat2>0 ? Math.PI-lat2 : -(Math.PI-lat2);
		  
		  // Shifting by π before the modulo wraps an eastward overrun: 190° becomes
		  // (190+180)%360-180 = -170°.
		  double lon2 = (lon1+dLon+Math.PI)%(2*Math.PI) - Math.PI;

		  return (Double.isNaN(lat2) || Double.isNaN(lon2)) ? null : new LatLng (Util.toDeg(lat2), Util.toDeg(lon2));
		}
	
	/**
	 * If the longitude gap exceeds 180°, it is folded to go the shorter way around before the
	 * bearing is taken.
	 */
	public double rhumbBearingTo(LatLng dest) {
		
		double dLon = Util.toRad(dest.getLng()-getLng());
		double dPhi = Math.log(Math.tan(Util.toRad(dest.getLat())/2+Math.PI/4)/Math.tan(Util.toRad(getLat())/2+Math.PI/4));
		if (Math.abs(dLon) > Math.PI) dLon = dLon>0 ? -(2*Math.PI-dLon) : (2*Math.PI+dLon);
		double brng = Math.atan2(dLon, dPhi);
		
		return Util.toBrng(brng);
	}
	
	public com.google.android.gms.maps.model.LatLng toMapsLatLng() {
		
		return new com.google.android.gms.maps.model.LatLng(lat, lng);
	}
	
}
