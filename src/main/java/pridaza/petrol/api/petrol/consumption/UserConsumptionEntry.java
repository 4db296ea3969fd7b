package pridaza.petrol.api.petrol.consumption;

/**
 * A fuel entry of the user dump: {"usage_fuel_id":7,"time_inserted":1400000000,"fuel_type_id":1,
 * "date":"2014-05-13","liters":40.5,"kmdiff":610,"kmtotal":123456,"price":58.3,
 * "fuel_company_id":1,"fuel_company_location_id":12,"description":"","type":1}. time_inserted is
 * in epoch seconds, price is the total paid, type the tank state (0 new, 1 full, 2 partial).
 */
public class UserConsumptionEntry {

	private long usageFuelId;
	private long timeInserted;
	private long fuelTypeId;
	private String date;
	private float liters;
	private long kmdiff;
	private long kmtotal;
	private float price;
	private long fuel_company_id;
	private long fuelCompanyLocationId;
	private String description;
	private long type;

	public long getUsageFuelId() {
		return usageFuelId;
	}

	public long getTimeInserted() {
		return timeInserted;
	}

	public long getFuelTypeId() {
		return fuelTypeId;
	}

	public String getDate() {
		return date;
	}

	public float getLiters() {
		return liters;
	}

	public long getKmdiff() {
		return kmdiff;
	}

	public long getKmtotal() {
		return kmtotal;
	}

	public float getPrice() {
		return price;
	}

	public long getFuel_company_id() {
		return fuel_company_id;
	}

	public long getFuelCompanyLocationId() {
		return fuelCompanyLocationId;
	}

	public String getDescription() {
		return description;
	}

	public long getType() {
		return type;
	}
}
