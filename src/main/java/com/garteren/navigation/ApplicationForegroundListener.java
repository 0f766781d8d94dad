package com.garteren.navigation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app is in the foreground, i.e. whether one of its activities is started, and
 * notifies listeners when that changes. It is registered as the activity lifecycle callback of the
 * application.
 */
public class ApplicationForegroundListener implements Application.ActivityLifecycleCallbacks {

	/**
	 * Listener for the change between foreground and background.
	 */
	public interface ForegroundStatusChanged {

		/** The first activity of the app was started. */
		void onApplicationComesToForeground();

		/** The last started activity of the app was stopped. */
		void onApplicationGoesToBackground();
	}

	/**
	 * The copy-on-write list lets a listener add or remove listeners while it is being notified;
	 * the loops below then go over a snapshot and never throw ConcurrentModificationException.
	 */
	private final List<ForegroundStatusChanged> listeners = new CopyOnWriteArrayList<ForegroundStatusChanged>();

	/** Number of activities between onStart and onStop. */
	private int startedActivities = 0;

	/**
	 * Adds a listener.
	 *
	 * @param listener the listener
	 */
	public void addListener(ForegroundStatusChanged listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a listener.
	 *
	 * @param listener the listener
	 */
	public void removeListener(ForegroundStatusChanged listener) {
		listeners.remove(listener);
	}

	/**
	 * @return true if an activity of the app is started
	 */
	public boolean isInForeground() {
		return startedActivities > 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
		// Only the step from 0 to 1 notifies. When the app moves between its own activities, the
		// new one starts before the old one stops, so no background and foreground pair is
		// reported.
		if (startedActivities == 1) {
			for (ForegroundStatusChanged listener : listeners) {
				listener.onApplicationComesToForeground();
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
		// Only reaching 0 notifies: the last started activity was stopped.
		if (startedActivities == 0) {
			for (ForegroundStatusChanged listener : listeners) {
				listener.onApplicationGoesToBackground();
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
