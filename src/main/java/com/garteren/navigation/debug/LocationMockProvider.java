package com.garteren.navigation.debug;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.garteren.navigation.app.GPSLocationListener;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.exception.SeginException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Provides GPS Locations read from a location log file on the SD card.
 * Thread will stop when last Location was sent, if looping is enabled the whole process will start again right after the last update.
 *
 */
public class LocationMockProvider extends Thread implements SharedPreferences.OnSharedPreferenceChangeListener
{

  private static String LOG_TAG_NAME = LocationMockProvider.class.getSimpleName();

  private static final long WAIT_TIME = 150; // How fast to send location update if there is no (or invalid) time difference in the file

  /**
   * Holds one instance at a time; stopSimulation clears it because a Thread can only be started
   * once.
   */
  private static LocationMockProvider singleton;

  private static final String MOCK_PROVIDER_NAME = "Location-Mock-Provider";
  private static final String LOCATION_LOG_FILE_NAME = "location.log";
  private static final String IDENTIFER_LOCATION = "Location";
  private static final String IDENTIFER_STATUS_CHANGE = "StatusChange";

  private File inputFile;

  private float speedFactor = 1;
  private long lastTimeStamp = -1;

  private boolean isLooping = false;

  private boolean isRunning = true;

  private GPSLocationListener gpsLocationListener = Kernel.getInstance().getNavigationLoop().getGpsListener();

  private SharedPreferences preferences;

  /**
   * The SD card path must end with a separator, because the subfolder is appended without one.
   */
  private String simulationFilePath = Kernel.getInstance().getSdCardPath();

  /**
   * Singleton pattern
   */
  private LocationMockProvider()
  {
    simulationFilePath += "debug/gpsSim/";
    simulationFilePath += LOCATION_LOG_FILE_NAME;
  }

  /**
   *
   * @return instance of LocationMockProvider to ensure that only one instance exists
   */
  public static LocationMockProvider getInstance()
  {
    if (singleton == null)
    {
      singleton = new LocationMockProvider();
    }
    return singleton;
  }

  /**
   * Starts the simulation - Simulates Locations parsed from the location log file.
   */
  public void startSimulation(SharedPreferences preferences) throws SeginException
  {
    this.preferences = preferences;
    // Registered here and unregistered in stopSimulation, so speed and looping changes take effect
    // while the thread runs.
    this.preferences.registerOnSharedPreferenceChangeListener(this);

    inputFile = new File(simulationFilePath);

    if (inputFile.exists() == false || inputFile.isFile() == false)
    {
      throw new SeginException(ErrorCode.ERR_GPS_LOG_NOT_FOUND.getId(), "Location simulation file \"" + inputFile.getAbsolutePath()
          + "\" does not exists.");
    }

    speedFactor = preferences.getFloat("debug_gps_simulation_speed_factor", 1);
    isLooping = preferences.getBoolean("debug_gps_simulation_is_looping", false);

    // Throws IllegalThreadStateException if this instance was already started; call stopSimulation
    // first so getInstance returns a new one.
    super.start();
  }

  @Override
  public void run()
  {
    // Holding the monitor for the whole run lets wait() in the parse methods pause the replay.
    synchronized (this)
    {
      try
      {
        while (isRunning)
        {
          simulateLocationFile();

          if (isLooping == true)
          {
            // Resetting the timestamp makes the first fix of each pass use WAIT_TIME instead of a
            // delay computed against the last fix of the previous pass.
            lastTimeStamp = -1;
          }
          else
          {
            break;
          }
        }
      }
      catch (SeginException e)
      {
        Log.e(LOG_TAG_NAME, "Faild to run Location simulation. ", e);
      }
    }
  }

  public void stopSimulation()
  {
    synchronized (this)
    {
      isRunning = false;
      // Wakes run() from a wait between fixes, so it ends without waiting out the delay
      notifyAll();
      // A simulation never started (the options dialog's first reset) registered no listener
      if (preferences != null)
        preferences.unregisterOnSharedPreferenceChangeListener(this);

      // run() holds this monitor while working, but its wait() calls release it, so the flag can
      // be set here. Meanwhile this wait(100) releases the monitor so run() can finish the current
      // line and exit.
      while (isAlive())
      {
        try
        {
          wait(100);
        }
        catch (InterruptedException e)
        {
          Log.e(LOG_TAG_NAME, "Failed to wait until thread is dead.", e);
        }
      }

      // Clearing the field lets the next getInstance create a new thread.
      singleton = null;
    }
  }

