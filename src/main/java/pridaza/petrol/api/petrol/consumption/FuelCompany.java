package pridaza.petrol.api.petrol.consumption;

/**
 * A fuel company of /poraba/gas-stations with its stations:
 * {"id":1,"company":"Petrol","locations":[{"id":12,"title":"Ljubljana - Celovska"}]}.
 */
public class FuelCompany {

	private long id;
	private String company;
	private FuelCompanyLocation[] locations;

	public long getId() {
		return id;
	}

	public String getCompany() {
		return company;
	}

	public FuelCompanyLocation[] getLocations() {
		return locations;
	}

	/**
	 * Returns the id of this company's location with the given title, or -1 when it has none.
	 */
	public long getLocationByName(String title) {
		for (FuelCompanyLocation location : locations) {
			if (location.getTitle().equals(title)) {
				return location.getId();
			}
		}
		return -1;
	}
}
