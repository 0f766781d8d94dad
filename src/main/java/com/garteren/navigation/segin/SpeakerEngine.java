/*
 * Base for speech output engines: init stores the context and owning manager in protected fields,
 * and subclasses implement speaking, stopping, completion listeners and shutdown.
 */
package com.garteren.navigation.segin;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public abstract class SpeakerEngine {
	
	protected SpeakerEngineManager engineManager;
	protected Context context; 

	public void init(Context context, SpeakerEngineManager engineManager) {
		this.engineManager = engineManager;
		this.context = context;
	}
	
	public abstract void stopSpeaking();
	public abstract boolean speak(String ttsText);
	abstract void registerOnUtteranceCompletedListener(TextToSpeech.OnUtteranceCompletedListener listener);
	abstract void unregisterOnUtteranceCompletedListener();

	abstract void shutdown();
	
}
