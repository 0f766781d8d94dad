/*
 * Decides, from the GPS mode passed in and the stored traffic simulation preference, which parts
 * of the main activity's debug bar are shown, and wires up its two buttons. In location-file
 * simulation the GPS button opens the simulation options dialog. With file traffic simulation the
 * traffic button refreshes traffic at the last valid GPS position. Visibility is first collected
 * in three flags and then applied to the bar and both buttons at the end, so each call overrides
 * whatever an earlier call showed.
 */
package com.garteren.navigation.debug;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.preferences.GPSMode;
import com.garteren.navigation.segin.preferences.TrafficMode;
import com.garteren.navigator.app.R;

public class GPSDebugView
{
  private AlertDialog simulationOptionDialog;
  private MainActivity mainActivity;

  public GPSDebugView(MainActivity mainActivity)
  {
    this.mainActivity = mainActivity;
  }

  //Debugging: if activities GPS mode is simulation with remote sending the debug view is needed
  public void adaptView(GPSMode gpsMode)
  {
    // All flags start false, so a mode matched by none of the branches below hides the bar and
    // both buttons.
    boolean showDebugBar = false, showGpsButton = false, showTrafficButton = false;

    final Button gpsDebugButton = (Button) mainActivity.findViewById(R.id.gpsDebugOptionButton);
    Button trafficDebugButton = (Button) mainActivity.findViewById(R.id.trafficDebugOptionButton);

    // Remote simulation shows the bar but keeps the GPS button hidden, even though its label is
    // still set here.
    if (gpsMode == GPSMode.SIM_REMOTE)
    {
      showDebugBar = true;
      showGpsButton = false;
      showTrafficButton = false;

      gpsDebugButton.setText(R.string.dlg_settings_gpsDebuggingSimulationRemote);
    }

    if (gpsMode == GPSMode.SIM_FILE_LOCATION)
    {
      showDebugBar = true;
      showGpsButton = true;
      showTrafficButton = false;

      gpsDebugButton.setText(R.string.dlg_settings_gpsDebuggingSimulationLocationFile);

      gpsDebugButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          SimulationOptionDialog.show(mainActivity);
        }
      });
    }

    // Traffic mode comes only from the preference: any value other than
    // "Traffic_Simulation_Files", including a missing key, leaves online traffic.
    TrafficMode trafficMode = TrafficMode.ONLINE_TRAFFIC; // default
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);

    String trafficSimulationPreferenceValue = sharedPreferences.getString("traffic_simulation",
        "Traffic_Simulation_None");
    if ("Traffic_Simulation_Files".equals(trafficSimulationPreferenceValue))
    {
      trafficMode = TrafficMode.SIM_FILE_TRAFFIC;
    }

    if (trafficMode == TrafficMode.SIM_FILE_TRAFFIC)
    {
      showDebugBar = true;
      showTrafficButton = true;

      trafficDebugButton.setText(R.string.dlg_navigation_traffic_refresh);
      trafficDebugButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The position is read when the button is clicked, not when the listener is attached.
          Kernel.getInstance().getTrafficInfoService().updateTrafficInfos(
              Kernel.getInstance().getGPSService().getLastValidGPSPos().getGPSPositionMerc());
        }
      });
    }

    LinearLayout debugBar = (LinearLayout) mainActivity.findViewById(R.id.debugBar);

    // The bar shows if either GPS or traffic simulation asked for it; for example, SIM_REMOTE with
    // online traffic gives a visible bar with both buttons gone.
    if (showDebugBar == true)
      debugBar.setVisibility(View.VISIBLE);
    else
      debugBar.setVisibility(View.GONE);

    if (showGpsButton == true)
      gpsDebugButton.setVisibility(View.VISIBLE);
    else
      gpsDebugButton.setVisibility(View.GONE);

    if (showTrafficButton == true)
      trafficDebugButton.setVisibility(View.VISIBLE);
    else
      trafficDebugButton.setVisibility(View.GONE);
  }

  public void dismiss()
  {
    if (simulationOptionDialog != null && simulationOptionDialog.isShowing())
    {
      simulationOptionDialog.dismiss();
    }
  }
}
