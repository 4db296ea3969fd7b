/*
 * Holds one date as a raw string, with no parsing or checks.
 */
package pridaza.petrol.prevozi.model;

public class CustomDate {
	public String value;
}
