/*
 * Builds the map settings dialog: a day/night switch, a 2D/3D switch, and entries that zoom the
 * map to the target, zoom to the whole route or restart GPS simulation. initialize inflates the
 * layout and looks up every view, then wires the controls and afterwards hides entries that don't
 * apply, so the views must be found before either step. Each switch change is written through one
 * shared preferences editor and committed at once, and the label beside that switch is updated.
 * The zoom and simulation entries act on the MainActivity's map view or on Kernel services, then
 * dismiss the dialog.
 */
package com.garteren.navigation.app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.view.OnSelectionChangedListener;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapViewNavigation;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.preferences.DayNightMode;
import com.garteren.navigation.segin.preferences.GPSMode;
import com.garteren.navigation.view.MultiStateSwitch;

import java.util.ArrayList;

public class MapSettingsDialog extends BaseAlertDialog {
	private RelativeLayout menuDayNight;
	private LinearLayout menuZoomToDestination;
	private LinearLayout menuZoomToRoute;
	private RelativeLayout menuMapDimension;
	private LinearLayout menuSimulation;

	private View simulationLine;
	private View zoomToDestinationLine;
	private View zoomToRouteTextLine;
	/**
	 * Separator views next to the optional entries; each is hidden together with its entry so no
	 * stray divider remains.
	 */
	private View dimensionLine;

	private Resources resources;

	private TextView dayNightSelection;
	private TextView dimensionSelection;

    private MultiStateSwitch dayNightSwitcher;
    private MultiStateSwitch dimensionSwitcher;

    private SharedPreferences sharedPreferences;
    /**
     * One editor, created in initialize, is reused by both selection handlers; each handler
     * commits its own puts.
     */
    private SharedPreferences.Editor editor;

    private MainActivity activity;

	/**
	 * Handles the click on the cancel button
	 */
	private OnClickListener negativeOnClickListener = new OnClickListener() {
		// Does nothing; the dialog closes on its own after the button is pressed.
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};


	public MapSettingsDialog(Context context) {
		super(context);
		initialize(context);
	}

	public MapSettingsDialog(Context context, int theme) {
		super(context, theme);
		initialize(context);
	}

