/*
 * Dialog preference that edits one integer with a seek bar running from 0 to maxValue. The dialog
 * shows the current number with an optional suffix above the bar and the range ends on either side
 * of it. The view is built in code each time the dialog opens: it reloads the persisted value and
 * remembers it as oldValue. Every move of the bar persists the new number and reports it at once.
 * Cancelling writes oldValue back, so only a positive close keeps the changes.
 */
package com.garteren.navigation.segin.preferences;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private String message;
	
	private Context context;
	private SeekBar seekBar;
	private TextView valueText;
	private TextView descriptionText;
	private TextView minTextView;
	private TextView maxTextView;
	
	/**
	 * Value applied to the bar when the dialog opens; it is reloaded from storage there. Moving
	 * the bar persists the new number but leaves this field unchanged.
	 */
	private int value;
	/**
	 * Value at the time the dialog view was built; onDialogClosed writes it back on cancel.
	 */
	private int oldValue;
	/**
	 * Upper end of the bar; the lower end is the SeekBar's fixed 0, matching the "0" label.
	 */
	private int maxValue;
	/**
	 * Fallback for getPersistedInt when nothing is stored; this is separate from the default
	 * passed to onSetInitialValue.
	 */
	private int defaultValue = 0;
	
	private String suffix;
	
	/******************************************************************************/
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/******************************************************************************/
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public int getValue() {
		return value;
	}

	
	
	public void setValue(int value) {
		this.value = value;
	}
	
	public void setDefaultValue(int dfv){
		this.defaultValue = dfv;
	}
	
	public int getDefaultValue(){
		return this.defaultValue;
	}
	
	
	public String getSuffix() {
		if(suffix != null) {
			return suffix;
		} else {
			return "";
		}
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	
	
	/******************************************************************************/
	
	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		
		LinearLayout seekBarAndTextLayout = new LinearLayout(context);
		seekBarAndTextLayout.setOrientation(LinearLayout.HORIZONTAL);
		seekBarAndTextLayout.setPadding(18, 6, 18, 6);
		
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);
		
		descriptionText = new TextView(context);
		descriptionText.setPadding(18, 6, 18, 6);
		if(Build.VERSION.SDK_INT < 11) //workaround for dark background
			descriptionText.setTextColor(Color.WHITE);
		
		if(message != null) {
			descriptionText.setText(this.message);
		}
		layout.addView(descriptionText);
		
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(32 - 4);
		if(Build.VERSION.SDK_INT < 11) //workaround for dark background
			valueText.setTextColor(Color.WHITE);
		
		params = 
				new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.FILL_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		layout.addView(valueText, params);
		
		// TextView for min value
		minTextView = new TextView(context);
		minTextView.setTextSize(20);
		
		// TextView for max value
		maxTextView = new TextView(context);
		maxTextView.setTextSize(20);
		
		// workaround for dark background
		if(Build.VERSION.SDK_INT < 11) {
			minTextView.setTextColor(Color.WHITE);
			maxTextView.setTextColor(Color.WHITE);
		}
		
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        
        seekBarAndTextLayout.addView(minTextView, 
        		new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.WRAP_CONTENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT));
        
        // zero width, the weight lets the seek bar fill the remaining space
        seekBarAndTextLayout.addView(seekBar, 
        		new LinearLayout.LayoutParams(
        				0,
        				LinearLayout.LayoutParams.WRAP_CONTENT,
        				1f));
        
        seekBarAndTextLayout.addView(maxTextView, 
        		new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.WRAP_CONTENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT));
        
        layout.addView(
        		seekBarAndTextLayout, 
        		new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.FILL_PARENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The persisted value replaces anything set through setValue or setProgress before the
		// dialog opened, and it becomes the point a cancel returns to.
		if (shouldPersist())
			this.value = getPersistedInt(defaultValue);

		this.oldValue = this.value;
		// Max is set before progress so that values above the SeekBar's default maximum of 100 are
		// not clamped.
		this.seekBar.setMax(maxValue);
		this.seekBar.setProgress(value);
		if(Build.VERSION.SDK_INT < 11) //workaround for dark background
			this.seekBar.setPadding(5, 0, 5, 0);
        
		return layout;
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// Range and value are applied again on each bind, and the end labels are filled here
		// because maxValue can change between openings.
		this.seekBar.setMax(maxValue);
		this.seekBar.setProgress(value);

		// fill the min and max textviews
		minTextView.setText("0");
		maxTextView.setText(String.valueOf(maxValue));
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// On restore, the persisted int is read, or 0 is used when not persisting; otherwise the
		// supplied default is cast to Integer and unboxed.
		super.onSetInitialValue(restore, defaultValue);
		if (restore) 
			value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
		else 
			value = (Integer)defaultValue;
	}
	
	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		String t = String.valueOf(value);
	    valueText.setText(this.suffix == null ? t : t.concat(this.suffix));
	    if (shouldPersist())
	    	persistInt(value);
	    callChangeListener(Integer.valueOf(value));
	}
	
	/**
	 * Can be called before the dialog exists; the value then waits in the field and is applied
	 * when the view is created, unless a persisted value replaces it.
	 */
	public void setProgress(int progress){
		this.value = progress;
		if(this.seekBar != null){
			this.seekBar.setProgress(progress);
		}
	}
	
	public int getProgress(){
		return this.value;
	}
	
	/**
	 * A positive close keeps what the moves already persisted; a negative close restores oldValue
	 * into the field and storage.
	 */
	@Override protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (!positiveResult) {
			value = oldValue;
			persistInt(value);
		}
	}

	
	
	@Override public void onStartTrackingTouch(SeekBar seek) { }
	@Override public void onStopTrackingTouch(SeekBar seek) { }
}
