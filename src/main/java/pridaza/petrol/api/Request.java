/*
 * Describes one API call without performing it: its method, base URL and parameters, the class or
 * generic type Gson should parse into, how long a cached copy counts as fresh, and the result and
 * error callbacks. RequestHandler reads these getters to build the HTTP call, to derive the cache
 * key from getCacheName and to parse with getGson. RequestTask later hands the parsed object to
 * the result listener. Each constructor sets exactly one of classOfT or typeOfT. The parser uses
 * classOfT whenever it is non-null.
 */
package pridaza.petrol.api;

import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import pridaza.petrol.essentials.Utils;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class Request<T extends pridaza.petrol.api.Response> {
	public enum Method {
		GET, POST
	}

	private String url;
	private List<NameValuePair> params;
	/**
	 * Parse target when the reply maps to a plain class; it stays null when the request is built
	 * with a Type.
	 */
	private Class<T> classOfT;
	/**
	 * Generic parse target, used only when classOfT is null.
	 */
	private Type typeOfT;
	/**
	 * Milliseconds a cached body counts as fresh; RequestHandler passes this to the cache read.
	 */
	private long maxCacheDuration;
	private final OnApiResult mListener;
	private final OnApiError mErrorListener;
	private String mTag;
	private Method mMethod;

	public Request(String mTag, Method mMethod, String url,
				   List<NameValuePair> params, Class<T> classOfT, OnApiResult<T> listener, OnApiError errorListener) {
		super();
		this.mTag = mTag;
		this.mMethod = mMethod;
		this.url = url;
		this.params = params;
		this.classOfT = classOfT;
		// The default is 10 × 60 × 1000 = 600000 ms, ten minutes. Unlike the other constructors,
		// this one logs nothing.
		this.maxCacheDuration = 10 * 60 * 1000;
		this.mListener = listener;
		this.mErrorListener = errorListener;
	}

	public Request(String mTag, Method mMethod, String url, List<NameValuePair> params,
				   Class<T> classOfT, long maxCacheDuration, OnApiResult<T> listener, OnApiError errorListener) {
		super();
		// Builds a debug string of name:value pairs, each followed by a comma, e.g. "q:1, r:2, ".
		String p = "";
		if (params != null) {
			for (NameValuePair valPair : params) {
				p += valPair.getName() + ":" + valPair.getValue() + ", ";
			}
		}
		Log.d("petrol", "Url:" + url + " Cache: " + maxCacheDuration + " Params:" + p);
		this.mMethod = mMethod;
		this.mTag = mTag;
		this.url = url;
		this.params = params;
		this.classOfT = classOfT;
		this.maxCacheDuration = maxCacheDuration;
		this.mListener = listener;
		this.mErrorListener = errorListener;
	}

	public Request(String mTag, Method mMethod, String url, List<NameValuePair> params, Type typeOfT, OnApiResult<T> listener, OnApiError errorListener) {
		// Uses the same ten-minute default as the class-based constructor.
		this(mTag, mMethod, url, params, typeOfT, 10 * 60 * 1000, listener, errorListener);
	}

	public Request(String mTag, Method mMethod, String url, List<NameValuePair> params, Type typeOfT, long maxCacheDuration, OnApiResult<T> listener, OnApiError errorListener) {
		super();
		String p = "";
		if (params != null) {
			for (NameValuePair valPair : params) {
				p += valPair.getName() + ":" + valPair.getValue() + ", ";
			}
		}
		Log.d("petrol", "Url:" + url + " Cache: " + maxCacheDuration + " Params:" + p);
		this.mMethod = mMethod;
		this.mTag = mTag;
		this.url = url;
		this.params = params;
		this.typeOfT = typeOfT;
		this.maxCacheDuration = maxCacheDuration;
		this.mListener = listener;
		this.mErrorListener = errorListener;
	}

	public String getUrl() {
		String url = this.url;
		// Only GET folds the parameters into the query string. For POST the URL stays bare and
		// RequestHandler sends the parameters as a form body. Example: "/stations" with q=1 and
		// r=2 gives "/stations?q=1&r=2".
		if (mMethod == Method.GET && params != null && params.size() > 0)
			url += String.format("?%s",
					URLEncodedUtils.format(params, "utf-8"));

		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<NameValuePair> getParams() {
		return params;
	}

	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}

	public Class<T> getClassOfT() {
		return classOfT;
	}

	public void setClassOfT(Class<T> classOfT) {
		this.classOfT = classOfT;
	}

	public Type getTypeOfT() {
		return typeOfT;
	}

	public void setTypeOfT(Type typeOfT) {
		this.typeOfT = typeOfT;
	}

	public long getMaxCacheDuration() {
		return maxCacheDuration;
	}

	public void setMaxCacheDuration(long maxCacheDuration) {
		this.maxCacheDuration = maxCacheDuration;
	}

	public OnApiResult getListener() {
		return mListener;
	}

	public OnApiError getErrorListener() {
		return mErrorListener;
	}

	public String getTag() {
		return mTag;
	}

	/**
	 * Builds a new Gson on each call. Dates parse as yyyy-MM-dd, and a field named fuelPrice maps
	 * to the JSON key fuel_price.
	 */
	public Gson getGson() {
		return new GsonBuilder().setDateFormat("yyyy-MM-dd")
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.create();
	}

	public Method getMethod() {
		return mMethod;
	}

	/**
	 * RequestHandler passes this value to setHeaders on every HTTP call; here it supplies no
	 * headers.
	 */
	public Header[] getHeader() {
		return null;
	}

	public String getCacheName() {
		// The cache key covers the method, the URL and the parameters, so one URL fetched by GET
		// and by POST, or with different parameters, gets separate entries. Example: GET,
		// "/stations" and q=1 give "GET/stations?q=1", which is then passed to Utils.md5. A
		// non-null empty list still appends a bare "?".
		String paramsString = "";
		if (params != null) {
			paramsString = "?"
					+ URLEncodedUtils.format(params, "utf-8");
		}

		String cacheUrl = mMethod + url + paramsString;
		return Utils.md5(cacheUrl);
	}

	/**
	 * RequestHandler.postError calls this on the main thread, with a message chosen by network
	 * state.
	 */
	public interface OnApiError {
		public void onApiError(Error error);
	}

	/**
	 * RequestTask.onPostExecute calls this only with a non-null result.
	 */
	public interface OnApiResult<T> {
		public void onApiResult(T result);
	}
}
