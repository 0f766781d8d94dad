/*
 * List preference whose dialog plays each sound as it is tapped and saves the last tapped value
 * only when the positive button is pressed. Entry values are resource names looked up in the
 * package's raw folder. At most one MediaPlayer is held: it is released before the next preview
 * and when either button is pressed.
 */
package com.garteren.navigation.segin.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import com.garteren.navigation.segin.Log;
import com.garteren.navigator.app.R;

public class SoundChooserListPreference extends SummaryUpdatingListPreference  {
	private MediaPlayer mp;
	private String selectedEntryValue;

	public SoundChooserListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setIcon(android.R.drawable.ic_media_play);
		
		// get the chosen entry
		int selectedEntry = findIndexOfValue(getSharedPreferences().getString(getKey(), ""));
		// When the stored index passes this check, selectedEntryValue starts as the stored value,
		// so choosing without tapping saves that value again.
		if (selectedEntry > 0 && selectedEntry < this.getEntryValues().length) {
			this.selectedEntryValue = this.getEntryValues()[selectedEntry].toString();
		}
		
		// add callbacks
		builder.setSingleChoiceItems(
				getEntries(), 
				selectedEntry, 
				new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {		
                        selectedEntryValue = getEntryValues()[which].toString();
                                
                        // play the previewed sound
                        int soundId = getContext().getResources().getIdentifier(selectedEntryValue, "raw", getContext().getPackageName());
                        if (soundId != 0) {
                        	// The previous preview is released before a new player is created.
                        	cleanMediaPlayer();
                            mp = MediaPlayer.create(getContext(), getContext().getResources().getIdentifier(selectedEntryValue, "raw", getContext().getPackageName()));
                            // MediaPlayer.create returns null when the sound can't be prepared, in
                            // which case nothing plays.
                            if (mp != null)
                            	mp.start();
                                
                            Log.d("","item selected at position :: " + which);
                            Log.d("","playing sound :: " + selectedEntryValue);
                        }	
					}
				});

		builder.setPositiveButton(
				R.string.general_choose, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// If nothing was tapped and nothing was pre-set, the stored value stays as
						// it was.
						if (selectedEntryValue != null){
                            // SummaryUpdatingListPreference overrides setValue to notify the
                            // change, so the summary shows the new entry.
                            setValue(selectedEntryValue);
						}
                            
						Log.i("","Chosen sound with name \"" + selectedEntryValue + "\"");
						cleanMediaPlayer();
					}
				});
        builder.setNegativeButton(
        		R.string.general_cancel, 
        		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i("","Canceled sound choose dialog");
						cleanMediaPlayer();
					}
				});
	}

	private void cleanMediaPlayer(){
		if (mp != null){
			mp.release();
			mp = null;
		}
	}
}
