/*
 * Requests transient, duck-capable audio focus on the music stream before handing text to the
 * kernel's TTS engine, and gives focus back when the count of outstanding utterances returns to
 * zero. An atomic counter shared by speak and onUtteranceCompleted tracks utterances in flight;
 * only completions carrying the ducking message id decrement it. shutdown abandons focus and
 * unregisters the completion listener, and resetUtteranceCounter covers engines that stop without
 * reporting completions.
 */
package com.garteren.navigation.app;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class TextToSpeechDucking implements TextToSpeech.OnUtteranceCompletedListener, AudioManager.OnAudioFocusChangeListener
{

	public TextToSpeechDucking(Context context)
	{
		audioMananger = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean speak(String text)
	{
		// Empty text counts as success without touching focus or the counter; null text would
		// throw here.
		if (text.equals(""))
			return true;

		// Focus is requested only for the first utterance; while the count is above zero, later
		// ones reuse the focus already held. A failed request leaves the counter unchanged.
		if (utterancesPlaying.get() == 0)
		{
			if (audioMananger.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
			{
				Log.e("TextToSpeechDucking", "Request for audio focus failed. ");
				return false;
			}
		}

		utterancesPlaying.incrementAndGet();
		return Kernel.getInstance().getTTSEngine().speak(text);
	}

	@Override
	public void finalize()
	{
		Log.d("TTS_Ducking", "finalize");
		shutdown();
	}

	public void shutdown()
	{
		Log.d("TTS_Ducking", "shutdown");

		audioMananger.abandonAudioFocus(this);
		Kernel.getInstance().getTTSEngineManager().unregisterOnUtteranceCompletedListener();
	}

	/**
	 * Resets the utterance counter.
	 * 
	 * This is necessary because tts may stop without reporting the completed utterances
	 */
	public void resetUtteranceCounter()
	{
		utterancesPlaying.set(0);
	}



	// Implementation of onAudioFocusChangeListener
	@Override
	public void onAudioFocusChange(int focusChange)
	{
	}



	// Implementation of OnUtteranceCompletedListener
	@Override
	public void onUtteranceCompleted(String utteranceId)
	{
		if (utteranceId.equals(TEXT_TO_SPEECH_DUCKING_MESSAGE_ID))
		{
			// Focus is abandoned only when the last outstanding utterance finishes: two queued
			// utterances count 2, then 1, then 0, and focus goes at 0.
			if (utterancesPlaying.decrementAndGet() == 0)
			{
				audioMananger.abandonAudioFocus(this);
			}
		}
	}



	private AudioManager audioMananger;
	private AtomicInteger utterancesPlaying = new AtomicInteger(0);
	public final static String TEXT_TO_SPEECH_DUCKING_MESSAGE_ID = "TextToSpeechDuckingMessage";
}
