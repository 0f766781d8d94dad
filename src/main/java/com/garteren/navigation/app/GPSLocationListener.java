package com.garteren.navigation.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garteren.navigation.debug.SocketHandler;
import com.garteren.navigation.debug.SocketHandlerListener;
import com.garteren.navigation.segin.GPSConverter;
import com.garteren.navigation.segin.GPSService;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.preferences.GPSMode;

/**
 * Feeds the positions of the device's GPS into the engine (GPSService.pushGPSData). Which fixes
 * are pushed depends on the GPS mode set in the preference "navigation_gps_mode", read on every
 * fix:
 * <ul>
 * <li>Real_Gps_Location: each fix with the time of the location.</li>
 * <li>Real_Gps_Nmea: each fix with the UTC time and date of the last GPRMC sentence of the
 * receiver, as long as one was read (else the time of the location).</li>
 * <li>the simulation modes: no device fix; the positions come from the simulation, e.g. through
 * {@link #sendMockLocation(Location)}. In Simulation_Remote the debug socket (SocketHandler) is open
 * while the listener runs, and each line received there is pushed as an NMEA sentence
 * (GPSService.pushNMEA).</li>
 * </ul>
 * While the remote interface supplies the positions (GPSService.useLocationFromRI), device fixes
 * are not pushed either.
 */
public class GPSLocationListener implements LocationListener
{
	private static final String TAG = "GPSLocationListener";

	/**
	 * Null until initialize has been called. Fixes and pushes arriving before that would throw.
	 */
	private GPSService gpsService;

	/**
	 * Reads time and date from the GPRMC sentences of the receiver.
	 */
	private NMEAParser nmeaParser = new NMEAParser();

	/**
	 * Whether nmeaParser holds the time and date of a GPRMC sentence.
	 */
	private boolean nmeaTimeKnown = false;

	/**
	 * The NMEA listener registered with the LocationManager: an OnNmeaMessageListener from
	 * Android 7, a GpsStatus.NmeaListener before (the class of the other doesn't exist there).
	 */
	private Object nmeaListener;

