package com.garteren.navigation.app.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.DateTimeFormatter;

/**
 * One traffic message (StateTrafficDetails), opened from the list of TrafficActivity, which hands
 * the message's fields over as extras (the BUNDLE_KEY_ constants). Fields the message does not
 * have (no delay, no length, empty texts) are left out.
 */
public class TrafficDetailsActivity extends BaseActivity {

	/** Extra (String): the text of the message. */
	public static final String BUNDLE_KEY_DESCRIPTION = "bundle_key_traffic_description";

	/** Extra (int): the delay the event causes, in seconds. */
	public static final String BUNDLE_KEY_DELAY = "bundle_key_traffic_delay";

	/** Extra (int): the length of the event, in metres. */
	public static final String BUNDLE_KEY_LENGTH = "bundle_key_traffic_length";

	/** Extra (String): the start of the event, as the traffic service gives it. */
	public static final String BUNDLE_KEY_START_TIME = "bundle_key_traffic_start_time";

	/** Extra (String): the end of the event, as the traffic service gives it. */
	public static final String BUNDLE_KEY_END_TIME = "bundle_key_traffic_end_time";

	/** Extra (String): the provider of the message. */
	public static final String BUNDLE_KEY_PROVIDER = "bundle_key_traffic_provider";

	private ActionBar actionBar;

	public TrafficDetailsActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		initActionBar();
		setContentView(R.layout.traffic_details);

		// Null when the screen is started without extras; the getString call below then throws
		// NullPointerException. The extras come from TrafficActivity.showDetails.
		Bundle bundle = getIntent().getExtras();

		TextView description = (TextView) findViewById(R.id.trafficDetailsDescription);
		// The description is not passed through setField, so its view is always shown, even when
		// empty.
		description.setText(bundle.getString(BUNDLE_KEY_DESCRIPTION));

		// getInt gives 0 for a missing key. A delay of 0 or less hides the row; for example, delay
		// 0 means no delay row.
		int delay = bundle.getInt(BUNDLE_KEY_DELAY);
		String delayText = null;
		if (delay > 0) {
			delayText = DateTimeFormatter.formatTimeSpanInSecondsAndMinutesAndHoursValue(delay) + " "
					+ DateTimeFormatter.formatTimeSpanInSecondsAndMinutesAndHoursUnit(delay, this);
		}
		setField(R.id.trafficDetailsDelayRow, R.id.trafficDetailsDelay, delayText);

		int length = bundle.getInt(BUNDLE_KEY_LENGTH);
		// Same rule as the delay: a length of 0 or less, or a missing one, hides the row.
		setField(R.id.trafficDetailsLengthRow, R.id.trafficDetailsLength,
				length > 0 ? DateTimeFormatter.formatDistance(length, false) : null);

		// Start and end are shown as the strings the traffic service gave, without formatting.
		setField(R.id.trafficDetailsStartRow, R.id.trafficDetailsStart, bundle.getString(BUNDLE_KEY_START_TIME));
		setField(R.id.trafficDetailsEndRow, R.id.trafficDetailsEnd, bundle.getString(BUNDLE_KEY_END_TIME));
		setField(R.id.trafficDetailsProviderRow, R.id.trafficDetailsProvider, bundle.getString(BUNDLE_KEY_PROVIDER));
	}

	@Override
	protected void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_traffic_details_title);
	}

	/**
	 * Shows a value in its row, or hides the row when there is no value.
	 */
	private void setField(int rowId, int valueId, String value) {
		// Null and "" both hide the row. The value view is written only when the row stays
		// visible.
		if (value == null || value.length() == 0) {
			findViewById(rowId).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(valueId)).setText(value);
		}
	}
}
