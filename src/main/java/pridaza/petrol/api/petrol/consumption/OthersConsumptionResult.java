package pridaza.petrol.api.petrol.consumption;

/**
 * Consumption of other users' cars of one brand, model and fuel (/poraba/consumption-calculated),
 * in litres per 100 km: {"average":6.4,"min":5.1,"max":8.2,"entries":120,"vehicles":9}. No
 * entries means nothing matched.
 */
public class OthersConsumptionResult {

	private float average;
	private float min;
	private float max;
	private long entries;
	private long vehicles;

	public float getAverage() {
		return average;
	}

	public float getMin() {
		return min;
	}

	public float getMax() {
		return max;
	}

	public long getEntries() {
		return entries;
	}

	public long getVehicles() {
		return vehicles;
	}
}
