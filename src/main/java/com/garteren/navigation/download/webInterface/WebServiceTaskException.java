package com.garteren.navigation.download.webInterface;

import com.garteren.navigation.segin.exception.WebServiceException;

/**
 * Denotes an error while running an asynchronous task.
 */
public class WebServiceTaskException extends WebServiceException {
	private static final long serialVersionUID = 1416943686655898323L;
	private String message;
	private Object caller;

	/**
	 * Initializes exception with reference to the calling task.
	 * @param caller Reference to the calling task.
	 * @param detail The error details.
	 */
	public WebServiceTaskException(Object caller, String detail) {
		super(detail);
		this.caller = caller;
		this.createMessage(detail);
	}

	/**
	 * Initializes exception with reference to the calling task.
	 * @param caller Reference to the calling task.
	 * @param cause The underlying exception.
	 */
	public WebServiceTaskException(Object caller, Throwable cause) {
		super(cause);
		this.caller = caller;
		this.createMessage("");
	}

	/**
	 * Initializes exception with reference to the calling task.
	 * @param caller Reference to the calling task.
	 * @param detail The error details.
	 * @param cause The underlying exception.
	 */
	public WebServiceTaskException(Object caller, String detail, Throwable cause) {
		super(detail, cause);
		this.caller = caller;
		this.createMessage(detail);
	}

	/**
	 * Builds the text returned by getMessage(), e.g. "Error while executing task
	 * FetchFromServerTask: timeout." followed by the URL. The caller must not be null, because its
	 * class name is read here.
	 */
	private void createMessage(String detail) {
		message = new String("Error while executing task ");
		message += caller.getClass().getSimpleName();

		// A null or empty detail adds no ": " part, so the cause-only constructor yields just the
		// task name.
		if (null != detail && !detail.isEmpty()) {
			message += ": " + detail;
		}

		message += ".";

		// Only fetch tasks add their URL. Such a task must have a URL set, or building the message
		// fails.
		if (caller instanceof FetchFromServerTask) {
			message += "The URL was: "
					+ ((FetchFromServerTask) caller).getURL().toString();
		}
	}

	@Override
	public String getMessage() {
		return message;
	}
	
	public Object getCaller() {
		return this.caller;
	}

}
