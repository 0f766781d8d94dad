/*
 * Sets up speech output from recorded OGG files: initEngine reads the configured engine type,
 * rebuilds the speaker list from the search directories, then creates an OggEngine bound to this
 * manager, which resolves speakers through it when building file paths.
 */
package com.garteren.navigation.segin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;

import java.io.File;
import java.util.ArrayList;

public class OggEngineManager extends SpeakerEngineManager {
	@Override
	public void initEngine(Context context) {

		// Read global preference values
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		speakerEngineType = SpeakerEngineManager.SpeakerEngineType.getStatus(sharedPreferences.getInt("system_speaker_engine", 0));

		if(Application.useOfflineRegistration()) {
			clearSpeakerSearchDirectories();
			
			addSpeakerSearchDirectories(getLingwareDir(SpeakerEngineType.WAV));
		}
		
		// Init speakers
		shutDownEngine();
		ArrayList<Speaker> sl = new ArrayList<Speaker>();
		for(File f : searchDirectories) {
			sl.addAll(searchForSpeakers(f));
		}
		setSpeakers(sl);

		// Create speaker engine
		speakerEngine = new OggEngine();
		speakerEngine.init(context, this);
	}
}
