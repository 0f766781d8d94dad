/*
 * Base class for a message banner with a text, a button and a progress bar that count down while
 * the banner is visible. GPS fixes drive the timer: each fix pauses or resumes it depending on the
 * banner's visibility and then advances it. Subclasses supply how long the banner stays visible
 * and what happens when the countdown ends, and start a countdown through resetCountDown. The
 * drawable, text and colour helpers let subclasses restyle the banner each time they show it.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.CountDownTimer;
import com.garteren.navigation.segin.GPSListener;

public abstract class BaseMsgControl extends NavigationControl implements GPSListener
{
	private ProgressBar progressBar;
	private TextView text;
	protected Button btn;
	/**
	 * Shared with subclasses so they can pause it when they hide the banner outside the countdown.
	 */
	protected CountDownTimer countDownTimer = new CountDownTimer();
	
	
	public BaseMsgControl(Activity activity, int mainLayoutID, int messageTextID, int buttonID, int progressbarID)
	{
		super(activity);
		main = activity.findViewById(mainLayoutID);
		text = (TextView) activity.findViewById(messageTextID);
		btn = (Button) activity.findViewById(buttonID);
		progressBar = (ProgressBar) activity.findViewById(progressbarID);
		
		// A tap anywhere on the banner ends it at once, running the same action as an expired
		// countdown.
		main.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onCountDownFinished();
			}
		});
		
		hide(true);
	}
	
	protected abstract void onCountDownFinished();
	protected abstract int getVisibleDurationInMilliSeconds();
	
	/**
	 * The timer only runs while the banner is visible, so time spent hidden does not use up the
	 * countdown.
	 */
	@Override
	public void onGPS(GPSData location)
	{
		if(main.getVisibility() == View.VISIBLE)
		{
			showProgressBar();
			countDownTimer.unPause();
		}
		else
		{
			hideProgressBar();
			countDownTimer.pause();
		}
		countDownTimer.update();
	}

	protected void updateButtonDrawable(int drawableID, boolean isTopDrawable)
	{
		Drawable drawable = getActivity().getResources().getDrawable(drawableID);
		updateButtonDrawable(drawable,isTopDrawable);
	}
	
	/**
	 * Takes the bounds of the first compound drawable the button already has, so the new icon
	 * keeps that size. If the button has no compound drawables, nothing changes.
	 */
	protected void updateButtonDrawable(Drawable drawable, boolean isTopDrawable)
	{
		for(Drawable d : btn.getCompoundDrawables())
		{
			if(d != null)
			{
				drawable.setBounds(d.getBounds());
				if(isTopDrawable)
					btn.setCompoundDrawables(null, drawable, null, null);
				else
					btn.setCompoundDrawables(drawable, null, null, null);
				break;
			}
		}
	}
	
	
	protected void updateButtonText(String sText)
	{
		btn.setText(sText);
	}
	
	protected void updateButtonText(int resource)
	{
		btn.setText(resource);
	}
	
	protected void updateMessage(String sMessage)
	{
		text.setText(sMessage);
	}
	
	protected void updateMessage(int resource)
	{
		text.setText(resource);
	}
	
	protected void setBgColor(int color)
	{
		main.setBackgroundColor(color);
	}
	
	protected void setTextColor(int color)
	{
		btn.setTextColor(color);
		text.setTextColor(color);
	}
	
	protected void showProgressBar()
	{
		progressBar.setVisibility(View.VISIBLE);
	}
	
	protected void hideProgressBar()
	{
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * The progress bar's maximum equals the duration and it fills as time runs out. For example,
	 * with 30000 ms and 12000 ms left, progress is 18000. When the countdown ends, the bar is
	 * hidden before the subclass action runs.
	 */
	protected void resetCountDown()
	{
		final int duration = getVisibleDurationInMilliSeconds();
		showProgressBar();
		progressBar.setMax(duration);
		countDownTimer.reStart(duration, new CountDownTimer.OnCountDown() {
			
			@Override
			public void onTick(int millisUntilFinished)
			{
				progressBar.setProgress(duration - millisUntilFinished);
			}

			@Override
			public void onFinished()
			{
				hideProgressBar();
				onCountDownFinished();
			}
		});
	}

	@Override
	public void onUpdate(NavigationInformation navigationInformation) {
		
	}

	@Override
	public void onNavigationStopped() {
		
	}
}
