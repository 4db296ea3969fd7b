package pridaza.petrol.api.petrol.consumption;

/**
 * Server id of a car, category or entry that was just stored: {"id":42}.
 */
public class PorabaResultWithId {

	private long id;

	public long getId() {
		return id;
	}
}