  /**
   * Reads the location log file and simulates the GPS Location changes
   *
   * @throws SeginException
   */
  private void simulateLocationFile() throws SeginException
  {
    DataInputStream inputStream = null;
    BufferedReader bReader = null;
    String readLine = null;

    try
    {
      inputStream = new DataInputStream(new FileInputStream(inputFile));
      bReader = new BufferedReader(new InputStreamReader(inputStream));

      // isRunning is checked before each line, so stopping takes effect after the current line's
      // wait ends.
      while (isRunning && (readLine = bReader.readLine()) != null)
      {
        if (readLine.contains(IDENTIFER_LOCATION))
        {
          parseAndSendLocationData(readLine);
        }
        else if (readLine.contains(IDENTIFER_STATUS_CHANGE))
        {
          parseAndSendStatusData(readLine);
        }
      }
    }
    catch (Exception e)
    {
      throw new SeginException("Failed to simulate Location file \"" + inputFile.getAbsolutePath() + "\". ", e);
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (IOException e)
        {
          // This exception from closing replaces any exception already being thrown from the try
          // block.
          throw new SeginException(e);
        }
      }
    }
  }


  /**
   * sleeps the simulation thread for a time which is forced by the difference of the current up last timestamps
   * tries to find a timestamp in the line an start the sleep amount of time while sending a location update to the location listener
   *
   * @param currentLocationData location from line to parse to a android location
   * @throws SeginException
   */
  private void parseAndSendLocationData(String currentLocationData) throws SeginException
  {
    Location lastLocation = LocationMockProvider.parseLocation(currentLocationData);

    float delay;
    long lastLoperTimeStamp = lastLocation.getTime();

    // The file's time gap is used only when a previous timestamp exists and time has not gone
    // backward; otherwise WAIT_TIME is used. For example, a 1000 ms gap at speed factor 2 waits
    // 500 ms.
    if (lastTimeStamp != -1 && lastLoperTimeStamp >= lastTimeStamp)
    {
      delay = lastLoperTimeStamp - lastTimeStamp;
    }
    else
    {
      delay = WAIT_TIME;
    }

    try
    {
      wait((long) (delay / speedFactor));
    }
    catch (InterruptedException e)
    {
      throw new SeginException(e);
    }

    gpsLocationListener.sendMockLocation(lastLocation);

    lastTimeStamp = lastLoperTimeStamp;
  }

  /**
   * Parse a given string to a mock location, which contains all necassary parameters.
   *
   * @param wrsLocationString line containing the location values in parentheses
   * @return the parsed location
   */
  @NonNull
  public static Location parseLocation(String wrsLocationString)
  {
    // Only the text between the first "(" and first ")" is parsed, as comma-separated key:value
    // pairs. A line without parentheses throws here.
    int startIndex = wrsLocationString.indexOf("(") + 1;
    int endIndex = wrsLocationString.indexOf(")");

    String[] locationSplit = wrsLocationString.substring(startIndex, endIndex).split(",");

    Location lastLocation = new Location(MOCK_PROVIDER_NAME);

    String[] itemSplit;
    for (String location : locationSplit)
    {
      itemSplit = location.split(":");
      // Keys are matched with contains() in this order, so a key containing several of these words
      // takes the first branch that matches.
      if (itemSplit[0].contains("lon"))
      {
        lastLocation.setLongitude(Double.valueOf(itemSplit[1]));
      }
      else if (itemSplit[0].contains("lat"))
      {
        lastLocation.setLatitude(Double.valueOf(itemSplit[1]));
      }
      else if (itemSplit[0].contains("head"))
      {
        lastLocation.setBearing(Float.valueOf(itemSplit[1]));
      }
      else if (itemSplit[0].contains("alt"))
      {
        lastLocation.setAltitude(Double.valueOf(itemSplit[1]));
      }
      else if (itemSplit[0].contains("acc"))
      {
        lastLocation.setAccuracy(Float.valueOf(itemSplit[1]));
      }
      else if (itemSplit[0].contains("speed"))
      {
        lastLocation.setSpeed(Float.valueOf(itemSplit[1]));
      }
      else if (itemSplit[0].contains("time"))
      {
        lastLocation.setTime(Long.valueOf(itemSplit[1]));
      }
      else if (itemSplit[0].contains("provider"))
      {
        lastLocation.setProvider(itemSplit[1]);
      }
      else if (itemSplit[0].contains("nosat"))
      {
        // A new Bundle replaces any extras already set, so only the satellite count is kept.
        Bundle locationExtras = new Bundle();
        locationExtras.putInt("satellites", Integer.valueOf(itemSplit[1]));
        lastLocation.setExtras(locationExtras);
      }
    }
    return lastLocation;
  }

  /**
   * Parses a given provider state and the number of satellites and waits WAIT_TIME if a status was found
   *
   * @param wrsStatusString line containing the status values in parentheses
   * @throws SeginException
   */
  private void parseAndSendStatusData(String wrsStatusString) throws SeginException
  {
    int startIndex = wrsStatusString.indexOf("(") + 1;
    int endIndex = wrsStatusString.indexOf(")");

    String[] locationSplit = wrsStatusString.substring(startIndex, endIndex).split(",");

    String providerName = null;
    int status = -1;
    int numerOfSatellites = -1;

    String[] itemSplit;
    for (String location : locationSplit)
    {
      itemSplit = location.split(":");
      if (itemSplit[0].contains("provider"))
      {
        providerName = itemSplit[1];
      }
      else if (itemSplit[0].contains("status"))
      {
        status = Integer.valueOf(itemSplit[1]);
      }
      else if (itemSplit[0].contains("nosat"))
      {
        numerOfSatellites = Integer.valueOf(itemSplit[1]);
      }
    }

    // Parsed values are not sent to anyone; a status entry only causes a WAIT_TIME pause.
    if (status != -1)
    {
      Bundle locationExtras = null;
      if (numerOfSatellites != -1)
      {
        locationExtras = new Bundle();
      }
      if (locationExtras != null)
      {
        locationExtras.putInt("satellites", numerOfSatellites);
      }

      try
      {
        wait(WAIT_TIME);
      }
      catch (InterruptedException e)
      {
        throw new SeginException(e);
      }

    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
  {
    // Reads through the stored preferences field, which is the instance registered in
    // startSimulation.
    if (key.equals("debug_gps_simulation_speed_factor"))
    {
      this.speedFactor = this.preferences.getFloat("debug_gps_simulation_speed_factor", 1);
    }

    if (key.equals("debug_gps_simulation_is_looping"))
    {
      this.isLooping = this.preferences.getBoolean("debug_gps_simulation_is_looping", false);
    }
  }

  public String getSimulationFilePath()
  {
    return simulationFilePath;
  }

}
