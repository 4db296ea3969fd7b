package pridaza.petrol.api;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import pridaza.petrol.R;

/**
 * Volley error listener that tells the user, with a toast, that the data could not be loaded.
 */
public class ErrorListenerNotification implements Response.ErrorListener {

	private final Context mContext;

	public ErrorListenerNotification(Context context) {
		mContext = context;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Toast.makeText(mContext, R.string.error_loading_prevoz, Toast.LENGTH_LONG).show();
	}
}
