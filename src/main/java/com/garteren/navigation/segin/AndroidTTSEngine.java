/*
 * Wraps the Android TextToSpeech service as a SpeakerEngine. init creates the service, which binds
 * asynchronously and reports back through onInit. Until that callback reports success, speak
 * stores texts in a queue, and shutdown does nothing. onInit then attaches any completion listener
 * registered earlier and speaks the queued texts.
 */
package com.garteren.navigation.segin;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AndroidTTSEngine extends SpeakerEngine implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    /**
     * Set to true only by a successful onInit; while false, speak queues and shutdown returns
     * early.
     */
    private boolean isInitialized = false;
    /**
     * Texts given to speak before initialization, in call order; onInit empties it oldest first.
     */
    private List<String> queue = new ArrayList<String>();
    /**
     * Stored so a listener registered before initialization can still be attached in onInit.
     */
    private TextToSpeech.OnUtteranceCompletedListener utteranceCompletedListener;

    public AndroidTTSEngine(){
    }

    @Override
    public void init(Context context, SpeakerEngineManager speakerEngineManager) {

        super.init(context, speakerEngineManager);
        // Cleared so that a repeated init queues texts again until the new service reports back.
        isInitialized = false;
        tts = new TextToSpeech(context, this);
    }

    @Override
    public boolean speak(String text) {

        if(! isInitialized){
            queue.add(text);
            // False tells the caller the text was only queued, not spoken yet.
            return false;
        }

        HashMap<String, String> myHashAlarm = new HashMap<>();
        // Every utterance carries this same ID, which the completion listener receives when
        // speaking ends.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TextToSpeechDuckingMessage");

        try {
            // QUEUE_FLUSH makes the service drop anything it is still speaking in favour of this
            // text.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        } catch (IllegalArgumentException e) {
            // ignored
        }

        return true;
    }

    @Override
    public void onInit(int status) {
        // On any other status isInitialized stays false, so later speak calls keep queuing.
        if (status == TextToSpeech.SUCCESS) {
            isInitialized = true;
            if (utteranceCompletedListener != null) {
                tts.setOnUtteranceCompletedListener(utteranceCompletedListener);
            }

            // speak everything queued before initialization finished
            while (! queue.isEmpty()) {
                // isInitialized is already true here, so speak does not re-queue; removing index 0
                // keeps the original order.
                speak(queue.remove(0));
            }
        }
    }

    @Override
    public void shutdown() {
        if (! isInitialized) {
            return;
        }

        try {
            tts.setOnUtteranceCompletedListener(null);
	        tts.stop();
            tts.shutdown();
        } catch (IllegalArgumentException e) {
            Log.e("PTV Navigator", "Android Engine shutdown error: " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public void registerOnUtteranceCompletedListener(TextToSpeech.OnUtteranceCompletedListener utteranceCompletedListener) {
        this.utteranceCompletedListener = utteranceCompletedListener;
        // Before initialization the listener is only stored and onInit attaches it.
        if (isInitialized) {
            tts.setOnUtteranceCompletedListener(utteranceCompletedListener);
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public void unregisterOnUtteranceCompletedListener() {
        // No listener at all: a completed-listener of null would be called with each later utterance.
        tts.setOnUtteranceProgressListener(null);
    }

    @Override
    public void stopSpeaking() {
        try {
            tts.stop();
        } catch (IllegalArgumentException e) {
            // ignored
        }
    }

}
