/*
 * Shows a large user hint with an icon, text and colours taken from the kernel's user hint helper.
 * On each GPS update it checks the helper; when a hint is due, it applies the helper's values,
 * shows the control and restarts the countdown. When the countdown ends, the progress bar and the
 * hint are hidden again.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.UserHintHelper;

/**
 * The control for user hints. <br>
 * Shows the user hint with an icon and the text,
 * if {@link UserHintHelper} reports that a hint should be shown.
 *
 * @see UserHintHelper
 * @see UserHintHelper#getUserHintBigSignShow()
 * @see UserHintHelper#getUserHintBigSignIcon()
 * @see UserHintHelper#getUserHintBigSignText()
 * @see UserHintHelper#getUserHintBigSignColorText()
 * @see UserHintHelper#getUserHintBigSignColorSign()
 * @see UserHintHelper#getUserHintBigSignDuration()
 */
public class UserHintControl extends BaseMsgControl {
	/**
	 * Set from the helper each time a hint is shown; the base class reads it through
	 * getVisibleDurationInMilliSeconds for the countdown.
	 */
	private int visibleDurationInMilliSeconds;
	private boolean showMiniTextBelowBitmap = false;

	public UserHintControl(Activity activity) {
		super(activity,
				R.id.UserHint_Main, R.id.UserHint_Text,
				R.id.UserHint_Btn, R.id.UserHint_ProgressBar);

		hide(true);
	}

	@Override
	protected void onCountDownFinished() {
		hideProgressBar();
		hide(true);
	}

	@Override
	protected int getVisibleDurationInMilliSeconds() {
		return visibleDurationInMilliSeconds;
	}

	@Override
	public void onGPS(GPSData info) {
		if (Kernel.getInstance().getUserHintHelper().getUserHintBigSignShow()) {
			showUserHint();
		}
		super.onGPS(info);
	}

	private void showUserHint() {
		UserHintHelper userHintHelper = Kernel.getInstance().getUserHintHelper();

		visibleDurationInMilliSeconds = userHintHelper.getUserHintBigSignDuration();

		// OR with 0xff000000 forces full alpha, so 0x00336699 becomes 0xff336699 and the colour is
		// never transparent.
		setTextColor(userHintHelper.getUserHintBigSignColorText() | (0xff000000));
		setBgColor(userHintHelper.getUserHintBigSignColorSign() | (0xff000000));

		updateButtonDrawable(userHintHelper.getUserHintBigSignIcon());
		updateMessage(userHintHelper.getUserHintBigSignText());

		// make the hint at least as high as the maneuver container
		RelativeLayout manLayout = (RelativeLayout) getActivity().findViewById(R.id.Manover_Container);
		if (manLayout != null) {
			int height = manLayout.getHeight();
			if (main != null) {
				ViewGroup.LayoutParams lp = main.getLayoutParams();
				// A negative layout constant such as WRAP_CONTENT (-2) is replaced by the
				// container's measured height, because any height of 0 or more is larger.
				lp.height = Math.max(lp.height, height);
				main.setLayoutParams(lp);
			}
		}

		show();
		// Resetting here restarts the full duration whenever a new hint is shown while another is
		// still visible.
		resetCountDown();
	}

	private void updateButtonDrawable(String iconName) {
		// The icon name is treated as a file path; when it cannot be decoded, one known name gets
		// its bundled drawable and any other name gets the generic message icon.
		Bitmap b = BitmapFactory.decodeFile(iconName);
		if (b != null) {
			// Gives the bitmap the screen density so it is drawn at the intended size instead of
			// being rescaled.
			b.setDensity(getActivity().getResources().getDisplayMetrics().densityDpi);
			updateButtonDrawable(new BitmapDrawable(getActivity().getResources(), b), showMiniTextBelowBitmap);
		} else {
			if (iconName.equals("buttonbar_station"))
				updateButtonDrawable(R.drawable.buttonbar_station, showMiniTextBelowBitmap);
			else {
				updateButtonDrawable(R.drawable.buttonbar_rimessage, showMiniTextBelowBitmap);
			}
		}
		// The field is never set to true in this class, so the button text is always cleared.
		if (!showMiniTextBelowBitmap)
			btn.setText(null);
	}

	@Override
	public String getName() {
		return "UserHintControl";
	}
}
