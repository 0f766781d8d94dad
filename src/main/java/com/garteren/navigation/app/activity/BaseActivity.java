package com.garteren.navigation.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.ri.ExtappBarService;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StateID;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. Before a screen builds its content it checks that the navigation
 * kernel is initialised (after the process was killed it is not) and otherwise sends the user back
 * to the IntroActivity. It registers the screen as the kernel's current activity, shows the
 * standard close menu, tracks open dialogs and offers the enable/disable helpers used while another
 * screen or a modal dialog is opened.
 */
public abstract class BaseActivity extends AppCompatActivity implements OnMenuClosed {

	/** Whether the action bar shows the standard close menu (R.menu.standard_menu). */
	private final boolean showStandardMenu;

	/** Dialogs shown by this screen; the ones still open are dismissed when it is destroyed. */
	private final List<Dialog> dialogs = new ArrayList<Dialog>();

	/** The bar of an external app, started while this screen is in the foreground. */
	protected ExtappBarService extappBarService;

	/**
	 * @param showStandardMenu true if the action bar shows the standard close menu; the map
	 *            (MainActivity), the intro and the route overview, which brings its own menu, pass
	 *            false
	 */
	public BaseActivity(boolean showStandardMenu) {
		this.showStandardMenu = showStandardMenu;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before the kernel check, so the field is set whatever the check decides.
		extappBarService = new ExtappBarService(this);

		// The start-over runs only for screens that need the kernel. When it finishes the screen,
		// onAfterKernelCheck is skipped, so no subclass builds its content without a kernel.
		if (needsKernelInitialization(savedInstanceState) && startOverWithoutKernel(this)) {
			return;
		}

		onAfterKernelCheck(savedInstanceState);
	}

	/**
	 * Called from onCreate once the kernel check has passed. Subclasses build their content here
	 * instead of in onCreate.
	 *
	 * @param savedInstanceState the state handed to onCreate
	 */
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
	}

	/**
	 * Tells whether this screen needs an initialised kernel. Screens that run before the kernel
	 * exists return false.
	 *
	 * @param savedInstanceState the state handed to onCreate
	 * @return true (default) if the user is sent to the intro while the kernel is not initialised
	 */
	protected boolean needsKernelInitialization(Bundle savedInstanceState) {
		return true;
	}

	/**
	 * Sets up the action bar. Subclasses call it from onAfterKernelCheck; the base does nothing.
	 */
	protected void initActionBar() {
	}

	/**
	 * Shows the application icon in the action bar.
	 */
	protected void setActionBarDefaultApplicationIcon() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(getApplicationInfo().icon);
	}

	/**
	 * Shows the application name as the action bar title.
	 */
	protected void setActionBarDefaultApplicationTitle() {
		getSupportActionBar().setTitle(R.string.general_appName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume. onPause marks the screen paused and onDestroy unsets it, so the
		// kernel follows whichever screen is in front.
		Kernel.getInstance().setCurrentActivity(this);
		// Kernel.RequestAction disabled this screen when it opened the next one.
		enableDisableActivity(this, true);
		extappBarService.start();
		extappBarService.refreshView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Kernel.getInstance().setCurrentActivityPaused(this);
		// Pairs with start() in onResume, so the bar runs only while this screen is in the
		// foreground.
		extappBarService.stop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		extappBarService.refreshView();
	}

	@Override
	protected void onDestroy() {
		// Open dialogs are dismissed before super.onDestroy. A dialog still showing on a destroyed
		// activity leaks its window. Dialogs already closed are just dropped with the list.
		for (Dialog dialog : dialogs) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		dialogs.clear();
		Kernel.getInstance().unsetCurrentActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (showStandardMenu) {
			getMenuInflater().inflate(R.menu.standard_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home and close items are handled here first; any other item goes to the superclass.
		return onStandardMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Closes the screen and returns to the map.
	 */
	@Override
	public void onMenuCloseButtonClicked() {
		Kernel.getInstance().RequestAction(StateID.StateMapView, this);
	}

	/**
	 * Remembers a dialog shown by this screen, so that it is dismissed when the screen is
	 * destroyed.
	 *
	 * @param dialog the dialog
	 */
	public void addDialog(Dialog dialog) {
		dialogs.add(dialog);
	}

	/**
	 * Tells the user that the disk is full.
	 *
	 * @param title resource id of the dialog title
	 * @param finish true to finish this screen when the user confirms the message
	 */
	public void handleDiskFullError(int title, final boolean finish) {
		AlertDialog dialog = AlertDialogFactory.createAlertDialog(this, title,
				R.string.popup_app_diskFull_message, false);

		// finish is final so the listener can read it; the screen finishes only after the user
		// confirms.
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.general_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface aDialog, int aChoiche) {
				aDialog.dismiss();
				if (finish) {
					finish();
				}
			}
		});

		// Showing a dialog on a finishing activity would fail, so the error is then skipped
		// silently.
		if (!isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * @return the locale the user chose (preference "system_locale"), or "" if none was chosen
	 */
	protected String getLocaleStringFromPreferences() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String localeStr = sp.getString("system_locale", "");
		return localeStr;
	}

	/**
	 * After the process was killed the system recreates the last screen, but the kernel was never
	 * prepared in the new process: the screen then finishes and the app starts over at the intro.
	 *
	 * @param activity the screen being created
	 * @return true if the kernel is not initialised and the screen finishes
	 */
	public static boolean startOverWithoutKernel(Activity activity) {
		if (Kernel.getInstance().isInitialized()) {
			return false;
		}
		Intent intent = new Intent(activity, IntroActivity.class);
		// FLAG_ACTIVITY_CLEAR_TASK takes effect only together with NEW_TASK. It empties the task,
		// so the intro becomes its only screen and back does not return to the screens the system
		// recreated.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		// This screen finishes as well; the true result makes onCreate return before
		// onAfterKernelCheck.
		activity.finish();
		return true;
	}

	/**
	 * Handles the action bar's home button (back) and the standard close menu.
	 *
	 * @param activity the screen whose menu item was selected
	 * @param item the item
	 * @return true if the item was one of these
	 */
	public static <T extends Activity & OnMenuClosed> boolean onStandardMenuItemSelected(T activity, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home (up) button acts like back rather than opening a parent screen.
			activity.onBackPressed();
			return true;
		case R.id.menu_standard_close:
			activity.onMenuCloseButtonClicked();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Tells whether an activity is enabled, i.e. no other screen or modal dialog was opened over
	 * it. Click handlers use this to ignore clicks in the meantime.
	 *
	 * @param activity the activity
	 * @return true if it is enabled
	 */
	public static boolean isActivityEnabled(Activity activity) {
		// Reads only the flag set by enableDisableActivity; the states of the child views are not
		// consulted.
		return activity.findViewById(android.R.id.content).isEnabled();
	}

	/**
	 * Enables or disables an activity: the state is kept on its content view (android.R.id.content)
	 * only, so the enabled state of the views inside is left as the screen set it.
	 *
	 * @param activity the activity
	 * @param enable true to enable, false to disable
	 */
	public static void enableDisableActivity(Activity activity, boolean enable) {
		activity.findViewById(android.R.id.content).setEnabled(enable);
	}

	/**
	 * Enables or disables a view and all views inside it.
	 *
	 * @param view the view
	 * @param enabled true to enable, false to disable
	 */
	public static void setViewEnabled(View view, boolean enabled) {
		// Every descendant is overwritten, so earlier individual enabled states inside the view
		// are lost.
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setViewEnabled(group.getChildAt(i), enabled);
			}
		}
	}
}
