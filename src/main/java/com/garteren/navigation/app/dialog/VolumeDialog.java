package com.garteren.navigation.app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.TTSLifecycle;
import com.garteren.navigation.segin.SpeakerEngineManager;

/**
 * Sets the volume of the announcements. All speaker engines (Android TTS, the navigator TTS and
 * the OGG speaker) play on the music stream, so the slider sets that stream's volume; when the
 * slider is let go a sample is spoken at the new volume.
 */
public class VolumeDialog extends BaseAlertDialog {
	/**
	 * The slider's range and value are read from and written to this stream only.
	 */
	private static final int STREAM = AudioManager.STREAM_MUSIC;

	private AudioManager audioManager;
	private TTSLifecycle ttsLifecycle;

	private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only moves made by the user set the volume. Flag 0 shows no system volume panel and
			// plays no sound.
			if (fromUser)
				audioManager.setStreamVolume(STREAM, progress, 0);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Speaks once the finger is lifted rather than on every progress step, so a drag does
			// not queue samples.
			speakSample();
		}
	};

	/**
	 * @param activity
	 *            The activity showing the dialog; it is enabled again when the dialog stops
	 * @param ttsLifecycle
	 *            Speaks the sample
	 */
	public VolumeDialog(Activity activity, TTSLifecycle ttsLifecycle) {
		super(activity);
		this.ttsLifecycle = ttsLifecycle;
		this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

		SeekBar seekBar = new SeekBar(activity);
		// The slider steps are the stream's own volume indexes, from 0 to its maximum, so progress
		// is passed to setStreamVolume unchanged.
		seekBar.setMax(audioManager.getStreamMaxVolume(STREAM));
		// Set before the listener is attached, so the start value causes no listener call.
		seekBar.setProgress(audioManager.getStreamVolume(STREAM));
		seekBar.setOnSeekBarChangeListener(volumeChangeListener);
		// 16 dp in pixels, e.g. 32 px at density 2.0.
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		setView(seekBar, padding, padding, padding, padding);

		setButton(BUTTON_POSITIVE, activity.getString(R.string.general_ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}

	/**
	 * Speaks the sample text of the engine chosen in the preferences: the OGG speaker can only say
	 * the words it has recordings of, so it gets its own sample.
	 */
	private void speakSample() {
		// Without a stored choice, the engine is whatever getStatus gives for 0.
		SpeakerEngineManager.SpeakerEngineType type = SpeakerEngineManager.SpeakerEngineType.getStatus(
				PreferenceManager.getDefaultSharedPreferences(activity).getInt("system_speaker_engine", 0));
		// Only the WAV engine gets the sample text. Every other engine speaks the general welcome.
		if (type == SpeakerEngineManager.SpeakerEngineType.WAV)
			ttsLifecycle.speak(activity.getString(R.string.general_welcome_sample));
		else
			ttsLifecycle.speak(activity.getString(R.string.general_welcome));
	}
}