	/**
	 * Pushes the lines of the debug socket, on the UI thread like the device fixes.
	 */
	private final SocketHandlerListener remoteSimulation = new SocketHandlerListener()
	{
		@Override
		public void onReceiveMessage(final String message)
		{
			// Socket lines arrive on the socket's thread and are passed to the UI thread.
			Kernel.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					gpsService.pushNMEA(message);
				}
			});
		}
	};

	/**
	 * Opens or closes the debug socket when the GPS mode changes while the listener runs.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener gpsModeListener =
			new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
		{
			if ("navigation_gps_mode".equals(key))
			{
				// Passes true because this listener is only registered between start and stop.
				updateRemoteSimulation(true);
			}
		}
	};

	/**
	 * Sets the service the positions are pushed into.
	 *
	 * @param gpsService the engine's GPS service
	 */
	public void initialize(GPSService gpsService)
	{
		this.gpsService = gpsService;
	}

	/**
	 * Starts receiving the device's GPS fixes and NMEA sentences. Fixes are delivered on the
	 * thread that calls this (the UI thread).
	 */
	@SuppressWarnings("deprecation")
	public void start()
	{
		LocationManager locationManager = getLocationManager();
		try
		{
			// A minimum time and distance of 0 deliver every fix the GPS provider reports.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

			// OnNmeaMessageListener exists from Android 7 (API 24) on. Older versions only have
			// the GpsStatus overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				OnNmeaMessageListener listener = new OnNmeaMessageListener()
				{
					@Override
					public void onNmeaMessage(String message, long timestamp)
					{
						onNmea(message);
					}
				};
				locationManager.addNmeaListener(listener);
				// Kept so that stop can remove the same object.
				nmeaListener = listener;
			}
			else
			{
				GpsStatus.NmeaListener listener = new GpsStatus.NmeaListener()
				{
					@Override
					public void onNmeaReceived(long timestamp, String nmea)
					{
						onNmea(nmea);
					}
				};
				locationManager.addNmeaListener(listener);
				nmeaListener = listener;
			}
		}
		catch (SecurityException e)
		{
			// The location permission is optional: without it the app runs without GPS.
			Log.e(TAG, "No permission to use the GPS: " + e);
		}
		// This runs even without the location permission, so the remote simulation still works
		// then.
		PreferenceManager.getDefaultSharedPreferences(Application.getContext())
				.registerOnSharedPreferenceChangeListener(gpsModeListener);
		// Opens the debug socket at once if the mode is already the remote simulation.
		updateRemoteSimulation(true);
	}

	/**
	 * Stops receiving the device's GPS fixes and NMEA sentences.
	 */
	@SuppressWarnings("deprecation")
	public void stop()
	{
		LocationManager locationManager = getLocationManager();
		locationManager.removeUpdates(this);

		// The GpsStatus type is tested first. OnNmeaMessageListener is only cast to when a
		// listener was stored, and before Android 7 that is always a GpsStatus listener.
		if (nmeaListener instanceof GpsStatus.NmeaListener)
		{
			locationManager.removeNmeaListener((GpsStatus.NmeaListener) nmeaListener);
		}
		else if (nmeaListener != null)
		{
			locationManager.removeNmeaListener((OnNmeaMessageListener) nmeaListener);
		}
		nmeaListener = null;
		// After a restart the NMEA time is used again only once a new GPRMC sentence was parsed.
		nmeaTimeKnown = false;
		PreferenceManager.getDefaultSharedPreferences(Application.getContext())
				.unregisterOnSharedPreferenceChangeListener(gpsModeListener);
		updateRemoteSimulation(false);
	}

	/**
	 * Opens the debug socket for the remote simulation while running in its GPS mode, else closes
	 * it.
	 *
	 * @param running whether the listener runs
	 */
	private void updateRemoteSimulation(boolean running)
	{
		SocketHandler socket = SocketHandler.getInstance();
		if (running && getGPSMode() == GPSMode.SIM_REMOTE)
		{
			// The check keeps this listener registered only once across repeated calls.
			if (!socket.isListener(remoteSimulation))
			{
				socket.addListener(remoteSimulation);
			}
			socket.openConnection();
		}
		else if (socket.isListener(remoteSimulation))
		{
			socket.removeListener(remoteSimulation);
			socket.closeConnection();
		}
	}

	private GPSMode getGPSMode()
	{
		// With the preference unset, the mode is Real_Gps_Location.
		return GPSMode.getFromValue(PreferenceManager.getDefaultSharedPreferences(Application.getContext())
				.getString("navigation_gps_mode", GPSMode.REAL_GPS_LOCATION.getValue()));
	}

	/**
	 * Pushes a position that doesn't come from the device's GPS (a location log replay or the
	 * remote interface), whatever the GPS mode. It may be called from any thread; the push runs on
	 * the UI thread like the device fixes.
	 *
	 * @param location the position to push
	 */
	public void sendMockLocation(final Location location)
	{
		Kernel.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Pushed whatever the GPS mode or useLocationFromRI say.
				gpsService.pushGPSData(GPSConverter.getGPSData(location));
			}
		});
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// While the remote interface supplies positions, device fixes are dropped in every mode.
		if (gpsService.useLocationFromRI())
		{
			return;
		}

		GPSMode mode = getGPSMode();

		// In NMEA mode without a parsed GPRMC time, the time of the location is used. The
		// simulation modes match neither branch and push nothing.
		if (mode == GPSMode.REAL_GPS_LOCATION || (mode == GPSMode.REAL_GPS_NMEA && !nmeaTimeKnown))
		{
			gpsService.pushGPSData(GPSConverter.getGPSData(location));
		}
		else if (mode == GPSMode.REAL_GPS_NMEA)
		{
			// The time and date come from the last GPRMC sentence, which may be older than this
			// fix.
			gpsService.pushGPSData(GPSConverter.getGPSData(location, nmeaParser.getGPSTime(), nmeaParser.getGPSDate()));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	/**
	 * Takes time and date from a GPRMC sentence; other sentences are ignored. A GPRMC sentence
	 * that can't be parsed leaves no time known.
	 */
	private void onNmea(String nmea)
	{
		// Only the "$GPRMC" prefix is matched. Sentences of other talkers, such as "$GNRMC", are
		// ignored.
		if (nmea.startsWith("$GPRMC"))
		{
			// trim removes the line end that comes with the sentence. A failed parse sets the flag
			// back to false.
			nmeaTimeKnown = nmeaParser.parseGPRMC(nmea.trim());
		}
	}

	private LocationManager getLocationManager()
	{
		return (LocationManager) Application.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
