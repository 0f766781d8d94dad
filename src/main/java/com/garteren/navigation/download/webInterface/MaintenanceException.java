/*
 * Signals that the web service is in maintenance. The tasks create it from a
 * ServiceUnavailableException or a bandwidth-exceeded error, and its user hint is the maintenance
 * string resource.
 */
package com.garteren.navigation.download.webInterface;

import com.garteren.navigator.app.R;

public class MaintenanceException extends WebServiceTaskException
{
	public MaintenanceException(Object task, String msg)
	{
		super(task, msg);
	}
	
	public MaintenanceException(Object task, Throwable thr)
	{
		super(task, thr);
	}

	public MaintenanceException(Object task, String msg, Throwable cause)
	{
		super(task, msg, cause);
	}

	private static final long serialVersionUID = -5400169737999585727L;
	
	@Override 
	public int getUserHintResource()
	{
		return R.string.error_web_service_maintenance;
	}
}
