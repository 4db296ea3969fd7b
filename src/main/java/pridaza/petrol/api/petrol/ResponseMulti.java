package pridaza.petrol.api.petrol;

import pridaza.petrol.api.Error;
import pridaza.petrol.api.Response;

/**
 * Answer of the app's API holding a list: {"result": [value, ...]}. A failed call answers
 * {"error": "text"} instead.
 */
public class ResponseMulti<T> extends Response {

	private T[] result;
	private String error;

	public T[] getResult() {
		return result;
	}

	@Override
	public boolean hasError() {
		return error != null;
	}

	@Override
	public Error getError() {
		return hasError() ? new Error(0, error) : null;
	}
}
