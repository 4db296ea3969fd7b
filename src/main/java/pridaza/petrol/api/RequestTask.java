/*
 * Runs a Request through a new RequestHandler on AsyncTask's background thread. Back on the main
 * thread, it passes a non-null result to the request's listener unless the task was cancelled.
 * Failures reach the error listener through RequestHandler instead.
 */
package pridaza.petrol.api;

import android.content.Context;
import android.os.AsyncTask;

public class RequestTask extends AsyncTask<Void, Void, Response> {
	private Context mContext;
	private Request<?> mRequest;

	public RequestTask(Context context, Request<?> request) {
		super();
		mContext = context;
		mRequest = request;
	}

	@Override
	protected Response doInBackground(Void... params) {
		RequestHandler api = new RequestHandler(mContext);
		return api.getResult(mRequest);
	}

	@Override
	protected void onPostExecute(Response result) {
		if (result != null && !isCancelled() && mRequest.getListener() != null) {

			mRequest.getListener().onApiResult(result);
		}
	}

}
