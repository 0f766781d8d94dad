package com.garteren.navigation.segin;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.garteren.navigation.app.Application;
import com.svox.classic.TTS;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Speech engine over the SVOX library; audio track and library object are static and shared by all
 * instances.
 */
public class SVOXTTSEngine extends SpeakerEngine implements TTS.TTSSpeechData{

	private InitializationStatus m_initStatus = InitializationStatus.Unkown; // Current state of initialization.
	private static AudioTrack audioTrack;								// Audio track on which to play speech data.
	private static TTS sofa;											// sofa object.

	/**
	 * -1 marks a handle as not yet created or already released.
	 */
	private long lingwareHandle = -1;									// Handle to the loaded TTS voice.
	private long engineHandle = -1;										// Handles to the TTS engine.
	private long channelHandle = -1;									// Handles to the TTS channel.

	File svoxLicenseDir = null;											// Directory path where the TTS lic file is placed.
	RuntimeException svoxException = null;

	TextToSpeech.OnUtteranceCompletedListener utteranceCompletedListener;
	private boolean isTalking = false;
	private List<String> queue = new ArrayList<String>();				// Queue of strings waiting to be spoken.

	/**
	 * Static so loader and shutdown serialize across all instances.
	 */
	static final Lock svoxLock = new ReentrantLock();

	/**
	 * Provide this constants to indicate when the SVOXTTSEngine was initialized properly.
	 */
	public enum InitializationStatus{
		Unkown,
		Ok,
		Failed,
		Shutdown
	}

