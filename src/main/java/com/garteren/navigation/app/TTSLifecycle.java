package com.garteren.navigation.app;

import android.preference.PreferenceManager;

import com.garteren.navigation.segin.GuidanceInfoService;
import com.garteren.navigation.segin.SpeakerEngineManager;
import com.garteren.navigation.segin.TTSEngineManager;

/**
 * TTSLifecyle to control lifecycle of the google or navigator TTS system.
 */
public class TTSLifecycle
{
    /**
     * API Class for TTS.
     */
    private TextToSpeechDucking tts;

    /**
     * API Class for OGG speaker.
     */
    private OggToSpeechDucking ogg;

    /**
     * Eventlistener for TTS.
     */
    private AnnouncementListener ttsListener;

    /**
     * Reference to the GuidanceInfoService.
     */
    private GuidanceInfoService infoService;

    /**
     * Area to create a TTS object and initialize the event listener.
     * @param infoService GuidanceInfoService
     * @param ttsEngineManager Reference to the TTSEngineManager
     */
    public TTSLifecycle(GuidanceInfoService infoService, TTSEngineManager ttsEngineManager)
    {
        tts = new TextToSpeechDucking(com.garteren.navigation.app.Application.getContext());
        ogg = new OggToSpeechDucking(com.garteren.navigation.app.Application.getContext());
        this.infoService = infoService;

        // Registered so the TTS wrapper receives utterance-completed callbacks from the engine
        // manager.
        ttsEngineManager.registerOnUtteranceCompletedListener(tts);        

        ttsListener = new AnnouncementListener();
        ttsListener.setTTS(tts);
        ttsListener.setOggEngine(ogg);
        // The listener drives announcements through both engines; shutdown removes it again.
        this.infoService.addNavigationListener(ttsListener);
    }

    /**
     * Public access to the TTS object.
     * @return TextToSpeechDucking
     */
    public TextToSpeechDucking getTTS()
    {
        return tts;
    }

    /**
     * Public access to the speak method.
     * @param msg Text to speak
     */
    public void speak(String msg)
    {
    	// The engine is read from preferences on every call, so a setting change takes effect on
    	// the next message. Missing values default to 0.
    	SpeakerEngineManager.SpeakerEngineType type = SpeakerEngineManager.SpeakerEngineType.getStatus(PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getInt("system_speaker_engine", 0));
    	// Both TTS types go through the same TTS wrapper. Only WAV uses the OGG engine, and any
    	// other type speaks nothing.
    	if (type == SpeakerEngineManager.SpeakerEngineType.TTS_NAVIGATOR || type == SpeakerEngineManager.SpeakerEngineType.TTS_ANDROID)
    	{
    		if (tts != null)
    		{
    			tts.speak(msg);
    		}
    	}
    	else if (type == SpeakerEngineManager.SpeakerEngineType.WAV)
    	{
    		if (ogg != null)
    		{
    			ogg.speak(msg);
    		}
    	}
    }
    
    /**
     * Removes listener from navigation service
     */
    public void shutdown()
    {
    	if (ttsListener != null)
    	{
    		infoService.removeNavigationListener(ttsListener);
    	}
    }
}
