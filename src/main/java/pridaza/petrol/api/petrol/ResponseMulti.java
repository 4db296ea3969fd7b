package pridaza.petrol.api.petrol;

/**
 * Answer of the app's API holding a list: {"result": [value, ...]}. A failed call answers
 * {"error": "text"} instead.
 */
public class ResponseMulti<T> extends ResponseSingle<T[]> {
}
