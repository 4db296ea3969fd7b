package pridaza.petrol.api.petrol.consumption;

import java.util.Map;

/**
 * One brand of the /poraba/cars list: {"id":5,"brand":"Audi","types":{"101":"A3","102":"A4"}}.
 * The keys of types are model ids, the values model titles.
 */
public class CarbrandWithModels {

	private long id;
	private String brand;
	private Map<String, String> types;

	public long getId() {
		return id;
	}

	public String getBrand() {
		return brand;
	}

	public Map<String, String> getTypes() {
		return types;
	}
}
