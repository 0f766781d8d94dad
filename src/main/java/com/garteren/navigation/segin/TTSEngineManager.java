/*
 * Chooses and starts the speech engine. initEngine reads the stored engine preference and rescans
 * the speaker search directories. It then creates the SVOX engine when that engine is selected and
 * at least one speaker was found, and the Android engine otherwise. If SVOX reports a failed
 * initialization, notifySVOXInitCompleted stores the Android engine as the preference and runs
 * initEngine again. The ducking listener is kept in a field so each engine built by initEngine
 * gets it attached.
 */
package com.garteren.navigation.segin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.TextToSpeechDucking;
import com.garteren.navigator.app.R;

import java.io.File;
import java.util.ArrayList;

public class TTSEngineManager extends SpeakerEngineManager {
    
    private TextToSpeechDucking ttsDucking;
    
    /**
     * Recomputed by every initEngine call from whether any speaker was found.
     */
    private boolean svoxAvailable = false;
        
    public boolean isSVOXEngineAvailable() {
        return svoxAvailable;
    }
        
    public void initEngine(Context context) {
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Engine choice persisted under system_speaker_engine; 0 is used when nothing is stored.
        speakerEngineType = SpeakerEngineType.getStatus(sp.getInt("system_speaker_engine", 0));
        
        if (Application.useOfflineRegistration()) {
            // With offline registration the search list is replaced, not extended, by the lingware
            // directory.
            clearSpeakerSearchDirectories();
            addSpeakerSearchDirectories(getLingwareDir(SpeakerEngineType.TTS_NAVIGATOR));
        }
        
        // The previous engine is shut down before speakers and engine are rebuilt, which lets
        // initEngine run repeatedly, as notifySVOXInitCompleted does.
        shutDownEngine();
                
        ArrayList<Speaker> speakerList = new ArrayList<Speaker>();
        
        for (File f : searchDirectories) {
            speakerList.addAll(searchForSpeakers(f));
        }
        
        setSpeakers(speakerList);
        
        // Example: preference TTS_NAVIGATOR with an empty speaker list leaves svoxAvailable false,
        // and the branch below then picks the Android engine.
        if (speakerList.size() > 0) {
            svoxAvailable = true;
        }
        else {
            svoxAvailable = false;
        }
        
        if (speakerEngineType == SpeakerEngineType.TTS_NAVIGATOR && svoxAvailable) {
            Log.i("", "Root:1: TTSEngineManager.initTTSEngine() - new SVOXTTSEngine() - begin");
            speakerEngine = new SVOXTTSEngine();
            Log.i("", "Root:1: TTSEngineManager.initTTSEngine() - new SVOXTTSEngine() - end");
        }
        else {
            Log.i("", "Root:1: TTSEngineManager.initTTSEngine() - new AndroidTTSEngine() - begin");
            speakerEngine = new AndroidTTSEngine();
            Log.i("", "Root:1: TTSEngineManager.initTTSEngine() - new AndroidTTSEngine() - end");
        }

        // The manager passes itself to the new engine's init.
        speakerEngine.init(context, this);
        
        // A fresh engine has no listener yet, so the stored ducking listener is reattached and its
        // utterance count restarted.
        if (ttsDucking != null) {
            ttsDucking.resetUtteranceCounter();
            speakerEngine.registerOnUtteranceCompletedListener(ttsDucking);
        }
    }
    
    public void notifySVOXInitCompleted(SVOXTTSEngine.InitializationStatus status) {
        // Acts only when the failure happens while SVOX is the stored choice. apply updates the
        // in-memory preferences at once, so the following initEngine already reads TTS_ANDROID.
        if (status == SVOXTTSEngine.InitializationStatus.Failed && speakerEngineType == SpeakerEngineType.TTS_NAVIGATOR) {
            // fall back to the Android engine and reinitialize
            Context context = Application.getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("system_speaker_engine", SpeakerEngineType.TTS_ANDROID.getId());
            editor.apply();
            
            initEngine(context);
        }
    }
    
    /**
     * Shows the exception's localized text in an alert over the kernel's current activity and also
     * logs it.
     */
    private void showTTSEngineError(TTSEngineException e) {
        Application.showAlertDialog(Kernel.getInstance().getCurrentActivity(),
                Application.getContext().getString(R.string.popup_activity_error),
                e.getLocalizedMessage(), false);
        Log.e(TTSEngineManager.class.getSimpleName(), "Exception: " + e.getLocalizedMessage());        
    }
    
    public void handleTTSEngineException(TTSEngineException e) {

        showTTSEngineError(e);
        
    }
    
    /**
     * Stored as well as attached, so initEngine can reattach it to engines created later; with no
     * engine yet, it is only stored.
     */
    public void registerOnUtteranceCompletedListener(TextToSpeechDucking ttsDucking) {
        this.ttsDucking = ttsDucking;
        
        if (speakerEngine != null) {
            speakerEngine.registerOnUtteranceCompletedListener(ttsDucking);
        }
    }
    
    /**
     * Clearing the field stops initEngine from reattaching the listener to later engines.
     */
    public void unregisterOnUtteranceCompletedListener() {
        ttsDucking = null;
        
        if (speakerEngine != null) {
            speakerEngine.unregisterOnUtteranceCompletedListener();
        }
    }

}
