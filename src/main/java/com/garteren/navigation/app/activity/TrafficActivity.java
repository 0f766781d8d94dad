package com.garteren.navigation.app.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.TrafficAdapter;
import com.garteren.navigation.sdk.TrafficSearchResult;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.StateID;

/**
 * The traffic messages on the route (StateTraffic), opened from the traffic bar of the map. The
 * list is filled by the traffic adapter from the traffic info service; it follows the guidance
 * (through the lifecycle listener calls) and the traffic service while the screen is shown. A
 * message opens its details (StateTrafficDetails).
 */
public class TrafficActivity extends LifecycleNotifierActivity {

	/** Tag of this screen's registration of the adapter with the traffic info service. */
	private static final long TRAFFIC_LISTENER_TAG = 3853L;

	private ActionBar actionBar;
	private TrafficAdapter adapter;

	public TrafficActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		// The adapter listens to the guidance from the CREATE call on, so it is added before the
		// base class sends it.
		adapter = TrafficAdapter.createAdapter(this);
		addLifecycleListener(adapter);

		super.onAfterKernelCheck(savedInstanceState);

		initActionBar();
		setContentView(R.layout.traffic);

		ListView listView = (ListView) findViewById(R.id.trafficList);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks that arrive while another screen or dialog is being opened over this one
				// are ignored. A second tap before the details open is dropped.
				if (BaseActivity.isActivityEnabled(TrafficActivity.this)) {
					showDetails((TrafficSearchResult) adapter.getItem(position));
				}
			}
		});
	}

	@Override
	protected void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_traffic_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// New, changed or removed messages refresh the list while it is shown.
		Kernel.getInstance().getTrafficInfoService().addTrafficInfoServiceListener(adapter, TRAFFIC_LISTENER_TAG);
		// The listener was removed while paused, so changes made in the meantime were not
		// delivered; the list is redrawn on every resume.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removed with the same adapter and tag as added in onResume, so the service holds no
		// listener for this screen while it is in the background.
		Kernel.getInstance().getTrafficInfoService().removeTrafficInfoServiceListener(adapter, TRAFFIC_LISTENER_TAG);
	}

	/**
	 * Opens the details of a message, handing its fields over as extras.
	 */
	private void showDetails(TrafficSearchResult item) {
		// The list may have changed since the row was drawn.
		if (item == null) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString(TrafficDetailsActivity.BUNDLE_KEY_DESCRIPTION, item.getDescription());
		// Delay and length go out as ints; the details screen treats 0 as "none" and hides the
		// row.
		bundle.putInt(TrafficDetailsActivity.BUNDLE_KEY_DELAY, item.getDelay());
		bundle.putInt(TrafficDetailsActivity.BUNDLE_KEY_LENGTH, item.getEventLength());
		bundle.putString(TrafficDetailsActivity.BUNDLE_KEY_START_TIME, item.getStartTime());
		bundle.putString(TrafficDetailsActivity.BUNDLE_KEY_END_TIME, item.getEndTime());
		bundle.putString(TrafficDetailsActivity.BUNDLE_KEY_PROVIDER, item.getProviderName());
		// The keys must match those read by TrafficDetailsActivity; the kernel opens
		// StateTrafficDetails with this bundle.
		Kernel.getInstance().RequestAction(StateID.StateTrafficDetails, this, bundle);
	}
}
