/*
 * Wraps a loader view group that switches between a progress bar and a message panel with an
 * optional "try again" view. All child views are looked up once in the constructor and may be
 * absent; only the frame itself is used without a null check. showMessage records whether the
 * message is clickable before showing it, and isError reports whether the message panel is
 * currently visible.
 */
package pridaza.petrol.essentials;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import pridaza.petrol.R;

public class Loader 
{
	private ViewGroup mLoaderFrame;
	private ProgressBar mProgressBar;
	private ViewGroup mMessageFrame;
	private TextView mMessageText;
	private TextView mTryAgain;
	private boolean clickable = true;
	
	/**
	 * The frame must not be null. Any child whose id is not in the layout stays null and is
	 * skipped by every later call.
	 */
	public Loader(ViewGroup loaderFrame)
	{
		mLoaderFrame = loaderFrame;
		mProgressBar = (ProgressBar) loaderFrame.findViewById(R.id.progress_bar);
		mMessageFrame = (ViewGroup) loaderFrame.findViewById(R.id.message_frame);
		mMessageText = (TextView) loaderFrame.findViewById(R.id.message);
		mTryAgain = (TextView) loaderFrame.findViewById(R.id.refresh);
	}
	
	/**
	 * With refresh false, the try-again view starts hidden. A later showMessage(..., true) still
	 * makes it visible again through setClickable.
	 */
	public Loader(ViewGroup loaderFrame, boolean refresh)
	{
		this(loaderFrame);
		if( !refresh && mTryAgain!=null )
		{
			mTryAgain.setVisibility(View.GONE);
		}
	}
	
	public View getView()
	{
		return mLoaderFrame;
	}
	
	/**
	 * Attaches the listener only if the last shown message was clickable, so calling this after a
	 * non-clickable message does nothing. A listener attached earlier is not removed when
	 * clickable later becomes false.
	 */
	public void setOnClickListener(View.OnClickListener v)
	{
		if( mMessageFrame!=null && clickable ) mMessageFrame.setOnClickListener(v);
	}
	
	/**
	 * Takes a string resource id. Clickability is applied first so that the try-again view's
	 * visibility is settled before the panel appears.
	 */
	public void showMessage(int message, boolean clickable)
	{
		setClickable(clickable);
		showMessage();
		if( mMessageText!=null ) mMessageText.setText(message);
	}
	
	public void showMessage(String message, boolean clickable)
	{
		setClickable(clickable);
		showMessage();
		if( mMessageText!=null ) mMessageText.setText(message);
	}
	
	/**
	 * Hides the progress bar and shows both the message panel and the outer frame.
	 */
	private void showMessage()
	{
		if( mProgressBar!=null ) mProgressBar.setVisibility(View.GONE);
		if( mMessageFrame!=null ) mMessageFrame.setVisibility(View.VISIBLE);
		mLoaderFrame.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Inverse of showMessage: hiding the message panel here is what makes isError return false
	 * afterwards.
	 */
	public void showProgress()
	{
		if( mProgressBar!=null ) mProgressBar.setVisibility(View.VISIBLE);
		if( mMessageFrame!=null ) mMessageFrame.setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
	}
	
	public void setVisibility(int visibility)
	{
		mLoaderFrame.setVisibility(visibility);
	}
	
	/**
	 * Passing true sets the platform's light screen background; passing false sets the frame
	 * transparent rather than removing its background.
	 */
	public void showBackground(boolean show)
	{
		if( show )
		{
			setBackground(android.R.drawable.screen_background_light);
		}
		else
		{
			mLoaderFrame.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	public void setBackground(int resource)
	{
		mLoaderFrame.setBackgroundResource(resource);
	}
	
	public void setBackgroundColor(int color)
	{
		mLoaderFrame.setBackgroundColor(color);
	}
	
	/**
	 * Depends only on the message panel, so it can still return true after
	 * setVisibility(View.GONE) hides the whole frame.
	 */
	public boolean isError()
	{
		return mMessageFrame!=null && mMessageFrame.getVisibility()==View.VISIBLE;
	}
	
	/**
	 * Also governs setOnClickListener, which reads the stored flag.
	 */
	private void setClickable(boolean clickable)
	{
		this.clickable = clickable;
		if( mTryAgain!=null )
		{
			if( clickable ) mTryAgain.setVisibility(View.VISIBLE);
			else mTryAgain.setVisibility(View.GONE);
		}
	}
	
}
