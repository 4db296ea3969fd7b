/*
 * Inflates the shared loader layout and, once the view exists, wraps its android.R.id.empty child
 * in a Loader whose click listener is the hosting activity.
 */
package pridaza.petrol.essentials;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pridaza.petrol.R;

public class LoaderFragment extends Fragment 
{

	private Loader mLoader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.loader, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		mLoader = new Loader((ViewGroup) view.findViewById(android.R.id.empty));
		// The host activity must implement View.OnClickListener or this cast throws
		// ClassCastException. getLoader returns null until this method has run.
		mLoader.setOnClickListener((View.OnClickListener) getActivity());
	}
	
	public Loader getLoader()
	{
		return mLoader;
	}
	
}
