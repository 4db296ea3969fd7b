/*
 * A route, parsed from directions JSON or rebuilt from a stored traffic database route, that can
 * draw itself on a map and pick out the traffic events that lie near it. getEventsOnRoad narrows
 * the events in three passes of rising cost. It first keeps events inside the route bounds grown
 * by the range, then those inside the RouteBoxer boxes, and finally those whose distance to the
 * overview polyline is within the range. Events treat getY_wgs as latitude and getX_wgs as
 * longitude.
 */
package pridaza.petrol.api.directions.model;

import com.google.android.gms.maps.model.PolylineOptions;

import pridaza.petrol.api.traffic.model.Event;
import pridaza.petrol.map.BdccGeo;
import pridaza.petrol.map.route.RouteBoxer;

import java.util.ArrayList;
import java.util.List;

public class Route {

	private Bounds bounds;
	private String copyrights;
	private Leg[] legs;
	private Polyline overviewPolyline;
	private String summary;
	private String[] warnings;
	private int[] waypointOrder;
	
	public Route() {
	}
	
	/**
	 * Only the bounds and the overview polyline are set, with the polyline decoded from the stored
	 * points string; legs, summary, warnings and the other fields stay null.
	 */
	public Route(pridaza.petrol.traffic.db.model.Route route) {
		
		setBounds(new Bounds(
				new LatLng(
						route.getBoundsWest(), 
						route.getBoundsSouth()),
				new LatLng(
                        route.getBoundsEast(), 
                        route.getBoundsNorth())));
		
		setOverviewPolyline(new Polyline(
				route.getPoints()));
				
		
	}
	
	public Bounds getBounds() {
		return bounds;
	}

	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	public String getCopyrights() {
		return copyrights;
	}

	public void setCopyrights(String copyrights) {
		this.copyrights = copyrights;
	}

	public Leg[] getLegs() {
		return legs;
	}

	public void setLegs(Leg[] legs) {
		this.legs = legs;
	}

	public Polyline getOverviewPolyline() {
		return overviewPolyline;
	}

	public void setOverviewPolyline(Polyline overviewPolyline) {
		this.overviewPolyline = overviewPolyline;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String[] getWarnings() {
		return warnings;
	}

	public void setWarnings(String[] warnings) {
		this.warnings = warnings;
	}

	public int[] getWaypointOrder() {
		return waypointOrder;
	}

	public void setWaypointOrder(int[] waypointOrder) {
		this.waypointOrder = waypointOrder;
	}
	
	/**
	 * Range is in km. The input list is copied, so the caller's list is never changed, and the
	 * result keeps the input order.
	 */
	public ArrayList<Event> getEventsOnRoad(List<Event> events, float range) {
		/*
		 * @param range range in km 
		 */
		
		ArrayList<Event> e = new ArrayList<>(events);
		
		// The cheap rectangle test runs first, so the box and distance checks only see the events
		// that survive it.
		e = removeEventsOutsideRouteBounds(e, range); // remove events outside route bounds
		
		Bounds[] boxes = (new RouteBoxer(this, range)).getBoxes(); // get boxes
		
		e = removeEventsOutsideBounds(e, boxes, range); // remove events outside boxes
		
		return getEventsWithinDistance(e, range); // remove events with greater distance than range
		
	}
	
	/**
	 * Works on a copy because offset replaces the corners; offsetting getBounds() directly would
	 * permanently grow this route's bounds.
	 */
	private ArrayList<Event> removeEventsOutsideRouteBounds(List<Event> events, float range) {
		/*
		 * @param events List of target events
		 * @param range range in km 
		 */
		
		Bounds bounds = new Bounds(getBounds());
		bounds.offset(range);
		LatLng northEast = bounds.getNortheast();
		LatLng southWest = bounds.getSouthwest();
		
		ArrayList<Event> newEvents = new ArrayList<>();
		
		// The comparisons are strict, so an event lying exactly on an edge is dropped.
		for(Event e : events)
			if(    e.getY_wgs() < northEast.getLat() && e.getY_wgs() > southWest.getLat()
				&& e.getX_wgs() < northEast.getLng() && e.getX_wgs() > southWest.getLng()
				){
				newEvents.add(e);
			}
		
		return newEvents;			
	}
	
	private ArrayList<Event> removeEventsOutsideBounds(ArrayList<Event> events, Bounds[] bounds, float range) {
		/*
		 * @param range range in km 
		 */
		
		
		ArrayList<Event> newEvents = new ArrayList<>();
		
		// The break makes sure an event that falls inside several overlapping boxes is added only
		// once.
		for(Event e : events)
			for(Bounds b : bounds) {
				LatLng northEast = b.getNortheast();
				LatLng southWest = b.getSouthwest();
				if(   e.getY_wgs() < northEast.getLat() && e.getY_wgs() > southWest.getLat()
					&& e.getX_wgs() < northEast.getLng() && e.getX_wgs() > southWest.getLng() ) {
					newEvents.add(e);
					break;
				}
			}
		
		return newEvents;
	}
	
	private ArrayList<Event> getEventsWithinDistance(List<Event> events, float range) {
	/*
	 * @param range range in km 
	 */
		
		ArrayList<Event> newEvents = new ArrayList<>();
		
		// The distance comes in meters and is divided by 1000 to compare with the km range; for
		// example, 1500 m is 1.5 km, kept when the range is at least 1.5.
		for(Event e : events)
			if( BdccGeo.bdccGeoDistanceToPolyMtrs(getOverviewPolyline(), new LatLng(e.getY_wgs(), e.getX_wgs()))/1000.0 <= range )
				newEvents.add(e);
		
		return newEvents;
	}

	/**
	 * Needs overviewPolyline and its decoded path; each point is converted in path order.
	 */
	public PolylineOptions getMapsPolyline(){
		PolylineOptions options = new PolylineOptions();
		
		for(LatLng p : overviewPolyline.getPath())
			options.add(p.toMapsLatLng());
		
		return options;
	}
}
