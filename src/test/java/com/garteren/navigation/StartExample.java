package com.garteren.navigation;

import static com.garteren.navigation.AppTestSupport.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README, "Start"): runs the app in Robolectric from its launcher intent the way
 * a user starts it, and prints what each screen and dialog shows. It does only the host's part: the
 * device's id, the permissions the user grants and the storage figures of the device. Run it with
 * {@code mvn -q test -Dtest=StartExample -DfailIfNoTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	/** Free space the host reports for the app's folders: 1 GiB in 4 KiB blocks. */
	private static final int FREE_BLOCKS = 262144;

	@Test
	public void start() throws Exception {
		start(System.out);
	}

	/**
	 * Starts the app from its launcher intent, accepts the privacy text, grants the permissions
	 * asked for and lets the intro run until it shows its licence gate.
	 *
	 * @param out where the texts of the screens and dialogs go
	 * @return the dialog the start ends at
	 */
	public static AlertDialog start(PrintStream out) throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		// A fixed device id, the same one AppTestSupport sets.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

		// The activity comes from the launcher intent, so the test follows whichever activity the
		// app declares as its launcher.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		Activity first = screen.get();
		out.println("Launcher screen (" + first.getClass().getSimpleName() + "):");
		print(out, first.getWindow().getDecorView());

		out.println("-> accept the privacy text, OK");
		tap(first.findViewById(R.id.checkBoxAccept));
		tap(first.findViewById(R.id.buttonCopyrightClose2));
		// The OK tap must have asked for permissions; without a request this is null and the next
		// line fails.
		ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
		out.println("-> permissions asked, granted: " + String.join(", ", request.requestedPermissions));
		shadowOf(app).grantPermissions(request.requestedPermissions);
		// A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission reads as
		// granted.
		first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[request.requestedPermissions.length]);
		// The screen checks the permissions again when it comes back to the front
		screen.pause().resume();

		// This is the activity the first screen started after the permissions were granted.
		Intent next = shadowOf(first).getNextStartedActivity();
		for (File folder : new File[] { app.getExternalFilesDirs(null)[0], app.getFilesDir() }) {
			// Total, free and available are all 262144 blocks of 4096 bytes, so each folder shows
			// 1 073 741 824 bytes, all of it free.
			ShadowStatFs.registerStats(folder, FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
		}
		Activity intro = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		out.println("Intro (" + intro.getClass().getSimpleName() + "):");
		print(out, intro.getWindow().getDecorView());

		// The assets are extracted in the background; the licence check answers on the main thread
		AlertDialog gate = null;
		// The wait is bounded at 60 s; if no gate shows by then, gate stays null and null is
		// returned.
		for (long end = System.currentTimeMillis() + 60000; gate == null && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
			if (latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing()) {
				gate = (AlertDialog) latest;
			} else {
				// Sleeping gives the background extraction time to run between idles.
				Thread.sleep(10);
			}
		}
		// This prints every dialog shown so far, not just the gate.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			out.println((dialog == gate ? "Licence gate" : "Dialog") + " (" + dialog.getClass().getSimpleName() + "):");
			for (String text : texts((AlertDialog) dialog)) {
				out.println("  | " + text);
			}
		}
		return gate;
	}

	/**
	 * @return the title, message and button texts of a dialog
	 */
	public static List<String> texts(AlertDialog dialog) {
		List<String> texts = new ArrayList<String>();
		// String.valueOf turns a missing title into "null".
		texts.add(String.valueOf(shadowOf(dialog).getTitle()));
		if (shadowOf(dialog).getMessage() != null && shadowOf(dialog).getMessage().length() > 0) {
			texts.add(shadowOf(dialog).getMessage().toString());
		}
		// The order is positive, neutral, negative; StartTest's expected list depends on it.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0) {
				texts.add("[" + dialog.getButton(which).getText() + "]");
			}
		}
		return texts;
	}

	/** Prints the texts the visible views show. */
	private static void print(PrintStream out, View view) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Each line of a multi-line text is printed on its own line.
			for (String line : ((TextView) view).getText().toString().split("\n")) {
				out.println("  | " + line);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(out, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
