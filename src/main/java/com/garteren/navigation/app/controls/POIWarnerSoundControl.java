package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.TTSLifecycle;
import com.garteren.navigation.sdk.POIWarnerInfo;

/** Handles the sound on POI-Warner info. */
public class POIWarnerSoundControl extends NavigationControl
{
	private Context context;
	private SharedPreferences preferences;
	private MediaPlayer mp;
	private TTSLifecycle tts;

	/**
	 * Shared by every instance: counts how many warning sounds were played for the current POI (0,
	 * 1 or 2); 2 means no further sound until the POI changes.
	 */
	private static int distanceLimitsCrossed = 0;
	/**
	 * Shared by every instance so the announcement is spoken at most once per POI, even when the
	 * control is rebuilt.
	 */
	private static boolean ttsSpoken = false;
	private String ttsAnnouncement;
	private boolean useTTSForPOIWarner = false;

	public POIWarnerSoundControl(Activity mainActivity)
	{
		super(mainActivity);
		this.context = mainActivity.getApplicationContext();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		this.ttsAnnouncement = context.getResources().getString(R.string.dlg_settings_poiwarner_info_tts_announcement);
	}

	@Override
	public void onRadarPOI(POIWarnerInfo info, int speed, boolean isInTrackingMode) 
	{
		boolean soundPlayed = false;
		// A POI counts only in tracking mode with the warner visible and a real type; red lights
		// also need their own preference on.
		boolean hasPOIToPlayForCurrentSpeed = isInTrackingMode && isPOIWarnerVisible()
				&& (info.getType() != POIWarnerType.NONE.getValue())
				&& !(info.getType() == POIWarnerType.RED_LIGHT.getValue() && !isRedLightWarnerActive());

		if (!hasPOIToPlayForCurrentSpeed)
		{
			// No POI to play sound for: reset stuff only.
			distanceLimitsCrossed = 0;
			ttsSpoken = false;
			return;
		}

		if (info.getPoiChanged())
		{
			// Completely disregard the previous POI.
			Log.d("", "POIWarnerSoundControl :: onRadarPOI :: New POI -> resetting stuff");

			distanceLimitsCrossed = 0;
			ttsSpoken = false;
		}

		int distanceFar, distanceNear;
		// Zones have no near limit: distanceNear = -1 can never be reached by a distance, so a
		// zone gets at most one sound, at its edge.
		if (info.getType() != POIWarnerType.ZONE.getValue())
		{
			distanceFar = info.getDistFar();
			distanceNear = info.getDistNear();
		}
		else
		// distFar is defined as the Edge of the Zone near the current position
		{
			distanceFar = info.getZoneLength();
			distanceNear = -1;
		}

		// Both distance limits already handled for this POI
		if (distanceLimitsCrossed >= 2)
		{
			// Reject current POI
			return;
		}

		// Until the far limit is reached nothing plays and the counter is kept, so the POI stays
		// pending.
		if (info.getDistance() > distanceFar)
		{
			// POI still not in near distance or visibility range of criteria :
			// reject it.
			return;
		}

		// We are not far away anymore from the POI :

		// 1) TTS speaks before the first warner sound is played and only if far
		// distance has been crossed.
		// 2) can only have 2 sounds max per POI (FarDistance and NearDistance
		// would happen only in case of only one point having the updated
		// FarDistance).
		if (((info.getDistance() <= distanceFar) && (distanceLimitsCrossed == 0))
				|| ((info.getDistance() <= distanceNear) && (distanceLimitsCrossed < 2)))

		{
			// Read on every trigger so a preference change applies to the next POI without
			// rebuilding the control.
			useTTSForPOIWarner = preferences.getBoolean("poi_warner_info_tts_enable", false);
			// TTS can be deactivated to have sound without any announcement
			if (useTTSForPOIWarner && (distanceLimitsCrossed == 0) && !ttsSpoken)
			{
				// First get the announcement text from the resource and insert
				// the velocity
				if (info.getType() != POIWarnerType.RED_LIGHT.getValue())
				{
					// No TTS for traffic lights
					String announcement = String.format(ttsAnnouncement, String.valueOf(info.getVelocity()));
					// tts is only set through setTTS; if that was never called this throws once
					// TTS is enabled.
					tts.speak(announcement);
					ttsSpoken = true;
				}
			}

			// The overspeed sound shall be played if it is activated and the
			// speed limit has been exceeded
			if ((speed > info.getVelocity()) && !(info.getType() == POIWarnerType.RED_LIGHT.getValue()))
			{
				if (isOverspeedSoundActive())
				{
					playOverspeedSound();
					soundPlayed = true;
				}
			}

			// If either no overspeed sound was played because not overspeed
			// detected OR it ws not activated, then the warning sound is
			// played.
			if (!soundPlayed)
			{
				if (isInfoSoundActive())
				{
					playInfoSound();
					soundPlayed = true;
				}
			}

			if (soundPlayed)
			// only count the crossed distance limits if the sound was actually
			// played
			{
				// Jumping straight inside the near limit counts as both limits, e.g. distance 80
				// with far 500 and near 100 sets 2 and ends the warnings for this POI.
				if (info.getDistance() <= distanceNear)
				{
					distanceLimitsCrossed = 2;
				}
				else
				{
					distanceLimitsCrossed++;
				}
			}
		}
	}

