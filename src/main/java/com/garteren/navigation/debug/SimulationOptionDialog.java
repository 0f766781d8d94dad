/*
 * Builds the GPS simulation options dialog, which has three controls: a seek bar that picks a
 * playback speed factor from a fixed list, a radio group that picks looping, and a button that
 * restarts the location simulation. Each change is written at once into the default shared
 * preferences, under the same keys that the location mock provider reads on start and listens to
 * while running. A running simulation therefore picks up new values without a restart. Only the
 * static show method creates the dialog, and it builds a fresh instance on every call.
 */
package com.garteren.navigation.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.exception.SeginException;
import com.garteren.navigator.app.R;

import java.util.ArrayList;
import java.util.List;

public class SimulationOptionDialog extends AlertDialog
{
  private static String LOG_TAG_NAME = "SimulationOptoinDialog";

  /**
   * Allowed speed factors in seek bar order; the seek bar's progress is an index into this list,
   * which is why its max is the size minus one.
   */
  List<Float> speedFactorList = new ArrayList<Float>();
  private SharedPreferences preferences;

  private Activity parentActivity;

  private View layout;

  private SimulationOptionDialog(Activity mainActivity)
  {
    super(mainActivity);
    parentActivity = mainActivity;

    preferences = PreferenceManager.getDefaultSharedPreferences(parentActivity);

    speedFactorList.add(0.25f);
    speedFactorList.add(0.5f);
    speedFactorList.add(1.0f);
    speedFactorList.add(2.0f);
    speedFactorList.add(5.0f);
    speedFactorList.add(10.0f);

    layout = View.inflate(new ContextThemeWrapper(mainActivity, R.style.PTV_Style_Dialog),
        R.layout.gps_debug_option, null);

    setView(layout);

    setTitle(R.string.dlg_gps_debug_options_title);
    setIcon(R.drawable.menu_ico_pref);

    initializeLayout();
  }

  private void initializeLayout()
  {
    float currentSpeedFactor = preferences.getFloat("debug_gps_simulation_speed_factor", 1);

    final TextView speedFactorTextView = (TextView) layout.findViewById(R.id.gps_debug_option_editTextSimSpeedFactor);
    speedFactorTextView.setText(String.valueOf(currentSpeedFactor));

    // Linear search for the stored factor's position; for example, a stored 2.0 stops at index 3.
    // The comparison is exact float equality after unboxing, so only values taken from this list
    // match.
    int listIndex = 0;

    while (listIndex < speedFactorList.size() && currentSpeedFactor != speedFactorList.get(listIndex))
    {
      listIndex++;
    }

    if (listIndex > speedFactorList.size())
    {
      listIndex = 0;
    }

    SeekBar seekBarSpeedFactor = (SeekBar) layout.findViewById(R.id.gps_debug_option_seekBarSimSpeedFactor);
    seekBarSpeedFactor.setMax(speedFactorList.size() - 1);
    // Progress is set before the listener is attached, so opening the dialog does not write the
    // preference back.
    seekBarSpeedFactor.setProgress(listIndex);

    seekBarSpeedFactor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        float currentSpeedFactor = speedFactorList.get(progress);

        speedFactorTextView.setText(String.valueOf(currentSpeedFactor));

        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putFloat("debug_gps_simulation_speed_factor", currentSpeedFactor);
        // commit writes synchronously; the running provider's preference listener then updates its
        // factor, which divides the delay between fixes, so 2.0 turns a 1000 ms gap into 500 ms.
        preferencesEditor.commit();
      }

      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }

    });

    RadioGroup loopRadioGroup = (RadioGroup) layout.findViewById(R.id.gps_debug_option_radioGroupPlayMode);
    boolean isLooping = preferences.getBoolean("debug_gps_simulation_is_looping", false);
    // The initial selection is made before the listener is attached, so it is not saved again.
    loopRadioGroup.check(isLooping == true ? R.id.gps_debug_option_radioIsLooping : R.id.gps_debug_option_radioIsNotLooping);
    loopRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {

      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("debug_gps_simulation_is_looping", (checkedId == R.id.gps_debug_option_radioIsLooping));
        preferencesEditor.commit();
      }
    });

    Button resetButton = (Button) layout.findViewById(R.id.gps_debug_option_buttonReset);
    resetButton.setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View v)
      {
        // stopSimulation waits for the thread to end and clears the singleton, so the following
        // getInstance builds a new provider; a Java thread cannot be started twice. Restarting
        // re-reads the preferences, and a missing log file is only logged.
        LocationMockProvider.getInstance().stopSimulation();

        try
        {
          LocationMockProvider.getInstance().startSimulation(preferences);
        }
        catch (SeginException e)
        {
          Log.e(LOG_TAG_NAME, "Failed to restart the location simulation. ", e);
        }
      }
    });

    // OK only closes the dialog, since every setting was already saved as it changed.
    setButton(parentActivity.getString(R.string.general_ok), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // nothing to do
      }
    });
  }

  public static void show(Activity mainActivity)
  {
    new SimulationOptionDialog(mainActivity).show();
  }
}
