package pridaza.petrol.api.petrol.consumption;

/**
 * A filling station of a fuel company: {"id":12,"title":"Ljubljana - Celovska"}.
 */
public class FuelCompanyLocation {

	private long id;
	private String title;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
