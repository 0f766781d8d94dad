package com.garteren.navigation.segin;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.garteren.navigation.app.Application;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple class which plays the OGG files recorded by the speaker.
 * Each word of the text to speak is mapped to an OGG file; the files
 * are queued and then played one after another.
 */
public class OggEngine extends SpeakerEngine implements MediaPlayer.OnCompletionListener {
	private SharedPreferences preferences;
	private MediaPlayer player;
	
	/**
	 * saves the list of OGG file names
	 */
	private List<String> queue = new ArrayList<String>();
	
	/**
	 * Gets the OGG Lingware directory to load the OGG files from
	 * the SD card.
	 */
	static File getOggLingwareDir() {
		return new File(Kernel.getInstance().getSdCardPath(), "ogg");
	}
	
	@Override
	public void init(Context context, SpeakerEngineManager speakerEngineManager) {
		super.init(context, speakerEngineManager);
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
	}

	@Override
	public boolean speak(String str) {
		// A new utterance drops whatever is still queued from the previous one.
		queue.clear();
		
		// Splits on runs of whitespace. A leading space yields an empty first token, which maps to
		// the file ".ogg".
		String[] tokens = str.split("\\s++");
		for(int i = 0; i < tokens.length; i++) {
			String fileName = generateFileName(tokens[i]);
			queue.add(fileName);
		}
		
		playNextSample();
		
		return true;
	}
	
	private String generateFileName(String str) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
		String speakerName = preferences.getString("system_speaker_name", "");
		String isoCode = preferences.getString("system_speaker_isocode", "");
		// The speaker is looked up again for every word. A null result from getSpeaker would throw
		// here.
		Speaker speaker = engineManager.getSpeaker(isoCode, speakerName);
		String filePath = speaker.getLingwarePath()+"/"+str+".ogg";
		return filePath;
	}

	@Override
	public void shutdown() {
		if(player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Finishing one file starts the next one, so the queue plays in order until it is empty.
		playNextSample();
	}
	
	/**
	 * Plays the next OGG sample file from the object's internal queue.
	 * Does nothing, if no more samples are in the queue.
	 */
	private void playNextSample() {
		if(queue.isEmpty() == false) {
			String fileName = queue.remove(0);
			boolean prepared = false;
			
			try {
				// reset is needed to reuse the same player for the next file.
				player.reset();
				player.setDataSource(fileName);
				player.prepare();
				prepared = true;
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// start is called only when preparing succeeded; a file that could not be prepared
			// is skipped and the next one in the queue is played.
			if(prepared) {
				player.start();
			} else {
				playNextSample();
			}
		}
	}

	@Override
	public void stopSpeaking() {
	}

	@Override
	public void unregisterOnUtteranceCompletedListener() {
	}

	@Override
	public void registerOnUtteranceCompletedListener(
			TextToSpeech.OnUtteranceCompletedListener pci) {
	}

}
