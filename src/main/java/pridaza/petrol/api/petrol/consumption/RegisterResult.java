package pridaza.petrol.api.petrol.consumption;

/**
 * Answer of /poraba/register: {"error":null} when the account was made, otherwise
 * {"error":{"message":"username already exists"}}. The message names the field at fault ("email"
 * or "username").
 */
public class RegisterResult {

	private RegisterError error;

	public RegisterError getError() {
		return error;
	}

	public static class RegisterError {
		public String message;
	}
}
