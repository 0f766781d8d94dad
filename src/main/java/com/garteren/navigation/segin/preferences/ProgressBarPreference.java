package com.garteren.navigation.segin.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garteren.navigator.app.R;

/**
 * Custom Preference that contains a ProgressBar view.
 * Progress and maximum can be updated at runtime. 
 */
public class ProgressBarPreference extends Preference {
	
	/**
	 * Stores a link to the actual progress bar object
	 */
	private ProgressBar	mProgressBar;
	
	/**
	 * Stores the current progress value. It is stored 
	 * in order to restore it after re-instantiating the view.
	 */
	private int		mProgress 			= 0;
	
	/**
	 * Stores the current progress text value.
	 */
	private String  mProgressTextBuffer	= "";
	
	private TextView mProgressBarHeader;
	private TextView mProgressBarText;
	
	/**
	 * Stores current header text of the progressbar. 
	 * It is stored in order to restore it after re-instantiating the view.
	 */
	private String  mProgressHeaderText	= "Progress";
	
	/**
	 * Stores the maximum value of the progress bar. It is stored 
	 * in order to restore it after re-instantiating the view.
	 */
	private int     mProgressMax 		= 10000;
	
	/**
	 * Stores the visibility of the progress bar.
	 */
	private boolean mProgressBarVisible = true;

	public ProgressBarPreference(Context context) {
		super(context);
	}

	public ProgressBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instatiates the actual preference View.
	 */
	@Override	
	protected View onCreateView(ViewGroup parent) {
		
		LayoutInflater li = (LayoutInflater) getContext().
								getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Layout inflated without a parent, so the row's layout parameters come only from the
		// layout's own root.
		View progressView = li.inflate(R.layout.progress_bar_preference, null, false);
		
		mProgressBar = (ProgressBar) progressView.findViewById(com.google.android.gms.R.id.progressBar);
		mProgressBarHeader = (TextView)progressView.findViewById(R.id.progressBarHeader);
		mProgressBarText = (TextView)progressView.findViewById(R.id.progressBarText);
		
		// Reapplies the values stored while no view existed, so updates made before the view was
		// created are not lost.
		setMax(mProgressMax);
		setProgress(mProgress, mProgressTextBuffer);
		setProgressHeader(mProgressHeaderText);
		setVisible(mProgressBarVisible);
		
		return progressView;

	}
	
	/**
	 * Set's the current progress value of the progressbar.
	 * Additionally is stores the progress into member variable.
	 * @param mProgress
	 */
	public void setProgress(int mProgress, String progressTextBuffer) {
		this.mProgress = mProgress;
		this.mProgressTextBuffer = progressTextBuffer;
		if(this.mProgressBar != null) {
			mProgressBarText.setText(progressTextBuffer);
			this.mProgressBar.setProgress(mProgress);
		}
	}
	
	/**
	 * Set's the header for the progress bar.
	 * Additionally is stores the header into a member variable.
	 */
	public void setProgressHeader(String headerText) {
		this.mProgressHeaderText = headerText;
		if(this.mProgressBarHeader != null) {
			mProgressBarHeader.setText(headerText);
		}
	}
	
	/**
	 * Set's the maximum value of the progress bar.
	 * Aditionally it stores the maximum value into a member variable.
	 * @param mProgressMax
	 */
	public void setMax(int mProgressMax) {
		this.mProgressMax = mProgressMax;
		if(this.mProgressBar != null) {
			mProgressBar.setMax(mProgressMax);
		}
	}
	
	/**
	 * Shows & hides the progress bar.
	 */
	public void setVisible(boolean visible) {
		// INVISIBLE keeps the space of the bar, so the row does not change height when it is
		// hidden.
		this.mProgressBarVisible = visible;
		if(this.mProgressBar != null) {
			if(visible) {
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
}
