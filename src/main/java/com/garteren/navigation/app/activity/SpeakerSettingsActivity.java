package com.garteren.navigation.app.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.SpeakerAdapterCheckable;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Language;
import com.garteren.navigation.segin.Speaker;
import com.garteren.navigation.segin.SpeakerEngineManager;
import com.garteren.navigation.segin.SpeakerEngineManager.SpeakerEngineType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SpeakerSettingsActivity extends BaseListActivity {

	private SpeakerAdapterCheckable adapter = null;
	private SharedPreferences preferences;
	private ArrayList<Speaker> speakerListComplete = new ArrayList<Speaker>();


	public SpeakerSettingsActivity() {
		super(true);
	}

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		setContentView(R.layout.speaker_settings);
		initActionBar();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The system voice is built before sorting and inserted at index 0 afterwards, so the sort
		// cannot move it.
		Speaker speaker = createAndroidSpeaker();
		
		// add engine-speakers to the list
		speakerListComplete.addAll(Kernel.getInstance().getTTSEngineManager().getAllSpeakers());
		speakerListComplete.addAll(Kernel.getInstance().getOggEngineManager().getAllSpeakers());

		//sort it by language - where the first Element is Android System Voice 
		Collections.sort(speakerListComplete, new SpeakerComparator());
		speakerListComplete.add(0, speaker);

		adapter = new SpeakerAdapterCheckable(this,
				R.layout.tts_row_checkable, speakerListComplete);
		setListAdapter(adapter);
		// The adapter must exist before the stored selection can be marked in it.
		setCurrentSpeaker();

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// check if index is out of the array bounds
				if (position >= speakerListComplete.size() || position < 0) {
					return;
				}
				
				// change the Icon to the current position an persist clicked
				// Speaker
				adapter.setCurrentPosition(position);
				adapter.notifyDataSetChanged();
				// Saving happens before the engine is used, so engine setup reads the new speaker.
				// The return value is true only when the engine type changed.
				boolean speakerChanged = persistClickedSpeaker(position);

				// get the current speakerType
				SpeakerEngineType currentSpeakerType = speakerListComplete
						.get(position).getType();

				// *********************************************************
				// if TTS engine
				if (currentSpeakerType == SpeakerEngineType.TTS_ANDROID || currentSpeakerType == SpeakerEngineType.TTS_NAVIGATOR) {
					// A changed engine type gets the whole engine set up again through its
					// manager. Otherwise only the current engine is reinitialized so it uses the
					// new speaker.
					if (speakerChanged) {
						// TTS system engine changed: reinitiate it 
						Kernel.getInstance().getTTSEngineManager().initEngine(getApplicationContext());
					} else {
						// re-init TTS system engine (to work with new selected speaker)
						Kernel.getInstance().getTTSEngine().init(SpeakerSettingsActivity.this, Kernel.getInstance().getTTSEngineManager());
					}
					String demo = getString(R.string.general_welcome);
					Kernel.getInstance().getTTSEngine().speak(demo);
				} else 
				// *********************************************************
				// else if engine type = WAV
				if (currentSpeakerType == SpeakerEngineType.WAV) {
					// For WAV speakers the Ogg engine is set up again only when the engine type
					// changed. The current engine speaks the sample either way.
					if (speakerChanged) {
						// OGG system engine changed: reinitiate it 
						Kernel.getInstance().getOggEngineManager().initEngine(getApplicationContext());
					}
					String demo = getString(R.string.general_welcome_sample);
					Kernel.getInstance().getOggEngine().speak(demo);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private Speaker createAndroidSpeaker() {
		// create android-language speaker
		String languageName = Locale.getDefault().getLanguage().toLowerCase() +
							"-" + 
							Locale.getDefault().getCountry().toLowerCase();
		Language language = new Language(languageName, "");
		
		Speaker speaker = new Speaker(
				language,
				"",
				"", 
				getResources().getString(R.string.dlg_settings_tts_android),
				SpeakerEngineManager.SpeakerEngineType.TTS_ANDROID);
		
		// return created speaker
		return speaker;
	}

	private void setCurrentSpeaker() {
		int speakerEngineTypeID = preferences.getInt(
				"system_speaker_engine",
				0);
		// With nothing saved, id 0 is read and converted through SpeakerEngineType.getStatus.
		SpeakerEngineType speakerEngineType = SpeakerEngineType.getStatus(speakerEngineTypeID);

		String speaker = preferences.getString(
				"system_speaker_name", "");
		String lang = preferences.getString(
				"system_speaker_isocode", "");
		// When no speaker matches, index 0 is used, which marks the Android system voice.
		int i = getIndexOfCurrentSpeaker(speaker, lang, speakerEngineType);
		adapter.setCurrentPosition(i);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private boolean persistClickedSpeaker(int position) {
		// check if index is out of the array bounds
		if (position >= speakerListComplete.size() || position < 0) {
			return false;
		}
		boolean changed = false;
		
		Speaker speakerFromModel = speakerListComplete.get(position);

		String newSpeakerName = speakerFromModel.getName();
		String newLanguageCode = speakerFromModel.getLanguage().getIsoCode();

		SpeakerEngineType newSpeakerType = speakerFromModel.getType();

		SharedPreferences.Editor edit = preferences.edit();

		// Only a change of engine type counts as a change. Name and ISO code are always rewritten,
		// even for the same engine.
		if (preferences.getInt("system_speaker_engine",
				0) != newSpeakerType.getId()) {
			edit.putInt("system_speaker_engine",
					newSpeakerType.getId());
			changed = true;
		}
		edit.putString("system_speaker_name", newSpeakerName);
		edit.putString("system_speaker_isocode", newLanguageCode);
		// commit writes the preferences synchronously, so the engine setup that follows reads the
		// new values.
		edit.commit();
		return changed;
	}

	private int getIndexOfCurrentSpeaker(String speakerName,
			String speakerLanguageIsoCode, SpeakerEngineType speakerEngineType) {
		int i = 0;
		for (Speaker speakerFromModel : speakerListComplete) {
			// A speaker matches only if its type, name and language ISO code all equal the stored
			// values.
			if (speakerFromModel.getType() == speakerEngineType &&
					speakerFromModel.getName().equals(speakerName) &&
					speakerFromModel.getLanguage().getIsoCode()
							.equals(speakerLanguageIsoCode)) {
				return i;
			}
			i++;
		}
		return 0;
	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		this.setActionBarDefaultApplicationIcon();
		actionBar.setTitle(R.string.dlg_settings_speaker_settings);
	}

	public class SpeakerComparator implements Comparator<Speaker> {

		@Override
		public int compare(Speaker x, Speaker y) {
			// String.compareTo compares case-sensitively, so an uppercase name sorts before a
			// lowercase one.
			int result = x.getLanguage().getName()
					.compareTo(y.getLanguage().getName());
			if (result == 0) {
				result = x.getName().compareTo(y.getName());
			}
			return result;
		}

	}

}
