package com.garteren.navigation.app;

import android.preference.PreferenceManager;

import com.garteren.navigation.app.controls.NavigationControl;
import com.garteren.navigation.segin.SpeakerEngineManager;

/**
 * Speaks the voice hints of the guidance (e.g. "in 300 metres turn left") through the speaker
 * engine chosen in the preferences: the TTS engines or the OGG speaker. Registered with the
 * GuidanceInfoService by TTSLifecycle; it has no view of its own.
 */
public class AnnouncementListener extends NavigationControl
{
    /**
     * Speaks through the Android or the navigator TTS engine.
     */
    private TextToSpeechDucking tts;

    /**
     * Speaks through the OGG speaker.
     */
    private OggToSpeechDucking ogg;

    public AnnouncementListener()
    {
        // No view. This control only reacts to the guidance callbacks.
        super(null);
    }

    /**
     * Sets the TTS wrapper used for the TTS engines.
     * @param tts TextToSpeechDucking
     */
    public void setTTS(TextToSpeechDucking tts)
    {
        this.tts = tts;
    }

    /**
     * Sets the wrapper used for the OGG speaker.
     * @param ogg OggToSpeechDucking
     */
    public void setOggEngine(OggToSpeechDucking ogg)
    {
        this.ogg = ogg;
    }

    /**
     * Speaks the hint, unless manoeuvre announcements are turned off.
     * @param hint Text to speak
     */
    @Override
    public void onVoiceManeuverHint(String hint)
    {
        // The switch is read on every hint, so turning it off silences the next hint. When the
        // setting was never stored, hints are spoken.
        if (!PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getBoolean("announce_manoeuvre", true))
        {
            return;
        }

        // The engine is read on every hint, as in TTSLifecycle.speak, so a change of the speaker
        // applies to the next hint.
        SpeakerEngineManager.SpeakerEngineType type = SpeakerEngineManager.SpeakerEngineType.getStatus(PreferenceManager.getDefaultSharedPreferences(Application.getContext()).getInt("system_speaker_engine", 0));
        // Both TTS engine types share the one wrapper. Any other engine type, or a wrapper that
        // was not set yet, leaves the hint unspoken.
        if (type == SpeakerEngineManager.SpeakerEngineType.TTS_NAVIGATOR || type == SpeakerEngineManager.SpeakerEngineType.TTS_ANDROID)
        {
            if (tts != null)
            {
                tts.speak(hint);
            }
        }
        else if (type == SpeakerEngineManager.SpeakerEngineType.WAV)
        {
            // The OGG wrapper may not be set yet; the hint is then dropped.
            if (ogg != null)
            {
                ogg.speak(hint);
            }
        }
    }

    @Override
    public String getName()
    {
        return "AnnouncementListener";
    }
}
