/*
 * Wraps a WebServiceException raised while handling a result and shows that exception's user hint
 * instead of its own. The cause must be non-null, because getUserHint calls it directly.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;

import com.garteren.navigation.segin.exception.WebServiceException;

public class ResultProcessingException extends WebServiceTaskException {
	private static final long serialVersionUID = 3567545891390016312L;
	
	private WebServiceException cause;

	public ResultProcessingException(FetchFromServerTask<?> task, String msg, WebServiceException cause) {
		super(task, msg, cause);
		this.cause = cause;
	}

	@Override public String getUserHint(Context context)
	{
		return cause.getUserHint(context);
	}
}
