/*
 * Dialog that confirms a preselected arrival board. It lists the Location's custom data fields for
 * editing and shows the profile name, break time and time to next break stored in the
 * ArrivalBoardService, each changeable through a picker. OK is enabled only while
 * location.validate() holds; this is rechecked whenever the adapter reports a change, which
 * CustomDataFieldEditDialog triggers. OK reports onArrivalBoardSelected with the board, and Cancel
 * reports onPreviousDestinationSelected.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigator.app.R;

public class CustomDataDialog extends AlertDialog {

    private final Location location;
    private ListView listView;
    private CustomDataAdapter adapter;
    private Context context;

	public CustomDataDialog(final Context context, final Location arrivalBoard,final ArrivalBoardService.OnArrivalBoardSelection onArrivalBoardSelection) {
		super(context, 0);
        this.context = context;
		this.location = arrivalBoard;

		View view = getLayoutInflater().inflate(R.layout.arrivalboard_custom_data_dialog, (ViewGroup) getCurrentFocus());

        // Back and outside touches are disabled, so the dialog can only be left through its two
        // buttons, each of which reports to the callback.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
		setView(view);
		setTitle(R.string.dlg_settings_arrivalboard_custom_data_title);
		setIcon(R.drawable.menue_route_arrivalboard_custom_data);

        listView = (ListView) view.findViewById(R.id.arrivalboard_dialog_listview);
        adapter = new CustomDataAdapter(context, R.layout.row_arrivalboard_custom_data, arrivalBoard);
        listView.setAdapter(adapter);

        // Opens an edit dialog for the tapped field. That dialog calls notifyDataSetChanged on
        // this adapter, which fires the observer registered in onCreate and rechecks OK.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int i, long id) {

                CustomDataField customDataField = adapter.getItem(i);
                new CustomDataFieldEditDialog(context,customDataField,adapter).show();
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE,context.getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onArrivalBoardSelection.onPreviousDestinationSelected();
            }
        });

        setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onArrivalBoardSelection.onArrivalBoardSelected(arrivalBoard);
            }
        });


        // Initial display of the stored values; the refresh methods rewrite the same views after a
        // new value is chosen.
        TextView profile_value = (TextView) view.findViewById(R.id.profile_value);
        profile_value.setText(Kernel.getInstance().getArrivalBoardService().getProfileName());
        refreshBreakTimeView(context,view);
        refreshTimeToNextBreakView(context,view);


        // Each click listener reads the stored timing once, when it is installed, and uses it as
        // the picker's starting hour and minute.
        setTimeToNextBreakOnClickListener(context,view);
        setBreakTimeOnClickListener(context, view);

        setProfileOnClickListener(context, view);



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog buttons exist only after super.onCreate, so the initial OK state is set here
        // rather than in the constructor.
        if (location.validate()) {
            setPositiveButtonEnabled(true);
        } else {
            setPositiveButtonEnabled(false);
        }
        // Re-evaluates OK after every adapter change, so one field that becomes invalid disables
        // it again.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                if (location.validate()) {
                    setPositiveButtonEnabled(true);
                } else {
                    setPositiveButtonEnabled(false);
                }
            }
        });
    }

    /**
     * Whole hours, wrapped to 0-23 for the picker. Example: 9000 s gives 2, and 90000 s (25 h)
     * gives 1.
     */
    public int getHours(int seconds){
        return seconds / (3600) % 24;
    }
    /**
     * Minutes left within the current hour. Example: 9000 s gives 9000 % 3600 = 1800, and 1800 /
     * 60 = 30.
     */
    public int getMinutes(int seconds){
        return seconds % 3600 / 60;
    }
    private void setProfileOnClickListener(final Context context, final View view) {
        RelativeLayout timeToNextBreak = (RelativeLayout) view.findViewById(R.id.profile);

	    timeToNextBreak.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    // Fixed set of profile names; the chosen string is stored in the service
			    // unchanged.
			    final String[] profiles = new String[]{
					    "mg-car",
					    "mg-transporter",
                        "mg-truck-7.5t",
                        "mg-truck-11.99t",
                        "mg-truck-40t",
                        "mg-trailer-truck"
			    };

			    AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    builder.setTitle(R.string.dlg_settings_arrivalboard_profile);
			    builder.setItems(profiles, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item in profiles.
                        Kernel.getInstance().getArrivalBoardService().setProfileName(profiles[which]);
                        refreshProfileView(context, view);
                    }
			    });
			    builder.show();
		    }
	    });
    }
    private void setBreakTimeOnClickListener(final Context context, final View view) {
        final int seconds = (int) (Kernel.getInstance().getArrivalBoardService().getBreakTime() / 1000);
        RelativeLayout breakTime = (RelativeLayout) view.findViewById(R.id.break_time);

        breakTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog d = new TimePickerDialog(context,new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay,int minute) {
                        final int MILIS_IN_MINUTE = 60*1000;
                        // Hours and minutes are converted to milliseconds. Example: 0:45 gives
                        // (0*60+45)*60000 = 2700000. The largest value, 23:59, gives 86340000,
                        // which fits in an int.
                        Kernel.getInstance().getArrivalBoardService().setBreakTime((hourOfDay*60+minute)*MILIS_IN_MINUTE);
                        refreshBreakTimeView(context, view);
                    }
                }, getHours(seconds), getMinutes(seconds), true);
                d.show();
            }
        });
    }

    private void setTimeToNextBreakOnClickListener(final Context context, final View view) {
        final int seconds = (int) (Kernel.getInstance().getArrivalBoardService().getTimeToNextBreak() / 1000);
        RelativeLayout timeToNextBreak = (RelativeLayout) view.findViewById(R.id.time_to_next_break);

        timeToNextBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog d = new TimePickerDialog(context,new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay,int minute) {
                        final int MILIS_IN_MINUTE = 60*1000;
                        Kernel.getInstance().getArrivalBoardService().setTimeToNextBreak((hourOfDay*60+minute)*MILIS_IN_MINUTE);
                        refreshTimeToNextBreakView(context, view);
                    }
                }, getHours(seconds), getMinutes(seconds), true);
                d.show();
            }
        });
    }


    private void refreshProfileView(Context context, View view) {
        TextView profile_value = (TextView) view.findViewById(R.id.profile_value);
        profile_value.setText(Kernel.getInstance().getArrivalBoardService().getProfileName());
    }

    /**
     * The stored break time is in milliseconds and is passed to the formatter in seconds.
     */
    private void refreshBreakTimeView(Context context, View view) {
        TextView break_time_value = (TextView) view.findViewById(R.id.break_time_value);
        long breakTimeMillisecond = Kernel.getInstance().getArrivalBoardService().getBreakTime();
        long breatTimeSeconds = breakTimeMillisecond/1000;
        break_time_value.setText(DateTimeFormatter.formatTimeSpanInMinutesAndHoursValue(breatTimeSeconds)+" "+DateTimeFormatter.formatTimeSpanInMinutesAndHoursUnit(breatTimeSeconds,context));
    }

    private void refreshTimeToNextBreakView(Context context, View view) {
        TextView time_to_next_break = (TextView) view.findViewById(R.id.time_to_next_break_value);
        long timeToNextBreakInMilliseconds = Kernel.getInstance().getArrivalBoardService().getTimeToNextBreak();
        long timeToNextBreakInSeconds = timeToNextBreakInMilliseconds/1000;
        time_to_next_break.setText(DateTimeFormatter.formatTimeSpanInMinutesAndHoursValue(timeToNextBreakInSeconds)+" "+DateTimeFormatter.formatTimeSpanInMinutesAndHoursUnit(timeToNextBreakInSeconds,context));
    }

    /**
     * Sets the disabled state and also the text colour, accent or greyed, so the look matches.
     * Must run after onCreate, because getButton needs the created button.
     */
    void setPositiveButtonEnabled(boolean enabled) {
        Button positiveButton = this.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(enabled);
        if (enabled) {
            positiveButton.setTextColor(context.getResources().getColor(R.color.accent_material_light));
        }else{
            positiveButton.setTextColor(context.getResources().getColor(R.color.bright_foreground_disabled_material_light));
        }
    }

}
