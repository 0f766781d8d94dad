package com.garteren.navigation.app.activity;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base of the screens built around a list. The layout they set holds a ListView with the id
 * android.R.id.list.
 */
public abstract class BaseListActivity extends BaseActivity {

	/**
	 * @param showStandardMenu true if the action bar shows the standard close menu
	 */
	public BaseListActivity(boolean showStandardMenu) {
		super(showStandardMenu);
	}

	/**
	 * @return the list (android.R.id.list) of the current layout, or null if there is none yet
	 */
	public ListView getListView() {
		// Null before setContentView or when the layout has no android.R.id.list. setListAdapter
		// then throws NullPointerException.
		return (ListView) findViewById(android.R.id.list);
	}

	/**
	 * Sets the adapter of the list.
	 *
	 * @param adapter the adapter
	 */
	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}
