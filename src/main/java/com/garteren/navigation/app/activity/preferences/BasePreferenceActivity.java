package com.garteren.navigation.app.activity.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.app.activity.OnMenuClosed;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StateID;

/**
 * Base of the preference screens that are built from XML (addPreferencesFromResource). It is a
 * PreferenceActivity with the AppCompat action bar (through an AppCompatDelegate), and does what
 * BaseActivity does for the other screens: the kernel check, the registration as the kernel's
 * current activity and the standard close menu.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity implements OnMenuClosed {

	/** Whether the action bar shows the standard close menu (R.menu.standard_menu). */
	private final boolean showStandardMenu;

	/**
	 * Created on first use by getDelegate(). Every use of the delegate goes through that method.
	 */
	private AppCompatDelegate delegate;

	/**
	 * @param showStandardMenu true if the action bar shows the standard close menu
	 */
	public BasePreferenceActivity(boolean showStandardMenu) {
		this.showStandardMenu = showStandardMenu;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// AppCompatDelegate needs installViewFactory and its own onCreate before super.onCreate
		// inflates any views.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);

		// When the kernel is missing, the screen starts over and onAfterKernelCheck is skipped, so
		// no preferences are loaded in that case.
		if (BaseActivity.startOverWithoutKernel(this)) {
			return;
		}

		onAfterKernelCheck(savedInstanceState);
	}

	/**
	 * Called from onCreate once the kernel check has passed. Subclasses add their preferences here.
	 *
	 * @param savedInstanceState the state handed to onCreate
	 */
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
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
	 * @return the AppCompat action bar of this screen
	 */
	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	/**
	 * Lets the list of preferences redraw all its rows with the current values (needed when the
	 * screen comes back, after a value was changed elsewhere).
	 */
	protected void HACKRefreshPreferenceListAdapterToAvoidNPFLEX958() {
		((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes this screen the kernel's current activity while it is in front. onPause and
		// onDestroy report the change back to the kernel.
		Kernel.getInstance().setCurrentActivity(this);
		// Kernel.RequestAction disabled this screen when it opened the next one.
		BaseActivity.enableDisableActivity(this, true);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Kernel.getInstance().setCurrentActivityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		Kernel.getInstance().unsetCurrentActivity(this);
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Forwards the title to the delegate so the AppCompat action bar shows it.
		getDelegate().setTitle(title);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		// All content goes through the delegate so it is laid out below the AppCompat action bar.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without the flag, the action bar gets no close menu, and only the platform's items
		// remain.
		if (showStandardMenu) {
			getMenuInflater().inflate(R.menu.standard_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// BaseActivity handles the standard menu items first. Any other item goes to the platform.
		return BaseActivity.onStandardMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Closes the screen and returns to the map.
	 */
	@Override
	public void onMenuCloseButtonClicked() {
		Kernel.getInstance().RequestAction(StateID.StateMapView, this);
	}

	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			// The delegate is created without an AppCompatCallback, and this activity stays its
			// host for the window and action bar.
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}
}
