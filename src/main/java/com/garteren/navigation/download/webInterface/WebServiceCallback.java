package com.garteren.navigation.download.webInterface;

/**
 * Receives the outcome of a web service task.
 *
 * @param <T> The type of the result.
 */
public interface WebServiceCallback<T> {

	/**
	 * Called on the UI thread when the task succeeded.
	 * @param caller The task that produced the result.
	 * @param result The result.
	 * @throws WebServiceTaskException if handling the result fails; tasks pass it on to
	 *             {@link #onError(WebServiceTaskException)}.
	 */
	void onSuccess(Object caller, T result) throws WebServiceTaskException;

	/**
	 * Called on the UI thread when the task failed.
	 * @param e The failure.
	 */
	void onError(WebServiceTaskException e);
}
