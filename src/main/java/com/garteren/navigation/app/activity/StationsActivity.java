/*
 * Shows the stations of one tour in a RecyclerView and lets the user rename, delete, reorder and
 * mark them, add new ones, save the tour to a file and start navigation with it. The tour comes
 * either from the tour model, through an intent index, or, when no index is given, from the
 * navigation service's current tour. The isCurrentTour flag records which of the two it is, so
 * that later steps know whether to notify tour listeners, restore the file name after saving and
 * force rerouting on exit. Row and icon taps store selectedStation and selectedPosition, which the
 * context menu, the dialogs and handleIconClick then read. When ensure-navigation is enabled, the
 * tap, delete and drag handlers are not installed and the button bar is trimmed.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.android.supportv7.widget.decorator.DividerItemDecoration;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.StationAdapter;
import com.garteren.navigation.app.StationStateDialog;
import com.garteren.navigation.app.StationsTouchHelperCallBack;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.util.FileInputFilter;
import com.garteren.navigation.domain.AddressItem;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.SeginTour;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.TourValidator;

import java.io.File;

public class StationsActivity extends BaseActivity {
	
	/**
	 * Intent extra holding the tour model index of the tour to show; when it is missing, the
	 * default of -1 selects the navigation service's current tour.
	 */
	public static final String BUNDLE_KEY_INDEX = "bundle_key_index";

	
	/**
	 * Request codes that onActivityResult matches: showInMap sends the edit code and the
	 * add-station button sends the add code.
	 */
	public static final int REQUEST_EDIT_STATION = 42;
	public static final int REQUEST_ADD_STATION = 142;

	private ActionBar actionBar;
	private NavigationService navigationService;
	
	protected StationAdapter adapter;
	protected SeginTour tour;
	protected EditText editText;
	
	/**
	 * Set by the row and icon click listeners before a menu or dialog opens; selectedPosition
	 * indexes the tour for deletion and for handleIconClick.
	 */
	Station selectedStation;
	int selectedPosition = 0;
	/**
	 * True only when the tour came from the navigation service, not from the tour model.
	 */
	boolean isCurrentTour = false;

	public StationsActivity() {
		super(true);
	}
	
	/**
	 * Builds the whole screen here, after the super call, so the tour is resolved before the
	 * content view and the adapter are created.
	 */
	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);

		navigationService = Kernel.getInstance().getNavigationService();
		
		// For example, an extra of 3 loads tour model entry 3 and leaves isCurrentTour false; with
		// no extra the index is -1 and the current tour is used.
		int index = getIntent().getIntExtra(BUNDLE_KEY_INDEX, -1);
		if (index >= 0) {
			tour = Kernel.getInstance().getTourModel().at(index);			
		} else {
			tour = navigationService.getTour();
			isCurrentTour = true;
		}
		setContentView(R.layout.stations);
		
		adapter = new StationAdapter(this, tour, isCurrentTour);
        
        RecyclerView listView = (RecyclerView) findViewById(R.id.stationsListView);
        
        // The divider decoration is given the adapter as well as the context.
        listView.addItemDecoration(new DividerItemDecoration(this, 1, adapter));
        
        // use a linear layout manager
        listView.setLayoutManager(new LinearLayoutManager(this));
		
        // The delete, row-click and icon-click handlers are attached only when ensure-navigation
        // is off; with it on, taps on rows do nothing here.
        if (!navigationService.isEnsureNavigationEnabled()) {
            adapter.setOnDeleteListener(new StationAdapter.OnDeleteListener() {
                @Override
                public void onDelete(int index) {
                    // Once a delete leaves no remaining target stations, start and save are
                    // disabled; adding a station in onActivityResult turns them back on.
                    if(tour.countRemainingTargetStations() == 0) {
                        View buttonStartNavigation = findViewById(R.id.buttonStartNavigation);
                        View buttonSaveTour = findViewById(R.id.buttonSaveTour);
                        BaseActivity.setViewEnabled(buttonStartNavigation, false);
                        BaseActivity.setViewEnabled(buttonSaveTour, false);
                    }
                }
            });

            adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedStation = adapter.getItem(position);
                    selectedPosition = position;

                    // Registering, opening and unregistering in one step shows the context menu
                    // for this tap only, so the row view does not keep a long-press menu
                    // afterwards.
                    registerForContextMenu(view);
                    openContextMenu(view);
                    unregisterForContextMenu(view);
                }
            });

            adapter.setOnIconClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    selectedStation = adapter.getItem(position);
                    selectedPosition = position;

                    // Reads the state chosen in the dialog; for an estimate-route station it first
                    // asks whether to keep the route attraction, where yes passes false and no
                    // passes true as the withConfirm flag for tour.save.
                    DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final int newValue = ((StationStateDialog) dialog).getSelected();
                            if(selectedStation.getGuidanceType() == Station.GuidanceType.GUIDANCE_ESTIMATE_ROUTE.getType()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(StationsActivity.this);
                                builder.setIcon(android.R.drawable.ic_dialog_alert);
                                builder.setTitle(R.string.dlg_keep_route_attraction_title);
                                builder.setMessage(R.string.dlg_keep_route_attraction_msg);
                                builder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleIconClick(newValue, false);
                                    }
                                });
                                builder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleIconClick(newValue, true);
                                    }
                                });
                                builder.show();
                            } else {
                                handleIconClick(newValue, false);
                            }
                        }
                    };

                    DialogInterface.OnClickListener negativeButton = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    // Encodes the current state for the dialog as visited = 1, skipped = 2,
                    // otherwise 0; if a station is both visited and skipped, visited wins.
                    // handleIconClick decodes the same values.
                    int alternativeValue = (selectedStation.isSkipped() ? 2 : 0);
                    int selectedValue = selectedStation.isVisited() ? 1 : alternativeValue;

                    new StationStateDialog(StationsActivity.this, positiveButton, negativeButton, selectedValue).show();
                }
            });
        }

		listView.setAdapter(adapter);
		
		// Error indices from the intent mark the adapter invalidated, so leaving a current tour
		// forces rerouting; each index is flagged, and the list is refreshed once after the loop.
		if (getIntent().hasExtra("error_ids")) {
			adapter.invalidate(true);	
			
			int[] errorIndices = getIntent().getIntArrayExtra("error_ids");
			
			for (int i = 0; i < errorIndices.length; ++i) {
				adapter.addStationError(errorIndices[i]);
			}
			
			adapter.notifyDataSetChanged();
		}
		
		if (!navigationService.isEnsureNavigationEnabled()) {
            // The drag and swipe gestures from StationsTouchHelperCallBack are attached under the
            // same ensure-navigation condition as the tap handlers.
            ItemTouchHelper.Callback callback = new StationsTouchHelperCallBack(adapter);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(listView);
        }

        initActionBar();

        LinearLayout buttonBar = (LinearLayout) findViewById(R.id.main_button_bar);
		final View buttonSaveTour = findViewById(R.id.buttonSaveTour);
		final View buttonAddStation = findViewById(R.id.buttonAddStation);
		final View buttonRenameTour = findViewById(R.id.buttonRenameTour);

		// The weight sum is lowered to match the buttons that stay visible: save is hidden for
		// stored tours, add and rename under ensure-navigation, and rename otherwise.
		if (!isCurrentTour) {
			buttonSaveTour.setVisibility(View.GONE);
			buttonBar.setWeightSum(3.0f);
		} else if (navigationService.isEnsureNavigationEnabled()) {
			buttonAddStation.setVisibility(View.GONE);
			buttonRenameTour.setVisibility(View.GONE);
			buttonBar.setWeightSum(2.0f);
		} else {
			buttonRenameTour.setVisibility(View.GONE);
			buttonBar.setWeightSum(3.0f);

		}
	}
	
	@Override
	protected void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setActionBarDefaultApplicationIcon();

		if (isCurrentTour) {
			actionBar.setTitle(R.string.dlg_stations_title);
		} else {
			String title = tour.getName();
			if (title.isEmpty()) {
				title = tour.getFileNameWithoutPath();
			}
			
			actionBar.setTitle(title);
		}
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.stations_context_menu, menu);
		
		Station station = selectedStation;
		AddressItem addressItem = new AddressItem(station);
		menu.setHeaderTitle(String.format(getString(R.string.dlg_stations_menu_title), addressItem.getTitleString()));		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Delete uses the position captured when the row was tapped; showInMap's result returns
		// through REQUEST_EDIT_STATION.
		switch (item.getItemId()) {
			case R.id.contextmenu_stations_delete:
				this.showDeleteStationDialog(selectedPosition);		
				break;
			case R.id.contextmenu_stations_rename:
				this.showRenameStationDialog();
				
				break;
				case R.id.contextmenu_stations_showInMap:
					this.showInMap(selectedStation);
				break;
				
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Opens the map state with the station and display flags; an edited station returned under
	 * REQUEST_EDIT_STATION replaces the old one through adapter.editItem.
	 */
	private void showInMap(Station station) {
		Bundle extras = new Bundle();
		extras.putParcelable("ADDRESS_SEARCH_MODE", AddressSearchMode.routeEditDestination);
		extras.putParcelable("Station", station);
		extras.putBoolean("EnableTabListener", true);
		extras.putBoolean("ShowStationInfo", true);
		Kernel.getInstance().RequestActionForResult(StateID.StateLocationOnMap, REQUEST_EDIT_STATION, this, extras);
	}
	
	/**
	 * The position is captured as final, so the adapter deletes the row that was tapped when the
	 * dialog opened; choosing no leaves the tour unchanged.
	 */
	private void showDeleteStationDialog(final int position) {
		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(
				StationsActivity.this, 
				getString(R.string.dlg_stations_delete_question_title), 
				String.format(getString(R.string.dlg_stations_delete_question), selectedStation.getName()));

		builder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				adapter.delete(position);
			}
		});

		builder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The field is pre-filled with the station name and capped at 50 characters. OK sets the name,
	 * saves the tour without confirmation, refreshes the list and sends a change-station event,
	 * even when the tour is not the current one.
	 */
	private void showRenameStationDialog() {
		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(this, R.string.dlg_stations_rename, R.string.dlg_stations_rename_text);
		
		LayoutInflater layoutInflater = this.getLayoutInflater();
		View innerView = layoutInflater.inflate(R.layout.dialog_edit, null);
		
		final EditText text = (EditText) innerView.findViewById(R.id.editText);
		text.setSelected(true);
		text.setText(selectedStation.getName());
		text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
		builder.setView(innerView);

		
		builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = text.getText().toString();
				selectedStation.setName(name);
				tour.save(false);
				adapter.notifyDataSetChanged();
				Kernel.getInstance().getNavigationService().notifyTourListeners(NavigationService.CurrentTourEvents.CURRENT_TOUR_CHANGE_STATION, selectedStation);
			}
		});	
		builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		
		final AlertDialog alertDialog = builder.create();
		
		// The dialog is created before the listener so that it can be captured; when the field
		// gains focus, the keyboard is forced visible.
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus) {
		            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});

        alertDialog.show();
	}

	/**
	 * A new, empty Station is set as the start station first, because the validator reads it back
	 * through getStartStation.
	 */
	public void onButtonBar_startNavigation(View view) {
		Station startStation = new Station();
		navigationService.setStartStation(startStation);

		new TourValidator(new TourValidator.OnValidationListener() {
			@Override
			public void onValidated() {
				// A stored tour has its file's stations added to the navigation service by file
				// name before navigation starts; the current tour is already there.
				if (!isCurrentTour) {
					navigationService.addBCRStations(tour.getFileName(), true);
				}

				StartNavigationHelper.startNavigationTourWithArrivalBoardSearch(StationsActivity.this);
			}
			
			@Override
			public void onError(ErrorCode errorCode, int errorStationIndex, Station station1, Station station2) {
				// Both stations named in the error are flagged before the list is refreshed and
				// the reason is shown.
				adapter.addStationError(station1.getId());
				adapter.addStationError(station2.getId());
				adapter.notifyDataSetChanged();

				showTourInvalidDialog(errorCode, errorStationIndex);
			}
		}).validate(navigationService.getStartStation(), tour);
	}

	private void showAlertDialog (String title, String message) {
		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(this, title, message);

		builder.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Only the identical start-and-end error builds a specific message: an errorStationIndex of 2
	 * fills the placeholder with 2. Every other code gets the general route calculation failure
	 * text.
	 */
	public void showTourInvalidDialog(ErrorCode errorCode, int errorStationIndex) {
		String title = this.getString(R.string.popup_activity_warning);
		String message = this.getString(R.string.popup_activity_route_calc_failed);

		switch (errorCode) {
			case ERR_CALC_ROUTE_IDENTICAL_START_AND_END:
				message = String.format(this.getString(R.string.popup_activity_route_calc_failed_identical_start_and_end), errorStationIndex);
				break;
			case ERR_CALC_ROUTE_TARGET_LIST_TO_SMALL:
				message = this.getString(R.string.popup_activity_route_calc_failed);
				break;
			default:
				message = this.getString(R.string.popup_activity_route_calc_failed);
				break;
		}

		showAlertDialog(title, message);
	}
	
	/**
	 * The station picked in address management returns under REQUEST_ADD_STATION.
	 */
	public void onButtonBar_addStation(View view) {
		Bundle extras = new Bundle();
		extras.putParcelable("ADDRESS_SEARCH_MODE", AddressSearchMode.routeAddDestination);		
		Kernel.getInstance().RequestActionForResult(StateID.StateAddressManagement, REQUEST_ADD_STATION, this, extras);
	}

	public void onButtonBar_saveTour(View view) {
		showSaveTourDialog();
	}
	
	public void onButtonBar_renameTour(View view) {
		showRenameTourDialog();
	}
	

	
	/**
	 * Results other than RESULT_OK, and results with no Station extra, are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_EDIT_STATION: {
					if (data.hasExtra("Station")) {
						Station station = data.getParcelableExtra("Station");
						adapter.editItem(station);
					}					
				}
				break;
				
				case REQUEST_ADD_STATION: {
					if (data.hasExtra("Station")) {
						Station station = data.getParcelableExtra("Station");
						adapter.addItem(station);

						// A newly added station means the tour has stations again, so start and
						// save are re-enabled after a delete or a state change may have disabled
						// them.
						View buttonStartNavigation = findViewById(R.id.buttonStartNavigation);
						View buttonSaveTour = findViewById(R.id.buttonSaveTour);
						BaseActivity.setViewEnabled(buttonStartNavigation, true);
						BaseActivity.setViewEnabled(buttonSaveTour, true);
					}
				}
				break;
			}
		}
	}
		
	private void showRenameTourDialog() {
		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(this, R.string.dlg_tour_rename, R.string.dlg_tour_rename_text);
		
		LayoutInflater layoutInflater = this.getLayoutInflater();		
		View innerView = layoutInflater.inflate(R.layout.dialog_edit, null);
		
		final EditText text = (EditText) innerView.findViewById(R.id.editText);
		text.setSelected(true);
		// An unnamed tour starts from its file name minus the last four characters, so "home.bcr"
		// becomes "home".
		String name = tour.getName();
		
		if (name.isEmpty()) {
			name = tour.getFileNameWithoutPath();
			name = name.substring(0, name.length() - 4);
		}
		
		text.setText(name);
		text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});		
		builder.setView(innerView);
		
		// OK stores the name, saves without confirmation and updates the action bar title to
		// match.
		builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = text.getText().toString();
				tour.setName(name);
				tour.save(false);
				actionBar.setTitle(name);
				adapter.notifyDataSetChanged();
			}
		});	
		builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		
		final AlertDialog alertDialog = builder.create();
		
		
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus) {
		            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});
		
		alertDialog.show();
	}
	
	private void showSaveTourDialog() {
		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(this, R.string.dlg_tour_saveTour, R.string.dlg_tour_saveTour_text);
		
		LayoutInflater layoutInflater = this.getLayoutInflater();		
		View innerView = layoutInflater.inflate(R.layout.dialog_edit, null);
		
		final EditText text = (EditText) innerView.findViewById(R.id.editText);
		text.setSelected(true);
		// Starts from "new.bcr", with input limited to 50 characters and passed through
		// FileInputFilter.
		text.setText("new.bcr");
		text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50), new FileInputFilter()});
		builder.setView(innerView);
		
		
		builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = text.getText().toString();
				
				// A missing extension is added, so "trip" becomes "trip.bcr" and "trip.bcr" stays
				// as it is; the full path then comes from the tour model.
				if (!name.endsWith(".bcr")) {
					name += ".bcr";
				}
				
				String toursFolderPath = Kernel.getInstance().getTourModel().getBcrPath(name);

				File file = new File(toursFolderPath);
				// An existing file is overwritten only after the user confirms in
				// showBCRFileAlreadyExistsDialog.
				if (file.exists()) {
					showBCRFileAlreadyExistsDialog(toursFolderPath);
				} else {
					saveTour(toursFolderPath);
				}
			}
		});
		
		builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		final AlertDialog alertDialog = builder.create();		
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if(hasFocus) {
		            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        }
		    }
		});
		
		alertDialog.show();
	}
	
	/**
	 * OK closes the dialog and then saves to the given path; cancel only closes it.
	 */
	private void showBCRFileAlreadyExistsDialog(final String bcrFile) {
		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(this, R.string.popup_app_bcr_exists_title, R.string.popup_app_bcr_exists_message);

		builder.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				saveTour(bcrFile);
			}
		});
		builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The file name is pointed at the target path before save(true) writes the tour, so the tour
	 * is saved to that file.
	 */
	private void saveTour(String bcrFile) {
		tour.setFileName(bcrFile);
		tour.save(true);
		
		if (isCurrentTour) {
			tour.setFileName(navigationService.getCurrentBCRFilePath()); // Wiederherstellen des devicePath für temporäre Tour
		}
        adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rerouting is forced only when the current tour was invalidated by a state change or by error
	 * indices; the same check runs on back press.
	 */
	@Override
	public void onMenuCloseButtonClicked() {
		super.onMenuCloseButtonClicked();
		
		if (adapter.isInvalidated() && isCurrentTour) {
			Kernel.getInstance().getGuidanceInfoService().forceRerouting();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (adapter.isInvalidated() && isCurrentTour) {
			Kernel.getInstance().getGuidanceInfoService().forceRerouting();
		}
	}

	/**
	 * The station changed is tour.at(selectedPosition). Values 1 and 2 set visited and skipped,
	 * while 0 and any other value clear both.
	 */
	private void handleIconClick(int newValue, boolean withConfirm){
        Station currentStation = tour.at(this.selectedPosition);
        selectedStation.isVisited();
        currentStation.isVisited();

        switch(newValue){
            case 0:
                currentStation.setSkipped(false);
                currentStation.setVisited(false);
                break;
            case 1:
                currentStation.setSkipped(false);
                currentStation.setVisited(true);
                break;
            case 2:
                currentStation.setSkipped(true);
                currentStation.setVisited(false);
                break;
            default:
                currentStation.setSkipped(false);
                currentStation.setVisited(false);
        }

        tour.at(selectedPosition).isVisited();
        selectedStation.isVisited();

        // Tour listeners are notified only for the current tour, and the event carries
        // selectedStation.
        if(isCurrentTour){
            Kernel.getInstance().getNavigationService().notifyTourListeners(NavigationService.CurrentTourEvents.CURRENT_TOUR_CHANGE_STATUS_OF_STATION, selectedStation);
        }

	    // The tour is saved with the flag chosen in the attraction dialog, and the tour model is
	    // reloaded after the save; the adapter is then marked invalidated, so leaving the current
	    // tour forces rerouting.
	    tour.save(withConfirm);
	    Kernel.getInstance().getTourModel().reload();

	    adapter.invalidate(true);

		// The start button follows the remaining target count: 0 disables it and any other count
		// enables it, while the save button is left as it is.
		if(tour.countRemainingTargetStations() == 0) {
			View buttonStartNavigation = findViewById(R.id.buttonStartNavigation);
			BaseActivity.setViewEnabled(buttonStartNavigation, false);
		}else{
			View buttonStartNavigation = findViewById(R.id.buttonStartNavigation);
			BaseActivity.setViewEnabled(buttonStartNavigation, true);
		}
    }


	/**
	 * With remaining targets, a current tour and the arrival board enabled, the arrival board is
	 * searched at the first remaining target's position and the list is refreshed when the search
	 * finishes. With no remaining targets, start and save are disabled.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(tour.countRemainingTargetStations() > 0) {
			if (isCurrentTour && Kernel.getInstance().getArrivalBoardService().isEnabled()) {
				Station nextStation = Kernel.getInstance().getNavigationService().getTour().remainingTargetAt(0);
				Kernel.getInstance().getArrivalBoardModel().search(nextStation.getPosition(), new ProcessObserver() {
					@Override
					public void onFinished(ErrorCode errorCode, int requestId) {
						super.onFinished(errorCode, requestId);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}else{
			View buttonStartNavigation = findViewById(R.id.buttonStartNavigation);
			View buttonSaveTour = findViewById(R.id.buttonSaveTour);
			setViewEnabled(buttonStartNavigation, false);
			setViewEnabled(buttonSaveTour, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
