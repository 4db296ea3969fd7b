/*
 * Edits the list of via stops as rows of editable fields with a remove action, stacked in a
 * LinearLayout and mirrored in mItems. onCreate builds one row per passed-in stop and keeps an
 * empty row at the end to type into. Typing into that last row adds another empty row while the
 * list has fewer than eight. Clicking a row removes it, or clears it if it is the only one. Done
 * returns the non-empty texts in row order with RESULT_OK, and discard returns RESULT_CANCELED.
 */
package pridaza.petrol.traffic.route;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import pridaza.petrol.R;
import pridaza.petrol.essentials.Utils;
import pridaza.petrol.view.ButtonEditText;

import java.util.ArrayList;
import java.util.List;

public class ViaActivity extends Activity implements View.OnClickListener {

	public static final String EXTRAS_VIA = "via";

	private LayoutInflater mInflater;
	/**
	 * Same rows in the same order as the children of mViaList; indexOf gives a row's current
	 * position.
	 */
	private List<ButtonEditText> mItems;
	private LinearLayout mViaList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_traffic_via);

		mInflater = LayoutInflater.from(this);
		mViaList = (LinearLayout) findViewById(R.id.viaList);
		mItems = new ArrayList<ButtonEditText>();

		setActionButtons();

		Bundle extras = getIntent().getExtras();
		String[] items = extras.getStringArray(EXTRAS_VIA);

		if (items != null) {
			for (String s : items) {
				addView(s);
			}
		}

		// add extra view if needed
		if ((items == null) || (items.length < 8 && items.length == 0) || (!items[items.length - 1].equals(""))) {
			addView("");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.startAnalyticsTracking(this);
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.endAnalyticsTracking(this);
	}

	private void addView(String str) {
		final ButtonEditText view = (ButtonEditText) mInflater.inflate(R.layout.list_item_traffic_via, null);
		// Inflated without a parent, so addView supplies default LinearLayout parameters, which
		// the cast below depends on.
		mViaList.addView(view);

		// style of new item
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

		params.bottomMargin = (int) getResources().getDimension(R.dimen.traffic_add_route_row_padding);

		mItems.add(view);
		view.setText(str);
		view.setOnClickListener(this);

		view.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Looked up on each change because removing rows shifts positions.
				int position = mItems.indexOf(view);

				// One character typed at the start of the last row adds a new empty row while
				// there are fewer than eight. Row 2 of 3 gives 3 == 3 and 3 < 8, so a fourth row
				// is added; row 7 of 8 fails 8 < 8.
				if (start == 0 && before == 0 && count == 1 && position + 1 == mItems.size() && position + 1 < 8) {
					addView("");
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void okClick(View v) {
		List<String> list = new ArrayList<String>();

		// Empty rows, such as the trailing one, are left out, and the order of the rest is kept.
		for (int i = 0; i < mItems.size(); i++) {
			String str = mItems.get(i).getText().toString();
			if (!str.equals("")) list.add(str);
		}

		String[] listArray = new String[list.size()];
		list.toArray(listArray);

		Intent data = new Intent();
		data.putExtra(ViaActivity.EXTRAS_VIA, listArray);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		// At least one row always stays; the only remaining row is cleared instead of removed.
		if (mItems.size() > 1) {
			ViewGroup parent = (ViewGroup) v.getParent();
			parent.removeView(v);

			// v is a View, so this is List.remove(Object), which drops the matching row rather
			// than an index.
			mItems.remove(v);
		}
		else {
			((ButtonEditText) v).setText("");
		}
	}

	/**
	 * create and set custom action buttons
	 */
	private void setActionButtons() {
		LayoutInflater inflater = (LayoutInflater) getActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(R.layout.action_bar_edit_mode, null);

		customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okClick(v);
			}
		});

		customActionBarView.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		ActionBar actionBar = getActionBar();
		// The mask shows the custom done/discard view and hides the title and home icon.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}
}
