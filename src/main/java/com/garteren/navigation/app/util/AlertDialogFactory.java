/*
 * Creates alert dialogs and their builders with the PTV_Style_Dialog theme applied, by wrapping
 * the caller's context in a ContextThemeWrapper; overloads accept the title and message as text or
 * as resource ids.
 */
package com.garteren.navigation.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import com.garteren.navigation.app.R;

public class AlertDialogFactory {

	public static AlertDialog.Builder createAlertDialogBuilder(Context context)
	{
		return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.PTV_Style_Dialog));
	}
	
	public static AlertDialog.Builder createAlertDialogBuilder(Context context, CharSequence title, CharSequence message)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.PTV_Style_Dialog));
		b.setTitle(title);
		b.setMessage(message);
		return b;
	}
	
	public static AlertDialog.Builder createAlertDialogBuilder(Context context, int title, int message)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.PTV_Style_Dialog));
		b.setTitle(title);
		// The message id is resolved here with context.getString, while the title id goes straight
		// to setTitle.
		b.setMessage(context.getString(message));
		return b;
	}
	
	public static AlertDialog createAlertDialog(Context context, CharSequence title, CharSequence message, boolean notCancelable)
	{
		// The dialog is created but not shown; the caller shows it.
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.PTV_Style_Dialog)).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
	
		// A false argument leaves the dialog's default cancelable setting untouched rather than
		// forcing it on.
		if(notCancelable) {
			dialog.setCancelable(false);
		}
		
		return dialog;
	}
	
	public static AlertDialog createAlertDialog(Context context, int title, int message, boolean notCancelable)
	{
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.PTV_Style_Dialog)).create();
		dialog.setTitle(title);
		dialog.setMessage(context.getString(message));
	
		if(notCancelable) {
			dialog.setCancelable(false);
		}
		
		return dialog;
	}
}
