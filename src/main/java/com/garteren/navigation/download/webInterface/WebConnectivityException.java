/*
 * Turns HTTP error responses into typed exceptions, each of which chooses a user-hint string
 * resource. fromHTTPResponse takes the status code, and WebConnectivityErrorClass looks it up in a
 * table built once from its constants. generateException then constructs the matching subclass by
 * reflection, falling back to the base class. The task classes catch these subclasses in onError
 * and rewrap them as license or maintenance exceptions.
 */
package com.garteren.navigation.download.webInterface;

import android.util.SparseArray;

import com.garteren.navigator.app.R;

import java.lang.reflect.Constructor;

import okhttp3.Response;

public class WebConnectivityException extends WebServiceTaskException
{
	private static final long serialVersionUID = -4062278265826802906L;

	/**
	 * Holds the HTTP status only when the constructor that takes a code is used. The other
	 * constructors leave it at 0.
	 */
	private int errorCode;
	private String message;

	public static WebConnectivityException fromHTTPResponse(Object task, Response response)
	{
		// Uses the reason phrase as the message and the status as the code. For example, status
		// 500 has no entry and gives a base WebConnectivityException with code 500.
		return WebConnectivityException.WebConnectivityErrorClass.getById(response.code()).generateException(task, response.message(), response.code());
	}

	/**
	 * The HTTP status codes mapped to their exception classes
	 * 
	 */
	public enum WebConnectivityErrorClass
	{
		/**
		 * getById also returns UNKNOWN for any status that is not listed. Each listed class needs
		 * a public (Object, String, int) constructor; CouldNotConnectException has none and is not
		 * listed.
		 */
		UNKNOWN(0, WebConnectivityException.class),
		FORBIDDEN(403, ConnectionForbiddenException.class),
		SERVICE_NOT_FOUND(404, ServiceNotFoundException.class),
		SERVICE_UNAVAILABLE(503, ServiceUnavailableException.class),
		BANDWIDTH_EXCEEDED(509, BandwidthLimitExceededException.class);

		private int errorId;

		private Class<? extends WebConnectivityException> exceptionClass;

		public static SparseArray<WebConnectivityErrorClass> errorById;

		static
		{
			errorById = new SparseArray<WebConnectivityErrorClass>();

			for (WebConnectivityErrorClass wcec : WebConnectivityErrorClass.values())
			{
				errorById.append(wcec.getErrorId(), wcec);
			}
		}

		WebConnectivityErrorClass(int errorId, Class<? extends WebConnectivityException> exceptionClass)
		{
			this.errorId = errorId;
			this.exceptionClass = exceptionClass;
		}

		public int getErrorId()
		{
			return errorId;
		}

		/**
		 * Any exception during lookup or construction, not just the reflection ones, falls back to
		 * a base WebConnectivityException with the same arguments.
		 */
		public WebConnectivityException generateException(Object task, String errorMessage, int errorCode)
		{
			try
			{
				Constructor<? extends WebConnectivityException> cstr = exceptionClass.getConstructor(Object.class, String.class, int.class);
				return cstr.newInstance(task, errorMessage, errorCode);
			}
			catch (Exception e)
			{
				return new WebConnectivityException(task, errorMessage, errorCode);
			}
		}

		public static WebConnectivityErrorClass getById(int errorId)
		{
			WebConnectivityErrorClass lsec = errorById.get(errorId);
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

	public WebConnectivityException(Object task, String msg, int errorCode)
	{
		// Appends the code after a space, so message "Forbidden" with code 403 gives "Forbidden
		// (errorCode: 403)".
		super(task, msg + " (errorCode: " + String.valueOf(errorCode) + ")");
		this.errorCode = errorCode;
	}

	public WebConnectivityException(Object task, String msg)
	{
		super(task, msg);
	}

	public WebConnectivityException(Object task, String errorMessage, Exception e)
	{
		super(task, errorMessage, e);
	}

	@Override
	public String getMessage()
	{
		return message != null ? message : super.getMessage();
	}

	public Integer getErrorCode()
	{
		return errorCode;
	}

	@Override protected int getUserHintResource()
	{
		return R.string.error_web_service_general;
	}

	/**
	 * An exception thrown when the requested service was not found.
	 * 
	 */
	public static class ServiceNotFoundException extends WebConnectivityException
	{
		private static final long serialVersionUID = 1L;

		public ServiceNotFoundException(Object task, String errorMessage, int errorCode)
		{
			super(task, errorMessage, errorCode);
		}

		@Override
		public int getUserHintResource()
		{
			return R.string.error_web_service_notfound;
		}
	}
	
	public static class ConnectionForbiddenException extends WebConnectivityException
	{
		private static final long serialVersionUID = 1L;

		public ConnectionForbiddenException(Object task, String errorMessage, int errorCode)
		{
			super(task, errorMessage, errorCode);
		}

		@Override
		public int getUserHintResource()
		{
			return R.string.error_web_service_forbidden;
		}
	}
	
	public static class ServiceUnavailableException extends WebConnectivityException
	{
		private static final long serialVersionUID = 1L;

		public ServiceUnavailableException(Object task, String errorMessage, int errorCode)
		{
			super(task, errorMessage, errorCode);
		}
		
		@Override
		public int getUserHintResource()
		{
			return R.string.error_web_service_maintenance;
		}
	}
	
	public static class BandwidthLimitExceededException extends WebConnectivityException
	{
		private static final long serialVersionUID = 1L;

		public BandwidthLimitExceededException(Object task, String errorMessage, int errorCode)
		{
			super(task, errorMessage, errorCode);
		}

		@Override
		public int getUserHintResource()
		{
			return R.string.error_web_service_busy;
		}
	}
	
	public static class CouldNotConnectException extends WebConnectivityException
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * Wraps a lower-level exception as cause and has no status code, so getErrorCode returns
		 * 0.
		 */
		public CouldNotConnectException(Object task, String errorMessage, Exception e)
		{
			super(task, errorMessage, e);
		}

		@Override
		public int getUserHintResource()
		{
			return R.string.error_web_service_general;
		}
	}
}
