package com.garteren.navigation.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Trampoline that brings the running navigator to the front: the navigation notification
 * (NavigationLoop), the remote interface (RIService) and the push service start it with
 * FLAG_ACTIVITY_NEW_TASK. It shows nothing and finishes at once.
 */
public class BringNavigatorToFrontActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Started as a new task, this activity joins the app's running task (same affinity) and so
		// brings it to the front; finishing it uncovers the screen the user left there. If it is
		// the root of its task, no screen of the app was running: the map is opened (its kernel
		// check sends the user to the intro when the kernel is not initialised).
		if (isTaskRoot()) {
			startActivity(new Intent(this, MainActivity.class));
		}
		// Finishes in both branches, so the trampoline never stays in a back stack. After
		// MainActivity is started, the map is left as the task's screen.
		finish();
	}
}
