/*
 * Dashboard tile showing the latest share price: createView picks one of four layouts from the
 * cols and rows grid size and returns null for any other size. Once the view exists the fragment
 * requests shares under its unique tag while the loader shows progress. On success the values are
 * sorted in reverse natural order and the first fills the value and change texts; on error the
 * error is logged and a fixed message shown. Tapping the tile starts StockActivity for a result
 * with getRequest() as the request code, and onStop cancels the pending request.
 */
package pridaza.petrol.stock.widget;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pridaza.petrol.PetrolApp;
import pridaza.petrol.R;
import pridaza.petrol.api.Request;
import pridaza.petrol.api.petrol.ResponseMulti;
import pridaza.petrol.dashboard.WidgetFragment;
import pridaza.petrol.stock.StockActivity;
import pridaza.petrol.stock.model.Value;

import java.util.Arrays;
import java.util.Collections;

public class StockWidget extends WidgetFragment implements View.OnClickListener {

	private static final String TAG = "StockWidget";
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = null;
		
		if (cols == 1 && rows == 1) { // 1st size
			v = inflater.inflate(R.layout.dash_widget_stock_1x1, container, false);
		} else if (cols == 1 && rows == 2) {
			v = inflater.inflate(R.layout.dash_widget_stock_1x2, container, false);
		} else if (cols == 2 && rows == 2) {
			v = inflater.inflate(R.layout.dash_widget_stock_2x2, container, false);
		} else if (cols == 2 && rows == 3) {
			v = inflater.inflate(R.layout.dash_widget_stock_2x3, container, false);
		}
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setOnClickListener(this);
		makeStockRequest();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), StockActivity.class);
		getActivity().startActivityForResult(intent, getRequest());
	}

	@Override
	public void onStop() {
		super.onStop();
		PetrolApp.get().getApi().cancel(getUniqueTag());
	}
	
	private void populateViews(Value value) {
		View v;
		
		// Updates nothing when getView() returns null.
		if ((v = getView()) != null) {

			TextView titleText = (TextView) v.findViewById(R.id.title);
			
			TextView valueText = (TextView) v.findViewById(R.id.value);
			TextView diffText = (TextView) v.findViewById(R.id.diff);
			
			// Unlike the activity, the price has no euro sign, e.g. 12.5 becomes "12.50".
			valueText.setText(String.format("%.2f", value.getValue()));
			diffText.setText(String.format("%+.2f %%", value.getPercentChange()));
			
			// Title and change take the same colour: state_closed for a fall, state_opened for a
			// rise, white when unchanged.
			if (value.getPercentChange() < 0) {
				titleText.setTextColor(getResources().getColor(R.color.state_closed));
				diffText.setTextColor(getResources().getColor(R.color.state_closed));
			} else if (value.getPercentChange() > 0) {
				titleText.setTextColor(getResources().getColor(R.color.state_opened));
				diffText.setTextColor(getResources().getColor(R.color.state_opened));
			} else {
				titleText.setTextColor(Color.WHITE);
				diffText.setTextColor(Color.WHITE);
			}
			
		}
		
	}
	
	private void makeStockRequest() {
		
		getLoader().showProgress();
		
		PetrolApp.get().getApi().shares(getUniqueTag(), new Request.OnApiResult<ResponseMulti<Value>>() {

			@Override
			public void onApiResult(ResponseMulti<Value> response) {
				
				Value[] values = response.getResult();
				// Reverse natural order puts the newest value first, the opposite of the
				// activity's sort.
				Arrays.sort(values, Collections.reverseOrder());

				// An empty result leaves the texts as they are but still hides the loader.
				if (values.length > 0) {
					populateViews(values[0]);
				}

				getLoader().setVisibility(View.GONE);
			}
		}, new Request.OnApiError() {
			
			@Override
			public void onApiError(pridaza.petrol.api.Error error) {

				Log.v(TAG, error.getMessage(), error);
				// The widget shows its own error string instead of the API message, which goes
				// only to the log.
				getLoader().showMessage(R.string.dash_widget_error, false);
			}
		});
		
	}

}
