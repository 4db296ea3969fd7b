package pridaza.petrol.api.directions.model;

/**
 * One leg of a route, between two consecutive stops: {"distance":{"value":1234},
 * "duration":{"value":300}}, distance in metres and duration in seconds.
 */
public class Leg {

	private Measure distance;
	private Measure duration;

	public Measure getDistance() {
		return distance;
	}

	public Measure getDuration() {
		return duration;
	}

	public static class Measure {

		private int value;

		public int getValue() {
			return value;
		}
	}
}
