package pridaza.petrol.api;

/**
 * A failed API call as the screens see it. The code is a string resource id when RequestHandler
 * posts it, otherwise the status the response carried.
 */
public class Error extends Exception {

	private final int code;

	public Error(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
