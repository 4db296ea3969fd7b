package pridaza.petrol.api.petrol.consumption;

/**
 * A car of the user dump: {"id":3,"brand_id":5,"type_id":101,"model":"1.9 TDI","year":2004,
 * "power":77,"ccm":1896,"fuel_id":2,"gas_entries":[...],"other_categories":[...]}. type_id is the
 * model id, power is in kW; fuel_id is 1 petrol, 2 diesel, 3 LPG.
 */
public class UserCar {

	private long id;
	private long brand_id;
	private long type_id;
	private String model;
	private long year;
	private long power;
	private long ccm;
	private long fuelId;
	private UserConsumptionEntry[] gasEntries;
	private UserExpensesCategory[] otherCategories;

	public long getId() {
		return id;
	}

	public long getBrand_id() {
		return brand_id;
	}

	public long getType_id() {
		return type_id;
	}

	public String getModel() {
		return model;
	}

	public long getYear() {
		return year;
	}

	public long getPower() {
		return power;
	}

	public long getCcm() {
		return ccm;
	}

	public long getFuelId() {
		return fuelId;
	}

	public UserConsumptionEntry[] getGasEntries() {
		return gasEntries;
	}

	public UserExpensesCategory[] getOtherCategories() {
		return otherCategories;
	}
}
