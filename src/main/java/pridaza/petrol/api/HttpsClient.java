package pridaza.petrol.api;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * The Apache client RequestHandler sends its calls with. Its default scheme registry serves both
 * http and https (the system's trusted certificates).
 */
public class HttpsClient extends DefaultHttpClient {

	public HttpsClient(HttpParams params) {
		super(params);
	}
}