	@Override
	public void init(Context context, SpeakerEngineManager manager) {
		super.init(context, manager);
		
		m_initStatus = InitializationStatus.Unkown;
		Log.e("SVOX", "SVOX: " + "init start");
		// Text queued from an earlier session would otherwise be spoken after this init.
		queue.clear(); // Be sure to start with an empty queue.

		svoxLicenseDir = new File(context.getFilesDir().getAbsolutePath(), "svox");

		// Created once per process: 22050 Hz mono 16-bit PCM streamed through an 8192-byte buffer.
		if (audioTrack == null) {			
			try {
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192, AudioTrack.MODE_STREAM);
				Log.e("SVOX", "SVOX: " + "Audio track created" + audioTrack);
			}
			catch (IllegalArgumentException e) {
				// Handle Exception on UI Thread.
				Kernel.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        TTSEngineManager mgr = (TTSEngineManager) engineManager;
                        mgr.handleTTSEngineException(new TTSEngineException(TTSEngineException.ErrorCode.GENERAL_FAILURE));
						mgr.notifySVOXInitCompleted(InitializationStatus.Failed);
					}
				});
				
				// Init continues after this failure; onSpeechData then skips playback while
				// audioTrack is null.
				m_initStatus = InitializationStatus.Failed;
				Log.e("SVOX", "SVOX: " + "Unable to create AudioTrack:"+e.getMessage());		
			}
		}
		if (sofa == null) {
			try {
				sofa = new TTS(svoxLicenseDir.toString(), this);
				Log.e("SVOX", "SVOX: " + "sofa created " + sofa);
			} catch (RuntimeException e) {
				Log.e("SVOX", "SVOX: " + "sofa not created.");
				handleSVOXException(e);
			}
			// Only on first creation of the library object, pick and store a speaker if none is
			// saved; with no voices at all, no loader starts.
			if(speakerAlreadySetInPreferences()==false){
				Speaker defaultSpeaker = setAndroidLocaleSpeakerIfPossible();
				if(defaultSpeaker == null){
					return; // no TTS voices available
				}
			}
		}
		
		// Load voice data.
		Thread loader = new Thread("SVOXLoader") {
			@Override
			public void run() {
				try {
					Log.e("SVOX", "SVOX: " + "SVOXLoader start");
					svoxLock.lock();
					// A repeated init frees the previously loaded voice before loading another.
					if (lingwareHandle != -1) {
						sofa.unloadLingware(lingwareHandle);
					}

					String lingwarePath;
					String lingwareName;
					// Look up the speaker stored in the preferences.
					HashMap<String, String> lingwareNamePath = getCurrentLingwareNameAndPath(Application.getContext());
					// If not available, -> get the current locale.
					if(lingwareNamePath.size() != 2){
						Speaker defaultSpeaker = setAndroidLocaleSpeakerIfPossible();
						if(defaultSpeaker == null){
							return; // no TTS voices available
						}
						lingwareName = defaultSpeaker.getLingwareFileName();
						lingwarePath = defaultSpeaker.getLingwarePath();
					}else{
						lingwarePath = lingwareNamePath.get("path");
						lingwareName = lingwareNamePath.get("name");
					}

					Log.e("SVOX", "SVOX: " + "Loading lingware " + "'" + lingwareName + "'.");
					// Order matters: engine is built from the lingware path, channel from the
					// engine handle.
					lingwareHandle = sofa.loadLingware(lingwarePath, lingwareName);
					if (lingwareHandle != -1) Log.e("SVOX", "SVOX: " + "lingwareHandle set " + lingwareHandle);

					engineHandle = sofa.newEngine(lingwarePath);
					if (engineHandle != -1) Log.e("SVOX", "SVOX: " + "engineHandle set " + engineHandle);

					channelHandle = sofa.newChannel(engineHandle, "");
					if (channelHandle != -1) Log.e("SVOX", "SVOX: " + "channelHandle set " + String.valueOf(channelHandle));

					m_initStatus = InitializationStatus.Ok;
					Log.e("SVOX", "SVOX: " + "InitializationStatus.Ok");

					// Only the first queued string is spoken here; later ones are taken one by one
					// in onSpeechDone.
					if (queue.size() != 0) {
						// A sentence might have been requested before SVOX was fully initialized,
						// if it had we have a prompt waiting to start.
						Log.e("SVOX", "SVOX: " + "InitComplete. Emptying queue.");
						String next = queue.get(0);
						queue.remove(0);
						speak(next);
					}

	            } catch (RuntimeException e) {
					Log.e("SVOX", "SVOX: " + "SVOXLoader exception");
					// The status message is only available when sofa was created.
					if (sofa != null) Log.e("SVOX", "SVOX: " + sofa.getSystemStatusMessage());
	            	handleSVOXException(e);
				} finally {
					svoxLock.unlock();
				}
				Log.e("SVOX", "SVOX: " + "SVOXLoader end");
			}
		};
		loader.start();
		Log.e("SVOX", "SVOX: " + "init end");
	}

	private boolean speakerAlreadySetInPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
		String language = prefs.getString("system_speaker_isocode", "");
		String name = prefs.getString("system_speaker_name", "");
		if(language.isEmpty() || name.isEmpty()){
			return false;
		}else{
			return true;
		}		
	}

	/**
	 * Falls back to the first known speaker when none matches the device language; returns null
	 * only when there are none.
	 */
	private Speaker setAndroidLocaleSpeakerIfPossible() {
		Speaker speaker = getSpeakerForCurrentAndroidLocale();
		Speaker newSpeaker = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		if(speaker == null){
			// No speaker associated with current android locale. Get any speaker. There should be at least one speaker available.
			ArrayList<Speaker> speakers = engineManager.getAllSpeakers(); 
			if(speakers.size() > 0){
				newSpeaker = speakers.get(0);
			}else {
				Log.e("PTVNavigator","SVox initialized, but no speakers found?!?!");
				return null;
			}
		}else{
			newSpeaker = speaker;
		}
		
        // Set voice in preferences.
		String language = newSpeaker.getLanguage().getIsoCode();
		String name = newSpeaker.getName();
		editor.putString("system_speaker_isocode", language);
		editor.putString("system_speaker_name", name);
		editor.putInt("system_speaker_engine", SpeakerEngineManager.SpeakerEngineType.TTS_NAVIGATOR.getId());
		// Commits synchronously so the loader thread reads the new values right after.
		editor.commit();

		return newSpeaker;
	}

	private TTSEngineException.ErrorCode errCodeFromExMsg(String message) {
		// Takes the text from one character before the last '-', so a message ending in "... -201"
		// parses to -201; a message without '-' or without a trailing number is a general failure.
		int svoxErr;
		try {
			svoxErr = Integer.parseInt(message.substring(message.lastIndexOf('-')-1).trim());
		} catch (RuntimeException e) {
			return TTSEngineException.ErrorCode.GENERAL_FAILURE;
		}
		if(svoxErr == -201) {
			return TTSEngineException.ErrorCode.LICENSE_NOT_FOUND;
		}
		if(svoxErr == -203) {
			return TTSEngineException.ErrorCode.LICENSE_CORRUPT;
		}
		if(svoxErr == -204) {
			return TTSEngineException.ErrorCode.LICENSE_EXPIRED;
		}
		if(svoxErr == -115) {
			return TTSEngineException.ErrorCode.NO_LINGWARE;
		}	
		return TTSEngineException.ErrorCode.GENERAL_FAILURE;
	}

	public InitializationStatus getInitStatus() { return m_initStatus; }

	private void handleSVOXException(RuntimeException e) {

		// Status is set before the UI callback runs, so getInitStatus already reports Failed.
		m_initStatus = InitializationStatus.Failed;
		Log.e("SVOX", "SVOX: " + "Exception:"+e.getMessage());
		// Handle Exception on UI Thread.
		Kernel.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TTSEngineManager mgr = (TTSEngineManager) engineManager;
				mgr.handleTTSEngineException(new TTSEngineException(errCodeFromExMsg(e.getMessage())));
				mgr.notifySVOXInitCompleted(InitializationStatus.Failed);
			}
		});
	}

	// Find the speaker that matches the current Android locale;
	private Speaker getSpeakerForCurrentAndroidLocale() {
		// SVOX uses "no" for Norwegian; Android may report "nb" or "nn".
		String language = normalizeToSVOXLanguage(Locale.getDefault().getLanguage().toLowerCase());
		Speaker match = null;
        for (Speaker speaker : engineManager.getAllSpeakers()) {
        	String iso = engineManager.getLanguageFromIsoCode(speaker.getLanguage().getIsoCode());
        	if(language.equals(iso)){
        		match = speaker;
        		break;
        	}
        }
		return match;
	}
	
	private static String normalizeToSVOXLanguage(String language){
		String checkedLanguage = language;
		if(language.equals("nb")){
			checkedLanguage = "no";
		}else if (language.equals("nn")){
			checkedLanguage = "no";
		}
		return checkedLanguage;
	}
	
    private HashMap<String, String> getCurrentLingwareNameAndPath(Context context) {
    	HashMap<String, String> nameAndPath = new HashMap<String, String>();
        // find speaker matching the preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String language = prefs.getString("system_speaker_isocode", "");
        String name = prefs.getString("system_speaker_name", "");
        Speaker savedSpeaker = engineManager.getSpeaker(language, name);
		if(savedSpeaker != null){
			nameAndPath.put("name", savedSpeaker.getLingwareFileName());
			nameAndPath.put("path", savedSpeaker.getLingwarePath());
		}
        return nameAndPath;
    }
    
	@Override
	public boolean speak(String text) {

		// Before init finishes, text is queued and false returned; after a failed init or
		// shutdown, text still queues and is never spoken.
		if (m_initStatus != InitializationStatus.Ok) {
			// Queue string ready for when SVOX I/O is ready
			Log.e("SVOX", "SVOX: " + "InitializationStatus not Ok");
			queue.add(text);
			return false;
		}
		// A new sentence interrupts the current one instead of waiting.
		if (isTalking) {
			Log.d("SVOX", "SVOX: " + "Aborting");
			sofa.abort(engineHandle, channelHandle);
		}
		try {
			if (sofa != null && engineHandle != -1 && channelHandle != -1) {
				isTalking = true;
				// Clears the abort flag set above, else the new synthesis would stop at once.
				sofa.resetAbort(engineHandle, channelHandle);
				sofa.synthStringAsync(engineHandle, channelHandle, text);
			}
			else {
				Log.e("SVOX", "SVOX: " + "sofa, handle or channel == 0");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("SVOX", "SVOX: " + "Exception " + ex.getMessage());
		}
		// Returns true even when handles are missing or synthesis threw.
		return true;
	}

	@Override
	public void shutdown() {
		// Waits for a running loader so handles are not released while being created.
		svoxLock.lock(); // Lock!
		isTalking = false;
		m_initStatus = InitializationStatus.Shutdown;
		utteranceCompletedListener = null;
		if(sofa == null){
			Log.e("SVOX:" + this, "shutdown-ntd");
			svoxLock.unlock();
			return;
		}
		// Channel is closed before its engine, and both before the voice is unloaded.
		if (engineHandle != -1 && channelHandle != -1) {
			sofa.closeChannel(engineHandle, channelHandle);
			sofa.closeEngine(engineHandle);
		}
		if (lingwareHandle != -1) {
			sofa.unloadLingware(lingwareHandle);
		}
		
		String sEngTxt = (engineHandle != -1) ? "true" : "false";
		String sChanTxt = (channelHandle != -1) ? "true" : "false";
		String sLingTxt = (lingwareHandle != -1) ? "true" : "false";
		Log.d("SVOX:" + this, "shutdown:" + sEngTxt + "," + sChanTxt + "," + sLingTxt);
		engineHandle = -1;
		channelHandle = -1;
		lingwareHandle = -1;
		
		svoxLock.unlock(); // Unlock in all cases
	}

	/* The TTSSpeechData interface implementation. */
	// Play whatever you get in audioTrack.
	@Override
	public void onSpeechData(short[] data) {
		if (audioTrack == null) {
			Log.e("SVOX", "SVOX: " + "onSpeechData: audioTrack == null");
			return;
		}
		// Each chunk starts and stops the track, writing blocking between them.
		audioTrack.play(); 
		audioTrack.write(data, 0, data.length);
		audioTrack.stop();
	}

	// Do whatever the queue necessitates. In any case, set isTalking to false.
	@Override
	public void onSpeechDone(int param) {
		// Cleared first so the queued speak() below does not abort anything.
		isTalking = false;

		if (queue.size() != 0) {
			String next = queue.get(0);
			queue.remove(0);
			speak(next);			
		}
		if (utteranceCompletedListener != null) {
			// The fixed utterance ID is what ducking listeners receive for every finished
			// sentence.
			utteranceCompletedListener.onUtteranceCompleted("TextToSpeechDuckingMessage");
		}
	}

	@Override
	public void registerOnUtteranceCompletedListener(
			TextToSpeech.OnUtteranceCompletedListener listener) {
		utteranceCompletedListener = listener;		
	}

	@Override
	public void unregisterOnUtteranceCompletedListener() {
		utteranceCompletedListener = null;
	}

	@Override
	public void stopSpeaking() {
		// Does nothing until sofa and its handles exist.
		if (sofa != null && engineHandle != -1 && channelHandle != -1) {
			sofa.abort(engineHandle, channelHandle);
		}
	}

}
