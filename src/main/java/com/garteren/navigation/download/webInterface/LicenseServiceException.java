/*
 * Turns license-server error replies into typed exceptions, each of which picks its own user-hint
 * string resource. fromJSON reads the numeric errorId from a reply. LicenseServerErrorClass looks
 * that id up in a table built once from its constants, and generateException builds the matching
 * subclass by reflection. It falls back to the base class when the id is unknown or construction
 * fails. UserNotFoundException and CouldNotConnectException are not in that table; the tasks
 * create them directly from transport errors, so they keep the default error code.
 */
package com.garteren.navigation.download.webInterface;

import android.util.SparseArray;

import com.garteren.navigator.app.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseServiceException extends WebServiceTaskException
{
	private static final long serialVersionUID = 4130962467062034981L;

	/**
	 * Stays -1 unless the constructor that takes an errorCode was used.
	 */
	private Integer errorCode = -1;

	private FetchFromServerTask<?> task;

	public LicenseServiceException(Object task, String msg, int errorCode)
	{
		// The code is appended to the message, so message "exists" with errorCode 4 gives
		// "exists(errorCode: 4)".
		super(task, msg + "(errorCode: " + String.valueOf(errorCode) + ")");
		this.errorCode = errorCode;
	}

	public LicenseServiceException(Object task, String msg)
	{
		super(task, msg);
	}

	public LicenseServiceException(Object task, String msg, Throwable cause)
	{
		super(task, msg, cause);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Requires an integer errorId, or getInt throws JSONException. A missing errorMessage becomes
	 * an empty string through optString. For example, errorId 3 yields a
	 * LicenseQuotaExhaustedException, while errorId 7, which has no entry, yields a plain
	 * LicenseServiceException carrying code 7.
	 */
	public static LicenseServiceException fromJSON(FetchFromServerTask<?> task, JSONObject jsonObject) throws JSONException
	{
		int errorId = jsonObject.getInt("errorId");
		return LicenseServerErrorClass.getById(errorId).generateException(task, jsonObject.optString("errorMessage"), errorId);
	}

	/**
	 * The error codes used by the license server
	 * 
	 */
	public enum LicenseServerErrorClass
	{
		UNKNOWN(1, LicenseServiceException.class), 
		NO_LICENSE(2, NoLicenseFoundException.class), 
		LICENSE_QUOTA_EXHAUSTED(3, LicenseQuotaExhaustedException.class),
		ALREADY_EXISTS(4, AlreadyExistsException.class),
		WRONG_RESELLER(5, CustomerNotFoundException.class),
		SIGNATURE_INVALID(6, SignatureInvalidException.class),
		/**
		 * Ids need not be contiguous, as WRONG_LICENSE uses 9. Each listed class must be public
		 * and have a public (Object, String, int) constructor, or generateException silently falls
		 * back to the base class.
		 */
		WRONG_LICENSE(9, WrongLicenseException.class);

		private int errorId;

		private Class<? extends LicenseServiceException> exceptionClass;

		/**
		 * Filled by the static block, which runs only after all constants exist. An id that is not
		 * in the table gets no entry here.
		 */
		public static SparseArray<LicenseServerErrorClass> errorById;

		static
		{
			errorById = new SparseArray<LicenseServerErrorClass>();

			for (LicenseServerErrorClass lsec : LicenseServerErrorClass.values())
			{
				errorById.append(lsec.getErrorId(), lsec);
			}
		}

		LicenseServerErrorClass(int errorId, Class<? extends LicenseServiceException> exceptionClass)
		{
			this.errorId = errorId;
			this.exceptionClass = exceptionClass;
		}

		public int getErrorId()
		{
			return errorId;
		}

		/**
		 * Looks up the public constructor taking (Object, String, int) and invokes it. Each caught
		 * reflection failure, including an exception thrown inside that constructor, returns a
		 * base LicenseServiceException with the same task, message and code instead.
		 */
		public LicenseServiceException generateException(Object task, String errorMessage, int errorCode)
		{
			try
			{
				Constructor<? extends LicenseServiceException> cstr = exceptionClass.getConstructor(Object.class, String.class, int.class);
				return cstr.newInstance(task, errorMessage, errorCode);
			}
			catch (IllegalArgumentException e)
			{
				return new LicenseServiceException(task, errorMessage, errorCode);
			}
			catch (InstantiationException e)
			{
				return new LicenseServiceException(task, errorMessage, errorCode);
			}
			catch (IllegalAccessException e)
			{
				return new LicenseServiceException(task, errorMessage, errorCode);
			}
			catch (InvocationTargetException e)
			{
				return new LicenseServiceException(task, errorMessage, errorCode);
			}
			catch (NoSuchMethodException e)
			{
				return new LicenseServiceException(task, errorMessage, errorCode);
			}
		}

		/**
		 * Any id without an entry, such as 0 or 7, maps to UNKNOWN, so callers always get a
		 * constant to call generateException on.
		 */
		public static LicenseServerErrorClass getById(int errorId)
		{
			LicenseServerErrorClass lsec = errorById.get(errorId);
			if (lsec == null)
			{
				return UNKNOWN;
			}
			else
			{
				return lsec;
			}
		}
	};
	
	/**
	 * This is the hint for the base class and so for every id that maps to UNKNOWN. Each nested
	 * subclass overrides it with a more specific string.
	 */
	@Override public int getUserHintResource()
	{
		return R.string.error_license_general;
	}

	/**
	 * An exception thrown when no suitable license was found.
	 * 
	 */
	public static class NoLicenseFoundException extends LicenseServiceException
	{
		private static final long serialVersionUID = 5935258221745984128L;

		public NoLicenseFoundException(Object task, String errorMessage, int errorCode)
		{
			super(task, errorMessage, errorCode);
		}

		@Override
		public int getUserHintResource()
		{
			return R.string.error_license_no_license_found;
		}
	}
	
	/**
	 * An exception thrown when the quota for this license has been exhausted.
	 * 
	 */
	public static class LicenseQuotaExhaustedException extends LicenseServiceException
	{
		private static final long serialVersionUID = 5935258221745984128L;

		public LicenseQuotaExhaustedException(Object task, String errorMessage, int errorCode)
		{
			super(task, errorMessage, errorCode);
		}

		@Override
		public int getUserHintResource()
		{
			return R.string.error_license_quota_exhausted;
		}
	}
	
	/**
	 * An exception thrown when the server reports that the entry already exists.
	 * 
	 */
	public static class AlreadyExistsException extends LicenseServiceException
	{
		private static final long serialVersionUID = 5935258221745984128L;

		public AlreadyExistsException(Object task, String errorMessage, int errorCode)
		{
			super(task, errorMessage, errorCode);
		}
		
		@Override
		public int getUserHintResource()
		{
			return R.string.error_license_already_exists;
		}
	}
	
	/**
	 * An exception thrown when the customer was not found at the reseller
	 * 
	 */
	public static class CustomerNotFoundException extends LicenseServiceException
	{
		private static final long serialVersionUID = 5935258221745984128L;

		public CustomerNotFoundException(Object task, String errorMessage, int errorCode)
		{
			super(task, errorMessage, errorCode);
		}
		
		@Override
		public int getUserHintResource()
		{
			return R.string.error_license_wrong_reseller;
		}
	}
	
	/**
	 * An exception thrown when the signature was invalid
	 * 
	 */
	public static class SignatureInvalidException extends LicenseServiceException
	{
		private static final long serialVersionUID = 5935258221745984128L;

		public SignatureInvalidException(Object task, String errorMessage, int errorCode)
		{
			super(task, errorMessage, errorCode);
		}
		
		@Override
		public int getUserHintResource()
		{
			return R.string.error_license_invalid_signature;
		}
	}
	
	/**
	 * An exception thrown when the server reports a wrong license
	 * 
	 */	
	public static class WrongLicenseException extends LicenseServiceException
	{
		private static final long serialVersionUID = 337194661657905753L;

		public WrongLicenseException(Object task, String errorMessage, int errorCode)
		{
			super(task, errorMessage, errorCode);
		}

		@Override
		public int getUserHintResource()
		{
			// Shows the same hint as NoLicenseFoundException.
			return R.string.error_license_no_license_found;
		}
	}
	
	/**
	 * An exception thrown when no account was found.
	 * 
	 */
	public static class UserNotFoundException extends LicenseServiceException
	{
		private static final long serialVersionUID = 5935258221745984128L;

		/**
		 * There is no (Object, String, int) constructor, so this class cannot be listed in
		 * LicenseServerErrorClass. The tasks build it from transport errors, and errorCode stays
		 * -1.
		 */
		public UserNotFoundException(Object task, String errorMessage)
		{
			super(task, errorMessage);
		}

		public UserNotFoundException(Object task, String errorMessage, Throwable cause)
		{
			super(task, errorMessage, cause);
		}

		@Override
		public int getUserHintResource()
		{
			return R.string.dlg_download_error_account_check_failed;
		}
	}
	
	/**
	 * Indicates that a connection to the license server could not be established, or the connection was aborted.
	 * 
	 */
	public static class CouldNotConnectException extends LicenseServiceException
	{
		private static final long serialVersionUID = -2087709699355919413L;

		/**
		 * The tasks use this as the catch-all for transport failures. It is a different class from
		 * WebConnectivityException.CouldNotConnectException, although both have the same simple
		 * name.
		 */
		public CouldNotConnectException(Object task, String errorMessage)
		{
			super(task, errorMessage);
		}

		public CouldNotConnectException(Object task, String errorMessage, Throwable cause)
		{
			super(task, errorMessage, cause);
		}
		
		@Override
		public int getUserHintResource()
		{
			return R.string.error_license_connection;
		}
	}
}
