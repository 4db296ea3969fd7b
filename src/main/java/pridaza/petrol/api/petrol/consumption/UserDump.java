package pridaza.petrol.api.petrol.consumption;

/**
 * Everything the server keeps for one user (/poraba/dump-user): {"cars":[UserCar...]}.
 */
public class UserDump {

	private UserCar[] cars;

	public UserCar[] getCars() {
		return cars;
	}
}
