package pridaza.petrol.api.petrol;

import pridaza.petrol.api.Response;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The request of /poraba/dump-user, everything the server holds for one user. It is parsed like
 * any other call of the app's API: the dump models name their JSON keys under the same underscore
 * policy.
 */
public class PetrolRequestUserDump<T extends Response> extends PetrolRequest<T> {

	public PetrolRequestUserDump(String tag, Method method, String path, List<NameValuePair> params,
								 Type typeOfT, long maxCacheDuration, OnApiResult<T> listener, OnApiError errorListener) {
		super(tag, method, path, params, typeOfT, maxCacheDuration, listener, errorListener);
	}
}
