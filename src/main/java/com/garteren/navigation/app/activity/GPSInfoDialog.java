/*
 * Shows a dialog with live GPS readings. The dialog registers with the kernel's GPS service under
 * its own id in onStart and unregisters with that same id in onStop, so onGPS only gets updates
 * between those two calls. Each update rewrites every text view: longitude and latitude scaled by
 * formatGPSPosition, the Merc position, altitude, course, velocity, quality, fix and both
 * satellite counts.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.controls.NavigationControl;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.segin.GPSListener;
import com.garteren.navigation.segin.Kernel;

public class GPSInfoDialog extends AlertDialog implements GPSListener
{
  private long                  id;
  private Context               context;

  public GPSInfoDialog(Context context)
  {
    super(context);
    this.context = context;
    // Takes the next value of the static counter in NavigationControl, so each dialog gets its own
    // id. The add and remove listener calls must pass this same id.
    id = NavigationControl.lastId++;
    // The listener is empty, so the button only closes the dialog, which AlertDialog buttons do by
    // default.
    setButton(context.getString(R.string.general_ok), new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which)
      {

      }
    });
    // The content is inflated under the dialog style theme so its widgets take that styling; onGPS
    // looks up its text views by id in this view.
    setView(View.inflate(new ContextThemeWrapper(context, R.style.PTV_Style_Dialog), R.layout.gps_info, null));
    setTitle(R.string.dlg_gpsInfo_title);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Paired with the removal in onStop; without it the service would keep calling onGPS on a
    // dialog that is no longer shown.
    Kernel.getInstance().getGPSService().addGPSListener(this, getId());

  }

  private long getId()
  {
    return id;
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    Kernel.getInstance().getGPSService().removeGPSListener(this, getId());
  }

  public void onGPS(GPSData data)
  {
    ((TextView) findViewById(R.id.gps_info_pos_X)).setText("" + formatGPSPosition(data.getGPSPosition().getLongitude()));
    ((TextView) findViewById(R.id.gps_info_pos_Y)).setText("" + formatGPSPosition(data.getGPSPosition().getLatitude()));

    ((TextView) findViewById(R.id.gps_info_merc_pos_X)).setText("" + data.getGPSPositionMerc().getX());
    ((TextView) findViewById(R.id.gps_info_merc_pos_Y)).setText("" + data.getGPSPositionMerc().getY());

    ((TextView) findViewById(R.id.gps_info_altitude)).setText("" + data.getAltitude());
    ((TextView) findViewById(R.id.gps_info_course)).setText("" + data.getCourse());
    ((TextView) findViewById(R.id.gps_info_velocity)).setText("" + data.getVelocity());
    ((TextView) findViewById(R.id.gps_info_quality)).setText("" + data.getQuality());
    ((TextView) findViewById(R.id.gps_info_fix)).setText("" + data.getFix());
    ((TextView) findViewById(R.id.gps_info_no_of_satellites)).setText("" + data.getNoSats());
    ((TextView) findViewById(R.id.gps_info_satellites_in_view)).setText("" + data.getNoSatsInView());

  }

  private static double formatGPSPosition(int broadcastItemPosition)
  {
    // Divides the integer by one million, e.g. 49012345 becomes 49.012345.
    return broadcastItemPosition / 1000000.0d;
  }

  public static void show(Context context)
  {
    // Builds a fresh dialog on each call, so each call gets a new id and a new listener
    // registration.
    new GPSInfoDialog(context).show();
  }

}
