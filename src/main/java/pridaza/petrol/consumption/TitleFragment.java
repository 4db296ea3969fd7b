package pridaza.petrol.consumption;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import pridaza.petrol.essentials.Constants;

/**
 * A page of the reports pager. The title travels in the fragment arguments, so the pager can read
 * it back after the fragment has been recreated.
 */
public class TitleFragment extends Fragment {

	public static void setTitle(Bundle args, String title) {
		args.putString(Constants.REPORTS_FRAGMENT_TITLE, title);
	}

	public String getTitle() {
		return getArguments().getString(Constants.REPORTS_FRAGMENT_TITLE);
	}
}
