/*
 * Checks that choosing the Android voice in the speaker settings sends announcements to the system
 * text-to-speech engine. It also checks that choosing German makes the app restart in that
 * language. The engine is Robolectric's shadow, so the test reports the engine's initialisation
 * itself and reads the last spoken text. The language test changes the JVM default locale, which
 * the After method puts back for the tests that follow.
 */
package com.garteren.navigation.app.activity.preferences;

import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.confirm;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.openMap;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.openMenu;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListAdapter;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.GetPermissionsActivity;
import com.garteren.navigation.app.activity.LanguageSettingsActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.activity.SpeakerSettingsActivity;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.SpeakerEngineManager.SpeakerEngineType;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Jobs 24 and 25: the speaker and the language of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerAndLanguageSettingsTest {

	/**
	 * Captured when the test instance is created, before the test body can change the default
	 * locale.
	 */
	private final Locale locale = Locale.getDefault();

	@Test
	public void androidVoiceChosenSpeaksTheAnnouncements() {
		MainActivity main = openMap();
		// A recorded (OGG) voice was chosen before
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putInt("system_speaker_engine", SpeakerEngineType.WAV.getId()).commit();
		SystemPreferencesActivity system = tap(openMenu(main), R.id.menueSystem);
		SpeakerSettingsActivity speakers = tap(system, "system_speaker_settings");
		tapItem(speakers.getListView(), 0); // the Android voice
		// The system's part: the text-to-speech engine the voice starts reports it is ready
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The welcome text is checked only after this init callback reports success.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(speakers.getString(R.string.general_welcome), shadowOf(tts).getLastSpokenText());

		// An announcement through the kernel's TTS lifecycle must reach the same engine instance.
		Kernel.getInstance().getTTSLifecycle().speak("In 200 metres turn left");
		assertEquals("In 200 metres turn left", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void germanChosenIsTheLanguageTheAppRestartsIn() {
		SystemPreferencesActivity system = tap(openMenu(openMap()), R.id.menueSystem);
		LanguageSettingsActivity languages = tap(system, "system_locale_settings");
		ListAdapter rows = languages.getListView().getAdapter();
		// Every row whose locale has the language de is tapped; confirm then answers the latest
		// dialog.
		for (int i = 0; i < rows.getCount(); i++) {
			if (((Locale) rows.getItem(i)).getLanguage().equals("de")) {
				tapItem(languages.getListView(), i);
			}
		}
		confirm();

		Intent restart = shadowOf(languages).getNextStartedActivity();
		// The restart goes through GetPermissionsActivity; both the JVM default locale and the
		// resources' configuration must then be German.
		assertEquals(GetPermissionsActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals("de", Locale.getDefault().getLanguage());
		assertEquals("de", languages.getResources().getConfiguration().locale.getLanguage());
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}
}
