package pridaza.petrol.api.petrol.consumption;

/**
 * An expense of the user dump: {"id":9,"time_inserted":1400000000,"date":"2014-05-13",
 * "price":35.0,"km":123000,"description":""}. time_inserted is in epoch seconds, price in euros.
 */
public class UserExpenseEntry {

	private long id;
	private long timeInserted;
	private String date;
	private float price;
	private long km;
	private String description;

	public long getId() {
		return id;
	}

	public long getTimeInserted() {
		return timeInserted;
	}

	public String getDate() {
		return date;
	}

	public float getPrice() {
		return price;
	}

	public long getKm() {
		return km;
	}

	public String getDescription() {
		return description;
	}
}
