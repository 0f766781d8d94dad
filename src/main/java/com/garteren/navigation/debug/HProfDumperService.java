package com.garteren.navigation.debug;

import android.app.Service;
import android.content.Intent;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Periodically dumps the heap to an hprof file on the SD card.
 *
 */
public class HProfDumperService extends Service
{
  private static String LOG_TAG_NAME = HProfDumperService.class.getSimpleName();

  private static final long WAIT_TIME = 30000; // Write hprof file every 30 s
  private static final long WAIT_TIME_SAVE_VERSION = 300000; // Save a version of hprof file every 5 min

  /**
   * Static, so after onDestroy sets it false it stays false for any later instance in the same
   * process.
   */
  private static boolean running = true;

  private Looper serviceLooper;
  private ServiceHandler serviceHandler;

  // Handler that receives messages from the thread
  private final class ServiceHandler extends Handler
  {
    private long overAllWaitTime = 0;

    public ServiceHandler(Looper looper)
    {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg)
    {
      // This loop holds the handler thread for the whole life of the service, so later start
      // messages queue up behind it and never run.
      while (running)
      {
        synchronized (this)
        {
          try
          {
            // Write a version every 5 min
            if (overAllWaitTime % WAIT_TIME_SAVE_VERSION == 0)
            {
              writeHprofFile(true);
            }
            else
            {
              writeHprofFile(false);
            }

            // wait() with a timeout releases the monitor while the thread sleeps; it needs the
            // surrounding synchronized (this) or it throws IllegalMonitorStateException.
            wait(WAIT_TIME);
            overAllWaitTime += WAIT_TIME;

          }
          catch (Exception e)
          {
            Log.e(LOG_TAG_NAME, "Failed to wait for amout of time. ");
            // Any failure, including an interrupt, ends the loop for good, and nothing starts it
            // again.
            break;
          }
        }
      }
    }
  }

  private static void writeHprofFile(boolean isSavingVersion)
  {
    String fileName = "PTVNavigator_";
    // Colons are replaced with dashes so the timestamp can be used in a file name; "hh" is a
    // 12-hour clock.
    fileName += isSavingVersion == true ? DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()).toString().replace(":", "-") :
        "current";
    fileName += ".hprof";

    File hprofFile = new File(Kernel.getInstance().getSdCardPath(), fileName) ;

    try
    {
      Log.d(LOG_TAG_NAME, "Write Hprof file: " + hprofFile.getAbsolutePath());
      // Runs a collection first so the dump holds mainly live objects.
      System.gc();
      Debug.dumpHprofData(hprofFile.getAbsolutePath());
    }
    catch (IOException e)
    {
      String errorMessage = "Failed to write HProf file to \"" + hprofFile.getAbsolutePath() + "\". ";
      errorMessage += e.getMessage();
      Log.e(LOG_TAG_NAME, errorMessage);
    }
  }

  @Override
  public void onCreate()
  {
    // Start up the thread running the service. Note that we create a
    // separate thread because the service normally runs in the process's
    // main thread, which we don't want to block.
    HandlerThread thread = new HandlerThread("HProfDumperService", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();

    serviceLooper = thread.getLooper();
    serviceHandler = new ServiceHandler(serviceLooper);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    Toast.makeText(this, "HProfDumperService starting", Toast.LENGTH_SHORT).show();

    // For each start request, send a message carrying the start ID to start the job
    Message msg = serviceHandler.obtainMessage();
    msg.arg1 = startId;
    serviceHandler.sendMessage(msg);

    // START_STICKY asks the system to restart the service if it kills it.
    return START_STICKY;
  }

  @Override
  public void onDestroy()
  {
    Log.i(LOG_TAG_NAME, "onDestroy");
    running = false;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // We don't provide binding, so return null
    return null;
  }



}
