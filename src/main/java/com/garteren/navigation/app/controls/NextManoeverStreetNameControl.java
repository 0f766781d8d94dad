/*
 * Shows the street name of the next manoeuvre when it is within 5000 and gives way to sign-post
 * display. Tapping the view speaks the name through the TTS set with setTTS.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.TTSLifecycle;
import com.garteren.navigation.app.util.StringFormatter;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.SignPostInfo;
import com.garteren.navigation.segin.SignPostArrow;

/**
 * 
 * This control shows the street name of the next maneuver. It is hidden when sign post information is shown.
 * 
 */
public class NextManoeverStreetNameControl extends NavigationControl implements View.OnClickListener {

	private String streetName;

	private TTSLifecycle tts;

	public NextManoeverStreetNameControl(Activity activity) {
		super(activity);
		main = activity.findViewById(R.id.NextManoeuverStreetName);
		main.setOnClickListener(this);
		main.setVisibility(View.INVISIBLE);
	}

	@Override
	public String getName() {
		return "NextManeuverStreetNameControl";
	}

	@Override
	public void onUpdate(NavigationInformation navInfo) {
		super.onUpdate(navInfo);
		main.setVisibility(View.GONE);
		// The view is hidden first and shown only if every check passes: within 5000, and a name
		// that is non-empty both before and after formatting and is not a single space.
		if (navInfo.getRoundedDistToNextManeuver() <= 5000) {
			streetName = navInfo.getNextManeuver().getStreetName();
			if (!streetName.isEmpty()) {
				streetName = StringFormatter.formatStreetName(streetName);
				if (!streetName.isEmpty() && !streetName.equals(" ")) {
					main.setVisibility(View.VISIBLE);
					((TextView) main).setText(streetName);
				}
			}
		}
	}

	@Override
	public void onSignPost(SignPostArrow signPostArrow, SignPostInfo signPostInfo) {
		// Hides the name until the next onUpdate, which may show it again.
		main.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		// Nothing is spoken until setTTS is called. The spoken name is the last one stored, even
		// if that update left the view hidden.
		if (tts != null) {
			tts.speak(streetName);
		}
	}

	public void setTTS(TTSLifecycle tts) {
		this.tts = tts;
	}
}
