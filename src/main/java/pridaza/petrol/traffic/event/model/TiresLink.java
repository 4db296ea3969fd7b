/*
 * Model of the tyres link answer, holding only the page URL.
 */
package pridaza.petrol.traffic.event.model;

/**
 * Answer of /petrol/get-tires-url: {"url":"http://..."}, the page about winter tyres.
 */
public class TiresLink {

	private String url;

	public String getUrl() {
		return url;
	}
}
