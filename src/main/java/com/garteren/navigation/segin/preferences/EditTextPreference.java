/*
 * Extends the platform text preference so that a styled integer attribute picks the keyboard input
 * type, and so that kinds 4 and 5 turn typed numbers into two-decimal stored text plus a summary
 * built by MetricFormatter. setText is the central path: it normalizes the text, may replace the
 * summary, then stores and notifies; onDependencyChanged sends the saved string back through it.
 * Unit factors and names come from NavigationSDK, and the dialog title stays null until
 * setDialogHeaderInformation runs.
 */
package com.garteren.navigation.segin.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.MetricFormatter;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class EditTextPreference extends android.preference.EditTextPreference {

	int ptvInput = 0;
	double localizedLengthFactor = 0.0;
	double localizedWeightFactor = 0.0;
	private String headerTitle;
	DecimalFormat df = new DecimalFormat("###.##");

	public EditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A throw skips the rest of this block, so any factor not yet assigned keeps 0.0.
		try {
			localizedLengthFactor = NavigationSDK.getLocalizedUnitValue(1, false, 1.0);
			localizedWeightFactor = NavigationSDK.getLocalizedUnitValue(3, false, 1.0);
		} catch (NavigationException e1) {
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextPreference);
		// Reads index 0 of the styleable array, defaulting to 0 (text input); ptvInput also picks
		// the branch in setText and the factor in localizedToMetric.
		ptvInput = a.getInteger(0, 0);

		switch (ptvInput) {
		case 0:
			getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case 1:
			getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			break;
		case 2:
			getEditText().setInputType(InputType.TYPE_CLASS_DATETIME);
			break;
		case 3:
			getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case 4:
			getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case 5:
			getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
			break;
		default:
			getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		}
		a.recycle();
	}

	public EditTextPreference(Context context) {
		super(context);
	}

	@Override
	public CharSequence getSummary() {
		final String text = getText();
		final CharSequence summary = super.getSummary();
		// The summary acts as a format pattern filled with the text, e.g. pattern "%s t" and text
		// "2.50" give "2.50 t"; if either is missing the result is null.
		if (summary == null || text == null) {
			return null;
		} else {
			return String.format(summary.toString(), text);
		}
	}

	@Override
	public void setText(String text) {
		String summary = null;

		// Only this exact input-type value gets plain two-decimal formatting, and empty input is
		// stored as "0".
		if (getEditText().getInputType() == 8194) {

			if (!text.isEmpty()) {
				text = formatText(text);
			} else {
				text = "0";
			}

		} else if (ptvInput == 4 || ptvInput == 5) {

			// The typed value is parsed and divided by the unit factor, and both numbers feed the
			// summary; the stored text keeps the entered value, so "2.5" is stored as "2.50".
			if (!text.isEmpty()) {
				double aux = formattedTextToDouble(text);
				double value = localizedToMetric(aux);

				if (ptvInput == 4) {
					summary = MetricFormatter.buildProfileMetricString(isUSMetric(), aux, value, getCurrentMetricHeightUnit(), true, false);
					text = formatText(Double.toString(aux));
				} else {
					text = formatText(Double.toString(aux));
					summary = MetricFormatter.buildProfileMetricString(isUSMetric(), aux, value, getCurrentMetricWeightUnit(), false, false);
				}

			} else {
				text = "0";
				summary = "0";
			}

			super.setSummary(summary);

		}

		// Runs for every kind after any normalization; notifyChanged refreshes the displayed text
		// and summary.
		super.setText(text);
		notifyChanged();
	}

	private double localizedToMetric(double localizedValue) {
		double metricToLocalizedValue = 0.0;
		if (ptvInput == 4) {
			metricToLocalizedValue = localizedValue / localizedLengthFactor;
		} else {
			metricToLocalizedValue = localizedValue / localizedWeightFactor;
		}
		return metricToLocalizedValue;
	}

	/**
	 * Dashed text counts only in the digits-dash-digits form, such as "5-11", which goes to
	 * MetricFormatter.feetToDouble; other dashed text, including "-3", and unparsable text both
	 * give 0.0.
	 */
	private double formattedTextToDouble(String text) {
		double value = 0.0;

		if (text.contains("-")) {
			if (text.matches("[0-9]+-[0-9]*")) {
				value = MetricFormatter.feetToDouble(text);
			}
		} else {
			try {
				value = Double.valueOf(text).doubleValue();
			} catch (NumberFormatException e) {
				value = 0.0;
			}
		}
		return value;
	}

	/**
	 * Parses with English rules, so "3.456" gives "3.46" and "1,234.5" gives "1234.50"; a parse
	 * failure gives "0".
	 */
	private String formatText(String text) {
		Number value = null;
		String formatedText = null;
		NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);

		try {
			value = format.parse(text);
			formatedText = String.format(Locale.ENGLISH, "%.2f", value.doubleValue());
		} catch (ParseException e) {
			formatedText = "0";
			e.printStackTrace();
		}

		return formatedText;
	}

	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		super.onDependencyChanged(dependency, disableDependent);
		// Reloads the saved string, or empty if none, so that setText rebuilds the text and
		// summary.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		String value = sharedPref.getString(getKey(), "");
		setText(value);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(headerTitle);
		super.onPrepareDialogBuilder(builder);
	}
	
	public void setDialogHeaderInformation(String unit) {
		headerTitle = this.getTitle().toString();

		headerTitle += " " + unit;
	}

	/**
	 * True only when the stored "system_metric" value is "MiUs"; a missing setting counts as "Km".
	 */
	private boolean isUSMetric() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		final String metricUnits = sharedPref.getString("system_metric", "Km");

		if (metricUnits.equals("MiUs"))
			return true;

		return false;
	}

	/**
	 * Returns "m" if the SDK call throws.
	 */
	public String getCurrentMetricHeightUnit() {
		String height = "m";
		try {
			height = NavigationSDK.getLocalizedUnitName(1, false);
		} catch (NavigationException e) {
			e.printStackTrace();
		}
		return height;
	}

	/**
	 * Returns "t" if the SDK call throws.
	 */
	public String getCurrentMetricWeightUnit() {
		String weight = "t";
		try {
			weight = NavigationSDK.getLocalizedUnitName(3, false);
		} catch (NavigationException e) {
			e.printStackTrace();
		}
		return weight;
	}
}
