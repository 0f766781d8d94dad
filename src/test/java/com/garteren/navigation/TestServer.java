package com.garteren.navigation;

import android.preference.PreferenceManager;

import com.garteren.navigation.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/**
 * The web service replacement (stubs/server) for tests: one server per test JVM (a test class) on
 * a free port of 127.0.0.1, because the app reads the server addresses once per process
 * (ApplicationConstants, PTASettings) and keeps them for every later test of the class.
 */
public final class TestServer {

	private static StubServer server;

	private TestServer() {
	}

	/**
	 * Starts the server on the first call and points the app's settings at it: the service
	 * addresses, and downloads allowed over any connection (download_force_use_wlan=false). Call it
	 * at the start of a test, before the app reads the addresses.
	 *
	 * @return the running server
	 */
	public static synchronized StubServer start() {
		// Only the first call starts a server; later calls in the same JVM reuse it.
		if (server == null) {
			try {
				// Port 0 makes the system pick a free port.
				server = new StubServer(new File("stubs/data/download"), 0);
			} catch (IOException e) {
				throw new IllegalStateException("web service replacement not started", e);
			}
			server.start();
		}
		// The settings are written on every call, because each test's application starts with
		// fresh preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("download_server_url", server.getDownloadServerUrl())
				.putString("navigation_backend_service_url", server.getNavigationBackendServiceUrl())
				.putString("pta_server_url", server.getPtaServerUrl())
				.putBoolean("download_force_use_wlan", false).commit();
		return server;
	}
}
