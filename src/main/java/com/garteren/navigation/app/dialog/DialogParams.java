package com.garteren.navigation.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garteren.navigation.app.util.AlertDialogFactory;

/**
 * The content of a modal dialog (title, message, up to three buttons, a dismiss listener), kept
 * until an activity can show it: the remote interface sets it on the UserHintHelper and the map
 * screen builds it with {@link #build(Context)}.
 */
public class DialogParams {
	private String title;
	private String message;
	private String positiveBtnText;
	private DialogInterface.OnClickListener positiveBtnListener;
	private String negativeBtnText;
	private DialogInterface.OnClickListener negativeBtnListener;
	private String neutralBtnText;
	private DialogInterface.OnClickListener neutralBtnListener;
	private DialogInterface.OnDismissListener onDismissListener;

	/**
	 * @param title
	 *            Title of the dialog
	 * @param message
	 *            Message of the dialog
	 */
	public DialogParams(String title, String message) {
		// At first no button is set, so a dialog built now shows only the title and message.
		this.title = title;
		this.message = message;
	}

	/**
	 * Adds the positive button
	 * 
	 * @param text
	 *            Text of the button
	 * @param listener
	 *            Called when the button is clicked
	 */
	public void setPositiveBtn(String text, DialogInterface.OnClickListener listener) {
		// Calling this again replaces the earlier text and listener. A null text leaves the button
		// out of the built dialog.
		this.positiveBtnText = text;
		this.positiveBtnListener = listener;
	}

	/**
	 * Adds the negative button
	 * 
	 * @param text
	 *            Text of the button
	 * @param listener
	 *            Called when the button is clicked
	 */
	public void setNegativeBtn(String text, DialogInterface.OnClickListener listener) {
		// This follows the same rule as setPositiveBtn.
		this.negativeBtnText = text;
		this.negativeBtnListener = listener;
	}

	/**
	 * Adds the neutral button
	 * 
	 * @param text
	 *            Text of the button
	 * @param listener
	 *            Called when the button is clicked
	 */
	public void setNeutralBtn(String text, DialogInterface.OnClickListener listener) {
		this.neutralBtnText = text;
		this.neutralBtnListener = listener;
	}

	/**
	 * Sets the listener called when the dialog is dismissed
	 * 
	 * @param listener
	 *            The listener
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.onDismissListener = listener;
	}

	/**
	 * Builds the dialog; it is not shown yet.
	 * 
	 * @param context
	 *            The activity that will show the dialog
	 * @return The dialog
	 */
	public AlertDialog build(Context context) {
		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(context, title, message);

		// A button whose text was never set is left out.
		if (positiveBtnText != null)
			builder.setPositiveButton(positiveBtnText, positiveBtnListener);
		if (negativeBtnText != null)
			builder.setNegativeButton(negativeBtnText, negativeBtnListener);
		if (neutralBtnText != null)
			builder.setNeutralButton(neutralBtnText, neutralBtnListener);
		// A null listener leaves the dialog without a dismiss listener.
		builder.setOnDismissListener(onDismissListener);

		// Each call builds a new dialog from the same values, and those dialogs share the
		// listeners.
		return builder.create();
	}
}
