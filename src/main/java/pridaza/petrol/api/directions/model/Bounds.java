/*
 * A latitude/longitude rectangle given by its southwest and northeast corners. It can report its
 * center, grow to include a point, be pushed outward by a distance in km, and convert to the Maps
 * LatLngBounds. extend changes the corner objects in place and offset replaces them, so callers
 * that must keep the original first take a deep copy with the copy constructor.
 */
package pridaza.petrol.api.directions.model;

import com.google.android.gms.maps.model.LatLngBounds;

public class Bounds {
	
	private LatLng northeast;
	private LatLng southwest;
	
	public Bounds() {
	}
	
	/**
	 * The corners are passed southwest first, then northeast.
	 */
	public Bounds(LatLng southwest, LatLng northeast) {
		this();
		
		this.northeast = northeast;
		this.southwest = southwest;
	}
	
	/**
	 * Copies each corner so that extend on the copy cannot change the source's LatLng objects.
	 */
	public Bounds(Bounds b) {
		this(new LatLng(b.southwest), new LatLng(b.northeast));
	}

	public LatLng getNortheast() {
		return northeast;
	}

	public void setNorthEast(LatLng northeast) {
		this.northeast = northeast;
	}

	public LatLng getSouthwest() {
		return southwest;
	}

	public void setSouthwest(LatLng southwest) {
		this.southwest = southwest;
	}
	
	/**
	 * A plain average of each coordinate; for example, corners (40,10) and (42,14) give (41,12).
	 */
	public LatLng getCenter() {
		
		return new LatLng(
				(northeast.getLat() + southwest.getLat()) / 2.0, 
				(northeast.getLng() + southwest.getLng()) / 2.0);
		
	}
	
	/**
	 * Both corners must be set. Per axis only one side can move, because a valid box cannot have a
	 * point below its south edge and above its north edge at once.
	 */
	public void extend(LatLng latlng) {
		if (latlng.getLat() < southwest.getLat())
			southwest.setLat(latlng.getLat());
		else if (latlng.getLat() > northeast.getLat())
			northeast.setLat(latlng.getLat());
		if (latlng.getLng() < southwest.getLng())
			southwest.setLng(latlng.getLng());
		else if (latlng.getLng() > northeast.getLng())
			northeast.setLng(latlng.getLng());
	}
	
	/**
	 * Distance is in km, as rhumbDestinationPoint expects. Northeast moves north then east, and
	 * southwest moves south then west, so every side grows outward.
	 */
	public void offset(double distance) {
		// move the corners outwards; a corner stays where no point can be computed
		LatLng moved;
		
		moved = northeast.rhumbDestinationPoint(0, distance);
		if (moved != null) northeast = moved;
		moved = southwest.rhumbDestinationPoint(180, distance);
		if (moved != null) southwest = moved;
		
		moved = northeast.rhumbDestinationPoint(90, distance);
		if (moved != null) northeast = moved;
		moved = southwest.rhumbDestinationPoint(270, distance);
		if (moved != null) southwest = moved;
		
	}
	
	/**
	 * Both corners must be non-null.
	 */
	public LatLngBounds toMapsBounds() {
		
		return new LatLngBounds(
				southwest.toMapsLatLng(),
				northeast.toMapsLatLng());
		
		
		
	}

}