	public void initialize(Context context) {
		View view = (View)getLayoutInflater().inflate(R.layout.map_settings_menu, (ViewGroup)getCurrentFocus());
		this.setView(view);

		this.setTitle(R.string.menu_main_mapview_description);

		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.editor = sharedPreferences.edit();

		// The context given to either constructor is cast here, so building the dialog from
		// anything other than a MainActivity throws ClassCastException.
		activity = (MainActivity)context;
		resources = context.getResources();

		// day night mode
        menuDayNight = (RelativeLayout)view.findViewById(R.id.map_settings_menu_day_night);
        dayNightSelection = (TextView)menuDayNight.findViewById(R.id.textViewDayNightSelection);
        dayNightSwitcher = (MultiStateSwitch)menuDayNight.findViewById(R.id.dayNightSwitcher);

        // map dimension
        menuMapDimension = (RelativeLayout)view.findViewById(R.id.map_settings_menu_map_dimension);
		dimensionSwitcher = (MultiStateSwitch)menuMapDimension.findViewById(R.id.dimensionSwitcher);
		dimensionSelection = (TextView)menuMapDimension.findViewById(R.id.textViewDimensionSelection);

		// zoom to destination
		menuZoomToDestination = (LinearLayout)view.findViewById(R.id.map_settings_menu_zoom_to_destination);
		menuZoomToRoute =  (LinearLayout)view.findViewById(R.id.map_settings_menu_zoom_to_route);

		// simulation
		menuSimulation =  (LinearLayout)view.findViewById(R.id.map_settings_menu_simulation);

		// lines
		zoomToDestinationLine = view.findViewById(R.id.map_settings_line_zoom_to_destination);
		zoomToRouteTextLine = view.findViewById(R.id.map_settings_line_zoom_to_route);
		dimensionLine = view.findViewById(R.id.map_settings_line_dimension);
		simulationLine = view.findViewById(R.id.map_settings_line_simulation);

        // Visibility is applied only after wiring; hiding an entry later does not remove its
        // listener.
        this.initalizeControls();
        this.setControlsInTrackingMode();
        this.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.general_cancel), negativeOnClickListener);
	}

	/**
	 * Prevents to use zoom functions or simulation gps while following a position (tracking)
	 */
	private void setControlsInTrackingMode() {
		// In tracking mode both zoom entries and the simulation entry are hidden with their
		// separators. Outside trunk or developer mode the simulation entry is hidden as well, so
		// it shows only when tracking is off and that mode holds.
		if (Kernel.getInstance().getNavigationService().isTrackingMode()) {
    		this.menuZoomToRoute.setVisibility(View.GONE);
    		this.menuZoomToDestination.setVisibility(View.GONE);
    		this.menuSimulation.setVisibility(View.GONE);
    		this.zoomToDestinationLine.setVisibility(View.GONE);
    		this.zoomToRouteTextLine.setVisibility(View.GONE);
    		this.simulationLine.setVisibility(View.GONE);
    	}

    	if (!Application.isTrunkOrDeveloperMode(activity)) {
    		this.menuSimulation.setVisibility(View.GONE);
    		this.simulationLine.setVisibility(View.GONE);
    	}
	}

	/**
	 * Returns false in tracking mode without asking the map service. Otherwise it reads the
	 * current target station's position and asks the map service whether that position lies in the
	 * current map.
	 */
	private boolean isTargetInCurrentMap() {
		if (Kernel.getInstance().getNavigationService().isTrackingMode()) {
			return false;
		}
		else {
        	Station targetStation = Kernel.getInstance().getNavigationService().getCurrentTargetStation();
        	return Kernel.getInstance().getMapService().isPositionInCurrentMap(targetStation.getPosition());
        }
	}

    /**
     * Initalize the controls within the map settings menu
     */
	private void initalizeControls() {
		intializeDayNightModeSwitcher();
        initializeDimensionSwitcher();

        // Zoom to destination: the map is paused and centred on the current target station at
        // scale 200 with the zoom-to-destination flag set, then redrawn before the dialog closes.
        menuZoomToDestination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MapViewNavigation mapView = activity.getMapView();

				Station targetStation = Kernel.getInstance().getNavigationService().getCurrentTargetStation();

				mapView.setMapInteractionTimer();
				mapView.setIsZoomToDestinationMode(true);
				mapView.setMapPaused();
				mapView.setScalePosition(new Position(-1, -1));
				mapView.setFixPoint(new Position(0, 0));
				mapView.setCenter(targetStation.getPosition());
				mapView.setScale(200);
				// update comes after the centre and scale are set, so the redraw uses the new
				// values.
				mapView.update();

				dismiss();
			}
		});

        // Zoom to route: switches to a flat, north-up view with orientation 0 and sets route
        // overview mode. zoom2Route then fits the route before the map is redrawn and the dialog
        // closes.
        menuZoomToRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MapViewNavigation mapView = activity.getMapView();

				mapView.setMapInteractionTimer();
				mapView.setMapPaused();
				mapView.setScalePosition(new Position(-1, -1));
				mapView.setFixPoint(new Position(0, 0));
				mapView.set3dMode(false);
				mapView.setNorthenAdjusted(true);
				mapView.setOrientation(0);

				mapView.setIsRouteOverviewMode(true);
				mapView.zoom2Route(0, 0, -1);
				mapView.update();

				dismiss();
			}
		});

        // Restarts GPS simulation. The mode preference is first set back to real GPS, then a
        // simulation is created from the GPS service's simulation file; only if that succeeds is
        // the mode switched to NMEA file simulation. If createGPSSimulation throws
        // NavigationException, the stack trace is printed, the preference stays on real GPS, and
        // the dialog still closes.
        menuSimulation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Restart simulation
				@SuppressWarnings("deprecation")
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);

            	// Stop simulation
				p.edit().putString("navigation_gps_mode",
						GPSMode.REAL_GPS_LOCATION.getValue()).commit();

				try {
					NavigationSDK.createGPSSimulation(
							Kernel.getInstance().getGPSService().getSimulationFilePath());

					p.edit().putString("navigation_gps_mode",
							GPSMode.SIM_FILE_NMEA.getValue()).commit();
				} catch (NavigationException e) {
					e.printStackTrace();
				}

				dismiss();
			}
		});
	}

	/**
	 * Initialize the dimension switcher (2D/3D)
	 */
	private void initializeDimensionSwitcher() {
		// Index 0 holds the 2D image and index 1 the 3D image. These indexes are the selection
		// values that setDimensionSelectionChanged maps to false and true.
		ArrayList<Bitmap> dimensionImages = new ArrayList<Bitmap>();
		Bitmap image2D = BitmapFactory.decodeResource(resources, R.drawable.map_2d);
		Bitmap image3D = BitmapFactory.decodeResource(resources, R.drawable.map_3d);

		dimensionImages.add(image2D);
		dimensionImages.add(image3D);

		// Reads "map_3dmode" with false as the default, so a missing key starts the switch on
		// state 0 (2D); a stored true starts it on state 1.
		boolean is_3d = this.sharedPreferences.getBoolean("map_3dmode", false);
	    dimensionSwitcher.setOnSelectionChanged(new OnSelectionChangedListener() {
			@Override
			public void selectionChanged(int selection) {
				setDimensionSelectionChanged(selection);
			}
		});

	    if (is_3d) {
	    	dimensionSwitcher.setStateDrawables(dimensionImages, 1);
	    	// Only the 3D case sets the label here; in the 2D case the text from the layout stays
	    	// until the switch changes.
	    	dimensionSelection.setText(R.string.dlg_settings_3dOn);
	    } else {
	    	dimensionSwitcher.setStateDrawables(dimensionImages, 0);
	    }

	    menuMapDimension.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping anywhere on the row toggles the switch; storing the new value is left to
				// the selection listener set above.
				dimensionSwitcher.toggleState();
			}
		});
	}

	/**
	 * Initialize the day night mode switcher (day/auto/night)
	 */
	private void intializeDayNightModeSwitcher() {
		Bitmap imageSun = BitmapFactory.decodeResource(resources, R.drawable.map_automatic);
		Bitmap imageDay = BitmapFactory.decodeResource(resources, R.drawable.map_daymode);
		Bitmap imageNight= BitmapFactory.decodeResource(resources, R.drawable.map_nightmode);

		ArrayList<Bitmap> dayNightImages = new ArrayList<Bitmap>();
		// The list order fixes the state indexes: 0 is day, 1 is automatic and 2 is night,
		// matching the cases in setDayNightSelectionChanged.
		dayNightImages.add(imageDay);
		dayNightImages.add(imageSun);
		dayNightImages.add(imageNight);

        // When no "map_day_night" value is stored, the AUTO value is read, so the switch starts at
        // state 1.
        String settingsValue = this.sharedPreferences.getString("map_day_night", DayNightMode.AUTO.getValue());

        dayNightSwitcher.setOnSelectionChanged(new OnSelectionChangedListener() {
        	@Override
        	public void selectionChanged(int selection) {
        		setDayNightSelectionChanged(selection);
        	}
        });

        // initialize the switcher
		if (settingsValue.compareTo(DayNightMode.AUTO.getValue()) == 0) {
			dayNightSelection.setText(R.string.dlg_settings_dayModeAuto);
			dayNightSwitcher.setStateDrawables(dayNightImages, 1);
		} else if (settingsValue.compareTo(DayNightMode.DAY.getValue()) == 0) {
			dayNightSelection.setText(R.string.dlg_settings_dayModeOn);
			dayNightSwitcher.setStateDrawables(dayNightImages, 0);
		} else if (settingsValue.compareTo(DayNightMode.NIGHT.getValue()) == 0) {
			dayNightSelection.setText(R.string.dlg_settings_dayModeOff);
			dayNightSwitcher.setStateDrawables(dayNightImages, 2);
		}

		// Add onClickListener. If the layout will be clicked, the state of the
		// switcher will be changed.
		menuDayNight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dayNightSwitcher.toggleState();
			}
		});
	}

	/**
	 * Adds the day night mode to shared preferences and sets the text in the control
	 */
	private void setDayNightSelectionChanged(int selection) {
		String str = null;

		// Example: selection 2 writes DayNightMode.NIGHT's value under "map_day_night" and shows
		// dlg_settings_dayModeOff. Any other number outside 0 to 2 leaves str null, so the label
		// keeps its text, yet commit still runs and writes whatever puts are pending on the shared
		// editor.
		switch (selection) {
		case 0:
			str = this.resources.getString(R.string.dlg_settings_dayModeOn);
			this.editor.putString("map_day_night", DayNightMode.DAY.getValue());
			break;
		case 1:
			str = this.resources.getString(R.string.dlg_settings_dayModeAuto);
			this.editor.putString("map_day_night", DayNightMode.AUTO.getValue());
			break;
		case 2:
			str = this.resources.getString(R.string.dlg_settings_dayModeOff);
			this.editor.putString("map_day_night", DayNightMode.NIGHT.getValue());
			break;
		}

		if (str != null) {
			this.dayNightSelection.setText(str);
		}

		this.editor.commit();
	}

	/**
	 * Adds the dimension to shared preferences and sets the text in the control
	 */
	private void setDimensionSelectionChanged(int selection) {
		// Ends the map view's interaction timer on every dimension change, even for a selection
		// outside 0 and 1.
		activity.getMapView().finishMapInteractionTimer();
		String str = null;

		// Example: selection 1 stores map_3dmode as true and shows dlg_settings_3dOn; selection 0
		// stores false and shows dlg_settings_3dOff.
		switch (selection) {
		case 0:
			str = this.resources.getString(R.string.dlg_settings_3dOff);
			this.editor.putBoolean("map_3dmode", false);
			break;
		case 1:
			str = this.resources.getString(R.string.dlg_settings_3dOn);
			this.editor.putBoolean("map_3dmode", true);
			break;
		}

		if (str != null) {
			this.dimensionSelection.setText(str);
		}

		this.editor.commit();
	}
}
