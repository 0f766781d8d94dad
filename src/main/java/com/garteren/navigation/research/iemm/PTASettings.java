package com.garteren.navigation.research.iemm;

import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;

/**
 * Settings of the public transport assistant. The server address is a setting (default
 * SharedPreferences), read once when this class is first used, so that a run or a test can point
 * it at another server.
 */
public class PTASettings {

    /** Preference key of the base URL of the public transport connection server. */
    public static final String PREF_PTA_SERVER_URL = "pta_server_url";

    /**
     * Base URL of the public transport connection server: setting {@link #PREF_PTA_SERVER_URL};
     * without it a placeholder host that serves nothing.
     */
    public static final String PTA_SERVER_URL = PreferenceManager
            .getDefaultSharedPreferences(Application.getContext())
            .getString(PREF_PTA_SERVER_URL, "https://pta.example/");
}
