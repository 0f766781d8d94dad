package com.garteren.navigation.app.compatibility;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The part of android.os.AsyncTask that the app's tasks use: doInBackground runs on a worker
 * thread; onPreExecute, onProgressUpdate, onPostExecute and onCancelled run on the main thread.
 * Tasks run in parallel. A task can be executed only once.
 *
 * @param <Params> type of the parameters handed to execute
 * @param <Progress> type of the progress values published during the work
 * @param <Result> type of the result of the work
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/**
	 * A cached pool gives each running task a thread and reuses idle ones, so tasks run in
	 * parallel with no fixed limit.
	 */
	private static final Executor EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Bound to the main looper, so the callbacks run on the main thread whichever thread posts
	 * them.
	 */
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	private final AtomicBoolean started = new AtomicBoolean();
	private final AtomicBoolean cancelled = new AtomicBoolean();
	/**
	 * Both call() and done() may post a result. This flag makes onPostExecute or onCancelled run
	 * at most once per task.
	 */
	private final AtomicBoolean resultPosted = new AtomicBoolean();

	/**
	 * Written by execute on the calling thread and read on the worker thread.
	 */
	private volatile Params[] params;

	private final FutureTask<Result> future = new FutureTask<Result>(new Callable<Result>() {
		@Override
		public Result call() throws Exception {
			Result result = doInBackground(params);
			postResult(result);
			return result;
		}
	}) {
		@Override
		protected void done() {
			try {
				get();
			} catch (InterruptedException e) {
				// done() runs after the task completed; get() does not wait here.
			} catch (ExecutionException e) {
				// An exception from doInBackground is rethrown on the worker thread. call() never
				// reaches postResult then, so neither onPostExecute nor onCancelled runs.
				throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
			} catch (CancellationException e) {
				// Cancelled before or while doInBackground ran: onCancelled still has to run.
				postResult(null);
			}
		}
	};

	/**
	 * Runs the task: onPreExecute on the calling (main) thread, then doInBackground on a worker
	 * thread.
	 *
	 * @param params the parameters handed to doInBackground
	 * @return this task
	 * @throws IllegalStateException if the task was executed before
	 */
	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		// A second execute, from any thread, throws.
		if (!started.compareAndSet(false, true)) {
			throw new IllegalStateException("Cannot execute task: a task can be executed only once");
		}
		// onPreExecute finishes on the calling thread before the task is submitted, so it always
		// precedes doInBackground.
		onPreExecute();
		this.params = params;
		EXECUTOR.execute(future);
		return this;
	}

	/**
	 * Does the work on a worker thread.
	 *
	 * @param params the parameters handed to execute
	 * @return the result handed to onPostExecute
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * Runs on the main thread before doInBackground.
	 */
	protected void onPreExecute() {
	}

	/**
	 * Runs on the main thread after doInBackground, unless the task was cancelled.
	 *
	 * @param result the result of doInBackground
	 */
	protected void onPostExecute(Result result) {
	}

	/**
	 * Runs on the main thread for each publishProgress call.
	 *
	 * @param values the published values
	 */
	protected void onProgressUpdate(Progress... values) {
	}

	/**
	 * Runs on the main thread instead of onPostExecute when the task was cancelled.
	 */
	protected void onCancelled() {
	}

	/**
	 * Publishes progress from doInBackground; onProgressUpdate receives it on the main thread
	 * unless the task was cancelled.
	 *
	 * @param values the progress values
	 */
	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		if (!isCancelled()) {
			MAIN_HANDLER.post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	/**
	 * Cancels the task. onCancelled runs instead of onPostExecute.
	 *
	 * @param mayInterruptIfRunning true to interrupt the worker thread running doInBackground
	 * @return false if the task could not be cancelled because it has already completed
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Set even when future.cancel returns false. A result whose runnable has not run yet then
		// goes to onCancelled.
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}

	/**
	 * @return true if the task was cancelled
	 */
	public final boolean isCancelled() {
		return cancelled.get();
	}

	private void postResult(final Result result) {
		if (resultPosted.compareAndSet(false, true)) {
			MAIN_HANDLER.post(new Runnable() {
				@Override
				public void run() {
					// Checked when the runnable runs, not when it was posted, so a cancel in
					// between still leads to onCancelled.
					if (isCancelled()) {
						onCancelled();
					} else {
						onPostExecute(result);
					}
				}
			});
		}
	}
}
