/*
 * Holds pending user hints for a UI that polls them: a small sign that stays visible until a
 * deadline, a big sign that is reported once per show call, and an optional dialog description
 * that is built once. The show methods only record text, timing and colours. The two
 * getUserHint*Show getters also clear their flags, the small one on expiry and the big one on
 * first read, so a caller checks the flag first and then reads the matching text, icon and colour
 * getters.
 */
package com.garteren.navigation.segin;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;

import com.garteren.navigation.app.dialog.DialogParams;

import java.util.Calendar;

public class UserHintHelper {
	//Attribute:
	private boolean userHintSmallSignShow = false;
	private boolean userHintBigSignShow = false;

	private int userHintSmallSignShowUntil = 0;
	private int userHintBigSignDuration = 0;
	private String userHintSmallSignText = "";
	private String userHintBigSignText = "";
	private String userHintBigSignIcon = null;
	private int userHintBigSignColorSign = Color.BLACK;
	private int userHintBigSignColorText = Color.WHITE;

	private DialogParams modal = null;

	UserHintHelper() {

	}

	// User Hint Small Sign:
	// ======================
	public void showUserHintSmallSign(String text, int duration) {
		userHintSmallSignShow = true;
		// The deadline is the current clock in milliseconds, cast to int, plus the duration, so
		// duration is in milliseconds. getUserHintSmallSignShow compares against the same int-cast
		// clock.
		userHintSmallSignShowUntil = (int) Calendar.getInstance()
				.getTimeInMillis() + duration;
		this.userHintSmallSignText = text;
	}

	// User Hint Big Sign:
	// ====================
	public void showUserHintBigSign(String text, int duration, String icon,
			int colorSign, int colorText) {
		userHintBigSignShow = true;
		userHintBigSignDuration = duration;

		userHintBigSignText = text;
		userHintBigSignIcon = icon;
		userHintBigSignColorSign = colorSign;
		userHintBigSignColorText = colorText;
	}

	// Getter:
	// ========
	public boolean getUserHintSmallSignShow() {
		// The flag stays true until the deadline passes and is then reset. Example: show at clock
		// 1000 with duration 3000 gives true on every poll until the clock exceeds 4000, then
		// false.
		if (!userHintSmallSignShow
				|| userHintSmallSignShowUntil < (int) Calendar.getInstance()
						.getTimeInMillis()) {
			userHintSmallSignShow = false;
			userHintSmallSignShowUntil = 0;
			return false;
		}

		return userHintSmallSignShow;
	}

	/**
	 * The flag is cleared on read, so only the first call after showUserHintBigSign returns true
	 * and later polls return false until the next show.
	 */
	public boolean getUserHintBigSignShow() {
		boolean shouldShow = userHintBigSignShow;
		userHintBigSignShow = false;
		return shouldShow;
	}

	public String getUserHintSmallSignText() {
		return userHintSmallSignText;
	}

	public String getUserHintBigSignText() {
		return userHintBigSignText;
	}

	public String getUserHintBigSignIcon() {
		return userHintBigSignIcon;
	}

	public int getUserHintBigSignColorSign() {
		return userHintBigSignColorSign;
	}

	public int getUserHintBigSignColorText() {
		return userHintBigSignColorText;
	}

	// Modal
	// ======
	public void setModal(DialogParams modal) {
		this.modal = modal;
	}

	/**
	 * Builds the dialog from the stored params and clears them, so each setModal yields at most
	 * one dialog. Returns null when nothing is pending; showing the returned dialog is left to the
	 * caller.
	 */
	public AlertDialog showModal(Context context) {
		if (modal != null) {
			AlertDialog dialog = modal.build(context);
			modal = null;
			return dialog;
		} else {
			return null;
		}
	}

	public int getUserHintBigSignDuration() {
		return userHintBigSignDuration;
	}
}
