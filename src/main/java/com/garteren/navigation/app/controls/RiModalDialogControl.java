/*
 * Shows the modal user hint dialog that the kernel's user hint helper returns, checking for one on
 * each GPS fix and on resume. A new dialog replaces the one shown before, which keeps at most one
 * of these dialogs open.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.app.AlertDialog;

import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.segin.GPSListener;
import com.garteren.navigation.segin.Kernel;

/**
 * Shows pending modal user hint dialogs
 */
public class RiModalDialogControl extends NavigationControl implements GPSListener, ActivityLifecycleListener
{
	/**
	 * The dialog shown last; it is dismissed before another one is shown.
	 */
	AlertDialog modalDlg;

	public RiModalDialogControl(Activity activity)
	{
		super(activity);
	}
	
	@Override
	public void onGPS(GPSData location)
	{
		// A null result means no hint is pending; no dialog is shown while the activity is
		// finishing.
		AlertDialog d = Kernel.getInstance().getUserHintHelper().showModal(getActivity());
		if(d != null && !getActivity().isFinishing())
		{
			//Remove currently shown modal dialog to make sure
			//only currently necessary modal dialog is being shown
			if(modalDlg != null)
			{
				modalDlg.dismiss();
			}
			d.show();
			modalDlg = d;
		}
	}

	@Override
	public void onCreate()
	{
	}

	@Override
	public void onStart()
	{
		
	}

	@Override
	public void onResume()
	{
		// Same check as onGPS, so a hint that is still pending is shown again when the activity
		// comes back to the foreground.
		AlertDialog d = Kernel.getInstance().getUserHintHelper().showModal(getActivity());
		if(d != null && !getActivity().isFinishing())
		{
			if(modalDlg != null)
			{
				modalDlg.dismiss();
			}
			d.show();
			modalDlg = d;
		}
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onRestart()
	{
	}

	@Override
	public void onDestroy()
	{
	}
}
