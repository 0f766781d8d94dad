/*
 * Wraps spoken output so that text is spoken through the kernel's Ogg engine. Its audio focus and
 * utterance callbacks do nothing.
 */
package com.garteren.navigation.app;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.garteren.navigation.segin.Kernel;

public class OggToSpeechDucking implements
TextToSpeech.OnUtteranceCompletedListener, AudioManager.OnAudioFocusChangeListener{

	private AudioManager audioManager;
	
	public OggToSpeechDucking(Context context) {

		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean speak(String text) {
		// Empty text counts as success without calling the engine; other text returns the engine's
		// own result.
		if(text.equals("")){ return true;	}
		return Kernel.getInstance().getOggEngine().speak(text);
	}

	public void onAudioFocusChange(int focusChange) {

	}

	public void onUtteranceCompleted(String utteranceId) {
		
	}
}
