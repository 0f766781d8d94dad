package com.garteren.navigation.app.controls;

/**
 * Receives the lifecycle phases of the activity it is registered with
 * (LifecycleNotifierActivity.addLifecycleListener). The notifier calls these methods by name through
 * reflection, so they stay public and take no arguments.
 */
public interface ActivityLifecycleListener
{
	/**
	 * The activity was created (sent after its kernel check).
	 */
	void onCreate();

	/**
	 * The activity was started.
	 */
	void onStart();

	/**
	 * The activity was restarted after being stopped.
	 */
	void onRestart();

	/**
	 * The activity was resumed.
	 */
	void onResume();

	/**
	 * The activity was paused.
	 */
	void onPause();

	/**
	 * The activity was stopped.
	 */
	void onStop();

	/**
	 * The activity is being destroyed.
	 */
	void onDestroy();
}
