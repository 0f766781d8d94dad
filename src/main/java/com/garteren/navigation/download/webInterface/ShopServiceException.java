/*
 * Exception type for shop service failures. Its fromJSON decodes errors with the license server's
 * table, so it returns a LicenseServiceException or one of its subclasses, never a
 * ShopServiceException. An unknown errorId gives the base LicenseServiceException.
 */
package com.garteren.navigation.download.webInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An exception that may be thrown when web service fetching fails.
 * 
 */
public class ShopServiceException extends WebServiceTaskException
{
	private static final long serialVersionUID = -5218981041541125873L;

	public ShopServiceException(Object task, String msg)
	{
		super(task, msg);
	}

	public static LicenseServiceException fromJSON(FetchFromServerTask<?> task, JSONObject jsonObject) throws JSONException {
		final int errorId = jsonObject.getInt("errorId");
		return LicenseServiceException.LicenseServerErrorClass.getById(errorId).generateException(task, jsonObject.optString("errorMessage"), errorId);
	}
}
