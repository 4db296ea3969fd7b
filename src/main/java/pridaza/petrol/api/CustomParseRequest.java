/*
 * Wraps a Volley request whose reply body is a JSON object. The caller supplies the URL, the form
 * parameters and two listeners. Volley reads the parameters through getParams when it builds the
 * body, then passes the raw reply bytes to parseNetworkResponse on a worker thread. A successful
 * parse goes through deliverResponse to the response listener. A bad charset or malformed JSON
 * becomes a ParseError, which Volley routes to the error listener instead.
 */
package pridaza.petrol.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomParseRequest extends com.android.volley.Request<JSONObject> {
	private com.android.volley.Response.Listener<JSONObject> listener;
	private Map<String, String> params;

	public CustomParseRequest(String url, Map<String, String> params,
			com.android.volley.Response.Listener<JSONObject> responseListener,
			com.android.volley.Response.ErrorListener errorListener) {
		// The shorter constructor always issues a POST.
		super(Method.POST, url, errorListener);
		this.listener = responseListener;
		this.params = params;
	}

	public CustomParseRequest(int method, String url, Map<String, String> params,
							  com.android.volley.Response.Listener<JSONObject> responseListener,
							  com.android.volley.Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = responseListener;
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley encodes this map as the form body for POST and PUT; a null or empty map sends no
		// body.
		return params;
	}

	@Override
	protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		com.android.volley.Response<JSONObject> result;
		try {
			// The charset named in the Content-Type header decides how the bytes become text.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// Volley caches this entry according to the reply's own cache headers.
			result = com.android.volley.Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = com.android.volley.Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = com.android.volley.Response.error(new ParseError(je));
		}

		return result;

	}

	@Override
	protected void deliverResponse(JSONObject response) {
		listener.onResponse(response);
	}
}
