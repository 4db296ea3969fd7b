package pridaza.petrol.api.petrol;

import pridaza.petrol.api.Request;
import pridaza.petrol.api.Response;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A call to the app's own API. Paths are relative ("/poraba/cars") and go to the server named by
 * the system property petrol.api.url, read for each request.
 */
public class PetrolRequest<T extends Response> extends Request<T> {

	private static final String API_SERVER = "http://YOUR_PETROL_API_HOST";

	public PetrolRequest(String tag, Method method, String path, List<NameValuePair> params,
						 Type typeOfT, OnApiResult<T> listener, OnApiError errorListener) {
		super(tag, method, getApiServer() + path, params, typeOfT, listener, errorListener);
	}

	public PetrolRequest(String tag, Method method, String path, List<NameValuePair> params,
						 Type typeOfT, long maxCacheDuration, OnApiResult<T> listener, OnApiError errorListener) {
		super(tag, method, getApiServer() + path, params, typeOfT, maxCacheDuration, listener, errorListener);
	}

	public PetrolRequest(String tag, Method method, String path, List<NameValuePair> params,
						 Class<T> classOfT, long maxCacheDuration, OnApiResult<T> listener, OnApiError errorListener) {
		super(tag, method, getApiServer() + path, params, classOfT, maxCacheDuration, listener, errorListener);
	}

	private static String getApiServer() {
		return System.getProperty("petrol.api.url", API_SERVER);
	}
}