	private boolean isRedLightWarnerActive()
	{
		return preferences.getBoolean("poi_warner_traffic_light_enable", false);
	}

	private boolean isPOIWarnerVisible()
	{
		return preferences.getBoolean("poi_warner_visibility_enable", false);
	}

	private boolean isInfoSoundActive()
	{
		return preferences.getBoolean("poi_warner_info_sound_enable", false);
	}

	private boolean isOverspeedSoundActive()
	{
		return preferences.getBoolean("poi_warner_overspeed_sound_enable", false);
	}

	private void playInfoSound()
	{
		// The preference holds a raw resource name; getIdentifier returns 0 when no such resource
		// exists, which skips playback.
		String infoSound = preferences.getString("poi_warner_info_sound", "empty");

		String packageName = context.getPackageName();
		int infoSoundId = context.getResources().getIdentifier(infoSound, "raw", packageName);
		if (infoSoundId != 0)
		{
			// Only one player is kept: the previous sound is released (and cut off) before a new
			// one starts.
			cleanMediaPlayer();
			// MediaPlayer.create returns null when the resource cannot be prepared, hence the
			// check below.
			mp = MediaPlayer.create(context, infoSoundId);
			Log.d("", "POIWarnerSoundControl :: onRadarPOI :: playing info sound");
			if (mp != null)
			{
				mp.start();
			}
		}
		else
		{
			Log.w("", "No info sound (SharedPreference) found for preference key poi_warner_info_sound!");
		}
	}

	private void playOverspeedSound()
	{
		String overspeedSound = preferences.getString("poi_warner_overspeed_sound", "empty");
		int overspeedSoundId = context.getResources().getIdentifier(overspeedSound, "raw", context.getPackageName());
		if (overspeedSoundId != 0)
		{
			cleanMediaPlayer();
			mp = MediaPlayer.create(context, overspeedSoundId);
			Log.d("", "POIWarnerSoundControl :: onRadarPOI :: playing overspeed sound");
			if (mp != null)
			{
				mp.start();
			}
		}
		else
		{
			Log.w("", "No overspeed sound (SharedPreference) found for preference key poi_warner_overspeed_sound!");
		}
	}

	private void cleanMediaPlayer()
	{
		if (mp != null)
		{
			mp.release();
			mp = null;
		}
	}

	public void setTTS(TTSLifecycle tts)
	{
		this.tts = tts;
	}

	@Override
	public String getName()
	{
		return this.getClass().getName();
	}
}
