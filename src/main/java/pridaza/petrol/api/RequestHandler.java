/*
 * Performs a Request synchronously and returns its parsed result. It tries three sources in order:
 * a cache entry younger than the request's maxCacheDuration, then a live HTTP call, then any
 * cached entry regardless of age. A network body is written to the cache only after it parses
 * without error. Errors are posted to the main thread rather than thrown, so getResult returns
 * null and the caller sees only a missing result. The HTTP and cache work blocks, so RequestTask
 * calls it from a background thread.
 */
package pridaza.petrol.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Utils;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RequestHandler {
	/**
	 * Both limits are 30000 ms, thirty seconds: one for connecting and one for waiting on socket
	 * data.
	 */
	private final static int TIMEOUT_CONNECTION = 30000;
	private final static int TIMEOUT_SOCKET = 30000;
	private HttpsClient httpClient;
	private Cache mCache;
	private Context mContext;

	public RequestHandler(Context context) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
		mContext = context;
		// Each handler builds its own client and cache, so each RequestTask gets new ones.
		httpClient = new HttpsClient(httpParams);
		mCache = new Cache(context);
	}

	public String getCache(Request request) {
		String cacheName = request.getCacheName();
		String response = null;
		try {
			// A read failure counts as a miss and returns null, which sends getResult to the
			// network.
			response = mCache.readCache(cacheName, request.getMaxCacheDuration());
		} catch (IOException e) {
		}
		return response;
	}

	public String getNetworkResponse(Request request) throws IOException {
		HttpUriRequest httpRequest;
		// BasicResponseHandler returns the body as a string and throws HttpResponseException for
		// status 300 or above; getResult catches that and falls back to the old cache.
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		switch (request.getMethod()) {
			case POST:
				HttpPost postRequest = new HttpPost(request.getUrl());
				List<NameValuePair> params = request.getParams();
				if (params != null) {
					// POST parameters travel as a UTF-8 form body; for GET, getUrl has already put
					// them in the query string.
					postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				}
				httpRequest = postRequest;
				break;
			default:
				httpRequest = new HttpGet(request.getUrl());
		}
		httpRequest.setHeaders(request.getHeader());
		String response = httpClient.execute(httpRequest, responseHandler);
		return response;

	}

	public <T extends Response> T getResult(Request<T> request) {
		try {
			// Records whether the body came from the fresh cache, so the result is tagged CACHE or
			// NETWORK.
			boolean isCached = true;
			String response = getCache(request);
			if (response == null) {
				isCached = false;
				response = getNetworkResponse(request);
			}
			if (response != null) {
				Response.Source status = isCached ? Response.Source.CACHE : Response.Source.NETWORK;
				T toReturn = getParsedData(request, response, status);
				if (toReturn != null) {
					// Only fresh network data without an error is written, so a body that parses
					// into an error response never replaces a stored entry.
					if (toReturn.getResponseStatus() == Response.Source.NETWORK && !toReturn.hasError()) {
						mCache.writeCache(request.getCacheName(), response);
					}
					// An error response, whether from cache or network, ends here: the error
					// listener is posted and null is returned, with no fallback to the old cache.
					if (toReturn.hasError()) {
						Request.OnApiError errorListener = request.getErrorListener();
						if (errorListener != null) {
							postError(errorListener);
						}
						return null;
					}
					return toReturn;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on any exception, a null body or a null parse. It then tries the cache at any
		// age.
		return getOldCache(request);
	}

	/**
	 * Last resort: reads the entry regardless of age and tags it OLD_CACHE. hasError is not
	 * checked here, so the stored body is returned as is.
	 */
	private <T extends Response> T getOldCache(Request<T> request) {
		try {
			String cache = mCache.readCache(request.getCacheName(), Cache.ANY_AGE);
			if (cache != null) {
				T toReturn = getParsedData(request, cache, Response.Source.OLD_CACHE);
				if (toReturn != null) {
					return toReturn;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// No usable data from any source, so the error is reported and null is returned.
		Request.OnApiError errorListener = request.getErrorListener();
		if (errorListener != null) {
			postError(errorListener);
		}
		return null;
	}

	private <T extends Response> T getParsedData(Request<T> request, String response, Response.Source status) {
		Gson gson = request.getGson();
		T parsed;
		// classOfT is used when set; otherwise the generic typeOfT is used.
		if(request.getClassOfT() != null)
			parsed = gson.fromJson(response, request.getClassOfT());
		else
			parsed = gson.fromJson(response, request.getTypeOfT());

		// Stamps the source on the object so callers can tell fresh data from stale data.
		parsed.setResponseStatus(status);
		return parsed;
	}

	private void postError(final Request.OnApiError errorListener) {
		final Error postError;
		// The message depends on connectivity when the failure is reported: with no network it is
		// api_error_no_network, otherwise api_error_general.
		if (Utils.isNetworkAvailable(mContext)) {
			postError = new Error(R.string.api_error_general, mContext.getString(R.string.api_error_general));
		} else {
			postError = new Error(R.string.api_error_no_network, mContext.getString(R.string.api_error_no_network));
		}

		// getResult runs on a worker thread, so the callback is posted to the main looper, which
		// lets the listener touch UI code.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				errorListener.onApiError(postError);
			}
		});
	}
}
