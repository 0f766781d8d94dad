/*
 * Shows a calculated route before guidance starts: a map plus up to three tabs for alternative
 * routes, each with arrival time, length, traffic delay and toll length, and a title for the
 * current target. Once the base class has checked the kernel, the layout is built. Each resume,
 * and each tab, next, previous or traffic change, rebuilds the tabs through
 * setAllRouteInformations, which calls setRouteInformationTab once per visible tab. Two fields
 * carry the screen's position: currentRouteId, the target index passed to the navigation service,
 * and currentActiveAlternativeRoute, the selected tab. All route, traffic, profile and map data
 * comes from the Kernel singleton. The traffic listener is added in onResume and removed in
 * onPause with the same id, so the two calls must stay paired.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.dialog.RouteOverviewProfilesDialog;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.domain.AddressItem;
import com.garteren.navigation.ri.RIService;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.OnInitializeListener;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.sdk.RouteInformation;
import com.garteren.navigation.sdk.TollInformation;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.IsochroneService;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapView;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.OnPinPosChangedListener;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.TrafficInfoServiceListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Implements the map's initialize and pin listeners and the traffic listener; most of their
 * callbacks are empty, and only onInitialize and onTrafficInfoChanged change the screen.
 */
public class RouteOverviewActivity extends BaseActivity implements OnInitializeListener, OnPinPosChangedListener, TrafficInfoServiceListener	
{
	private Button nextButton;
	private Button previousButton;
	private TextView textViewCalcRange;
	private TextView textViewDestinationAddress;
	private View progressLoadingInBackground;
	private View progressBarCalcRange;
	private View routeOverviewAlternativeOne;
	private View routeOverviewAlternativeTwo;
	private View routeOverviewAlternativeThree;
	private RelativeLayout routeOverViewBar;
	private MapView mapView;
	private ActionBar actionBar;
	private MenuItem profileButton;
	private NavigationService navServ;
	private AlertDialog restrictionDialog;
	/**
	 * Target index passed to the navigation service as the station id. It starts at -1, which is
	 * also the lowest value the previous button allows; the next button stops at the remaining
	 * target count minus one.
	 */
	private int currentRouteId = -1;
	/**
	 * Refreshed from the navigation service in initializeGUI and in every setAllRouteInformations
	 * call; it picks the action bar title and how many tabs are visible.
	 */
	private int numberOfAlternativeRoutes = 1;
	/**
	 * Zero-based index of the selected tab (0 to 2); it sets the highlighted tab and is passed to
	 * the navigation service as the active alternative.
	 */
	private int currentActiveAlternativeRoute = 0;
	/**
	 * One flag per tab, set the first time the restriction check runs for that alternative. The
	 * dialog therefore appears at most once per alternative for as long as this activity instance
	 * lives. initializeGUI does not reset the flags, so they also survive a configuration change.
	 */
	private boolean [] restrictionsOnCurrentAlternativeDialogShown = new boolean[3];

	public RouteOverviewActivity()
	{
		super(false);
	}
	
	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState)
	{
		// The layout is built only after the base class's kernel check, because initializeGUI
		// reads the navigation service from the kernel.
		super.onAfterKernelCheck(savedInstanceState);
		initializeGUI();
	}
	private void alternativeTabClick(final int alternativeTab)
	{
		//re-execute all necessary functions to update Info Tab
		currentActiveAlternativeRoute = alternativeTab;
		// Tabs are redrawn first so the highlight follows the new selection; the restriction check
		// runs only while the first index, -1, is shown.
		setAllRouteInformations(currentRouteId, currentActiveAlternativeRoute);
		if (currentRouteId == -1)
			checkShowRestrictionAlertDialog(navServ.getAlternativeRouteInformation(currentRouteId, currentActiveAlternativeRoute), currentActiveAlternativeRoute);
		// Tells the navigation service which alternative is selected, so the map and the traffic
		// items refer to that route.
		Kernel.getInstance().getNavigationService().setAlternativeRouteActive(currentActiveAlternativeRoute);
		// Update Traffic icons
		if(Kernel.getInstance().getTrafficInfoService().isTrafficInfoAllowed())
			Kernel.getInstance().getTrafficInfoService().updateTrafficItems();

		// Clears the temporary-drawing flag before update so the map redraws with the newly active
		// alternative.
		getMapView().drawOnlyTemporary = false;
		getMapView().update();
	}

	/**
	 * initializes own GUI components
	 */
	private void initializeGUI()
	{
		// Called again from onConfigurationChanged, so every view field below is rebound to the
		// freshly inflated layout each time.
		setContentView(R.layout.route_overview);

		navServ = Kernel.getInstance().getNavigationService();
		// Must be read before initActionBar, whose title depends on whether there is more than one
		// alternative.
		numberOfAlternativeRoutes = Kernel.getInstance().getNavigationService().getAlternativeRouteCount();

		initActionBar();
		mapView = (MapView)findViewById(R.id.RouteOverviewMap);
		// The activity receives map initialization and pin callbacks. The map listens only to taps
		// and shows traffic icons only along the route.
		mapView.setOnInitializeListener(this);
		mapView.enableTabListener(true);
		mapView.setPinPosChangedListener(this);
		mapView.getTapGestureListener().setDoOnlyListenToTaps(true);
		mapView.setShowTrafficIconsOnlyOnRoute(true);
		nextButton = (Button) findViewById(R.id.buttonRouteNext);
		previousButton = (Button) findViewById(R.id.buttonRoutePrevious);
		textViewCalcRange = (TextView) findViewById(R.id.calcRange);
		textViewDestinationAddress = (TextView) findViewById(R.id.RouteOverviewDestinationAddress);
		progressLoadingInBackground = findViewById(R.id.progressLoadingInBackground);
		progressBarCalcRange = findViewById(R.id.progressBarCalcRange);
		routeOverViewBar= (RelativeLayout) findViewById(R.id.RouteOverviewBar);
		routeOverviewAlternativeOne = findViewById(R.id.RouteOverviewAlternativeOne);
		routeOverviewAlternativeTwo = findViewById(R.id.RouteOverviewAlternativeTwo);
		routeOverviewAlternativeThree = findViewById(R.id.RouteOverviewAlternativeThree);

		// The three tab listeners pass indices 0, 1 and 2, the same indices
		// setAllRouteInformations uses for routeOverviewAlternativeOne, Two and Three.
		routeOverviewAlternativeOne.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				alternativeTabClick(0);
			}
		});

		routeOverviewAlternativeTwo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alternativeTabClick(1);
			}
		});

		routeOverviewAlternativeThree.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alternativeTabClick(2);
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Re-applies the locale stored in preferences before the layout is inflated again, so the
		// new views use that language and not the system one.
		String localeString = getLocaleStringFromPreferences();
		Application.setLocale(new Locale(localeString), this);

		// Remove trace
		if (Kernel.getInstance().getProfileManager().isEVProfileAvailable())
		{
			if (Kernel.getInstance().getIsochroneTraceId() != -1)
			{
				getMapView().removeTrace(Kernel.getInstance().getIsochroneTraceId());
				Kernel.getInstance().setIsochroneTraceId(-1);
			}
		}

		// Rendering is re-enabled and the old map finished before initializeGUI inflates a new map
		// view. onResume is then called directly so the new views are filled with route data and
		// the map resumes.
		getMapView().setDoNotRender(false);
		getMapView().finish();
		initializeGUI();
		onResume();
	}

	@Override
	protected void initActionBar() 
	{
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarDefaultApplicationIcon();
		
		// With more than one alternative the plural "alternatives" title is used, otherwise the
		// plain route overview title.
		if (numberOfAlternativeRoutes > 1) 
		{
			actionBar.setTitle(R.string.dlg_routeoverview_alternatives);
		}
		else
		{
			actionBar.setTitle(R.string.dlg_routeoverview);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Same listener id as the registration in onResume, so traffic updates stop while the
		// screen is not visible.
		Kernel.getInstance().getTrafficInfoService().removeTrafficInfoServiceListener(this, 39393939L);

		// Remove trace
		if (Kernel.getInstance().getProfileManager().isEVProfileAvailable())
		{
			if (Kernel.getInstance().getIsochroneTraceId() != -1) 
			{
				getMapView().removeTrace(Kernel.getInstance().getIsochroneTraceId());
				Kernel.getInstance().setIsochroneTraceId(-1);
			}
		}

		// The map view is finished on every pause; onResume calls resume on it again.
		getMapView().finish();
		Kernel.getInstance().startNotification();
	}

	@Override
	protected void onDestroy()
	{
		// mapView stays null if initializeGUI never ran, for example when the activity is
		// destroyed before the kernel check finished.
		if (mapView != null)
			mapView.removeOnInitializeListener();

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		final NavigationService navService = Kernel.getInstance().getNavigationService();

		// Registration is undone in onPause with the same id, so it is repeated on every resume.
		Kernel.getInstance().getTrafficInfoService().addTrafficInfoServiceListener(this, 39393939L);

		// With a single remaining target there is nothing to step through, so next and previous
		// are hidden.
		if (navService.getNumberOfRemainingTargetStations() == 1)
			hideTourButtons();

		//Update Traffic
		if(Kernel.getInstance().getTrafficInfoService().isTrafficInfoAllowed())
			Kernel.getInstance().getTrafficInfoService().updateTrafficItems();

		// The returned station is the start station picked up from the first tab, or null when
		// there are no alternatives; its position is used below as the centre of the range
		// request.
		Station dest = setAllRouteInformations(currentRouteId, currentActiveAlternativeRoute);
		if (currentRouteId == -1)
			checkShowRestrictionAlertDialog(navService.getAlternativeRouteInformation(currentRouteId, currentActiveAlternativeRoute), currentActiveAlternativeRoute);
		// Passes the guidance service's current navigation information to the map before resuming
		// it.
		NavigationInformation navigationInfo = Kernel.getInstance().getGuidanceInfoService().getNavigationInformation();
		getMapView().setNavigationInformation(navigationInfo);

		// go on
		getMapView().resume();

		// Draw range circle or polygon
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The range polygon is drawn only for an EV profile with the preference switched on and a
		// known start station. Otherwise the background progress view is hidden.
		if(Kernel.getInstance().getProfileManager().isEVProfile() && sharedPreferences.getBoolean("activate_range_polygon", false) && dest != null)
		{
			// The result of this call is discarded; the value actually used is read again inside
			// the try block.
			Kernel.getInstance().getUserDataAccess().getValueByKey("EV_BatteryCapacitySOC", 0);
			int batteryCapacitySOC = 0;

			// The stored state of charge is parsed as a float and truncated, so "80.7" gives 80. A
			// missing or unparsable value raises an exception and leaves it at 0.
			try {
				final float value = Float.valueOf(Kernel.getInstance().getUserDataAccess().getValueByKey("EV_BatteryCapacitySOC", 0).getValue());
				batteryCapacitySOC = (int) value;
			} catch (Exception e){
				//there was no value to get
			}

			// Do not draw isochrones if SOC is zero
			if (batteryCapacitySOC == 0)
			{
				// Display "range not available" if SOC is set to zero
				textViewCalcRange.setText(R.string.dlg_routeoverview_calc_range_battery_zero);
				progressLoadingInBackground.setVisibility(View.VISIBLE);
				progressBarCalcRange.setVisibility(View.GONE);
			}
			else
			{
				textViewCalcRange.setText(R.string.dlg_routeoverview_calc_range);
				final IsochroneService isochroneService = new IsochroneService();
				// Runs when the isochrone computation ends. On any error it returns early, leaving
				// both progress views visible. On success it hides the background panel and, if
				// the map shows the trace, zooms to it, passing the route info panel's height.
				isochroneService.addObserver(new ProcessObserver()
				{
					@Override
					public void onFinished(ErrorCode errCode, int traceId)
					{
						super.onFinished(errCode, traceId);
						if (errCode != ErrorCode.ERR_NONE)
							return;

						progressLoadingInBackground.setVisibility(View.GONE);

						if (getMapView().showIsochroneTrace())
						{
							final LinearLayout routeInfo = (LinearLayout) findViewById(R.id.routeInfo);
							getMapView().zoom2Trace(Kernel.getInstance().getIsochroneTraceId(), 0, routeInfo.getHeight());
							getMapView().update();
						}
					}
				});
				// The spinner and panel are shown before the fetch starts, so the observer can
				// hide the panel when the result arrives.
				progressBarCalcRange.setVisibility(View.VISIBLE);
				progressLoadingInBackground.setVisibility(View.VISIBLE);

				isochroneService.fetchIsochrones(dest.getPosition());
			}
		}
		else
		{
			progressLoadingInBackground.setVisibility(View.GONE);    
		}
		
		// Button enablement is set after super.onResume, from currentRouteId. With three remaining
		// targets, previous is disabled at -1 and next at 2.
		super.onResume();
		if (currentRouteId == -1)
			previousButton.setEnabled(false);
		if (currentRouteId == (Kernel.getInstance().getNavigationService().getNumberOfRemainingTargetStations()-1))
			nextButton.setEnabled(false);
	}
	/**
	 * A method in which all navigation buttons in the route overview are hidden (that do become necessary if there are more than one target station to drive to) 
	 * If there is only one remaining target station to ride to
	 */
	private void hideTourButtons()
	{
		nextButton.setVisibility(View.GONE);
		previousButton.setVisibility(View.GONE);
	}
	/**Method which sets the information for all three views
	 * 
	 * @param id id of the current target station that is to be checked 
	 * @param activeRoute id of the current alternative route that is selected
	 * @return returns the start station, or null if there are no alternative routes
	 */
	private Station setAllRouteInformations(int id, int activeRoute)
	{
		Station currentTargetStationID = null;
		// Reloaded on every call because the navigation service may report a different number of
		// alternatives after a recalculation or traffic update.
		numberOfAlternativeRoutes = Kernel.getInstance().getNavigationService().getAlternativeRouteCount();
		// Toll lengths of all shown alternatives are summed so that every tab shows or hides its
		// toll row together. With alternatives of 0 m and 1200 m toll, haveTolls is true and the
		// first tab shows a toll length of 0.
		long numberOfAltRouteLenghts = 0;

		boolean haveTolls = false;
		// Zero alternatives hide all tabs and leave the result null. One alternative is always
		// drawn as active. Any count above three shows only the first three, exactly like three.
		switch(numberOfAlternativeRoutes)
		{
		case 0:
			routeOverviewAlternativeOne.setVisibility(View.GONE);
			routeOverviewAlternativeTwo.setVisibility(View.GONE);
			routeOverviewAlternativeThree.setVisibility(View.GONE);
			break;
		case 1:
			RouteInformation routeOne= Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(id, 0);
    		if(routeOne.getTollInformation() != null)
			{
				numberOfAltRouteLenghts += routeOne.getTollInformation().getTollLength() + routeOne.getTollInformation().getTruckTollLength();
			}
			haveTolls = numberOfAltRouteLenghts > 0;
			routeOverviewAlternativeOne.setVisibility(View.VISIBLE);
			routeOverviewAlternativeTwo.setVisibility(View.GONE);
			routeOverviewAlternativeThree.setVisibility(View.GONE);
			// Only the first tab's return value is kept; every call returns
			// navServ.getStartStation, so the other tabs would give the same station.
			currentTargetStationID =setRouteInformationTab(routeOverviewAlternativeOne, routeOne, 0, id, true, true, haveTolls);
			break;
		case 2:
			RouteInformation routeTwo= Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(id, 0);
			RouteInformation routeThree= Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(id, 1);
    		if(routeTwo.getTollInformation() != null)
			{
				numberOfAltRouteLenghts += routeTwo.getTollInformation().getTollLength() + routeTwo.getTollInformation().getTruckTollLength();
			}
    		if(routeThree.getTollInformation() != null)
			{
				numberOfAltRouteLenghts += routeThree.getTollInformation().getTollLength() + routeThree.getTollInformation().getTruckTollLength();
			}
			haveTolls = numberOfAltRouteLenghts>0 ? true : false;
			routeOverviewAlternativeOne.setVisibility(View.VISIBLE);
			routeOverviewAlternativeTwo.setVisibility(View.VISIBLE);
			routeOverviewAlternativeThree.setVisibility(View.GONE);
			currentTargetStationID = setRouteInformationTab(routeOverviewAlternativeOne, routeTwo, 0, id, activeRoute == 0, false, haveTolls);
			setRouteInformationTab(routeOverviewAlternativeTwo, routeThree, 1, id, activeRoute == 1, false, haveTolls);
			break;
		case 3:
			RouteInformation routeFour= Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(id, 0);
			RouteInformation routeFive= Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(id, 1);
			RouteInformation routeSix= Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(id, 2);
    		if(routeFour.getTollInformation() != null)
			{
				numberOfAltRouteLenghts += routeFour.getTollInformation().getTollLength() + routeFour.getTollInformation().getTruckTollLength();
			}
    		if(routeFive.getTollInformation() != null)
			{
				numberOfAltRouteLenghts += routeFive.getTollInformation().getTollLength() + routeFive.getTollInformation().getTruckTollLength();
			}
    		if(routeSix.getTollInformation() != null)
			{
				numberOfAltRouteLenghts += routeSix.getTollInformation().getTollLength() + routeSix.getTollInformation().getTruckTollLength();
			}
			haveTolls = numberOfAltRouteLenghts> 0 ? true : false;
			routeOverviewAlternativeOne.setVisibility(View.VISIBLE);
			routeOverviewAlternativeTwo.setVisibility(View.VISIBLE);
			routeOverviewAlternativeThree.setVisibility(View.VISIBLE);
			currentTargetStationID = setRouteInformationTab(routeOverviewAlternativeOne, routeFour, 0, id, activeRoute == 0, false, haveTolls);
			setRouteInformationTab(routeOverviewAlternativeTwo, routeFive, 1, id, activeRoute == 1, false, haveTolls);
			setRouteInformationTab(routeOverviewAlternativeThree, routeSix, 2, id, activeRoute == 2, false, haveTolls);
			break;
		default:
			RouteInformation routeSeven= Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(id, 0);
			RouteInformation routeEight= Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(id, 1);
			RouteInformation routeNine= Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(id, 2);
    		if(routeSeven.getTollInformation() != null)
			{
				numberOfAltRouteLenghts += routeSeven.getTollInformation().getTollLength() + routeSeven.getTollInformation().getTruckTollLength();
			}
    		if(routeEight.getTollInformation() != null)
			{
				numberOfAltRouteLenghts += routeEight.getTollInformation().getTollLength() + routeEight.getTollInformation().getTruckTollLength();
			}
    		if(routeNine.getTollInformation() != null)
			{
				numberOfAltRouteLenghts += routeNine.getTollInformation().getTollLength() + routeNine.getTollInformation().getTruckTollLength();
			}
			haveTolls= numberOfAltRouteLenghts>0 ? true : false;
			routeOverviewAlternativeOne.setVisibility(View.VISIBLE);
			routeOverviewAlternativeTwo.setVisibility(View.VISIBLE);
			routeOverviewAlternativeThree.setVisibility(View.VISIBLE);
			currentTargetStationID= setRouteInformationTab(routeOverviewAlternativeOne, routeSeven, 0, id, activeRoute==0, false, haveTolls);
			setRouteInformationTab(routeOverviewAlternativeTwo, routeEight, 1, id, activeRoute == 1, false, haveTolls);
			setRouteInformationTab(routeOverviewAlternativeThree, routeNine, 2, id, activeRoute == 2, false, haveTolls);
			break;
		}
		// Returns null when there are no alternatives. The caller in onResume then skips the range
		// polygon.
		return currentTargetStationID;
	}

	/**
	 * Method which sets the information for each alternative route view
	 * 
	 * @param view
	 * @param routeInfo
	 * @param alternativeRouteId alternative route ID
	 * @param id current target station ID 
	 * @param activeRouteTab
	 * @param hideMultitab
	 * @param haveTolls if true, a toll length has to be displayed 
	 * @return returns the start station
	 */
	private Station setRouteInformationTab(View view, RouteInformation routeInfo, int alternativeRouteId, int id, boolean activeRouteTab, boolean hideMultitab, boolean haveTolls)
	{
		long lengthNumeric = routeInfo.getLength();
		Station dest;
		// Arrival time is the current clock plus the summed drive time up to target id on this
		// alternative; see getEstimatedTimeOfArrival.
		Date eta =getEstimatedTimeOfArrival(alternativeRouteId, id);
		// Delay and traffic level are looked up by the alternative's index, not by the target id.
		int delayNumeric = Kernel.getInstance().getTrafficInfoService().getTrafficInfoDelayOnRoute(true, alternativeRouteId);
		int trafficLevel = Kernel.getInstance().getTrafficInfoService().getTrafficSituationOnRoute(alternativeRouteId);
		TollInformation tollInfo = routeInfo.getTollInformation();
		long toll= 0;
		// Toll length shown on the tab is the car toll length plus the truck toll length; it stays
		// 0 when the route has no toll information.
		if(tollInfo != null)
		{
			toll = tollInfo.getTollLength() + tollInfo.getTruckTollLength();
		}

		String etaString = DateTimeFormatter.formatTime(eta);
		String length = DateTimeFormatter.formatDistance(lengthNumeric, false);

		// The destination address view is shared by all tabs, so each call overwrites it with the
		// same remaining target at id.
		dest = navServ.getRemainingTargetAt(id);
		Station startStation = navServ.getStartStation();

		AddressItem destinationItem = new AddressItem(dest);
		textViewDestinationAddress.setText(destinationItem.getFormattedAddress());

		TextView etaText = (TextView)view.findViewById(R.id.RouteOverviewAlternativeEtaMultiTab);
		TextView lengthText = (TextView)view.findViewById(R.id.RouteOverviewAlternativeDistance);
		TextView trafficText = (TextView)view.findViewById(R.id.RouteOverviewAlternativeTrafficDelay);
		TextView tollText = (TextView)view.findViewById(R.id.RouteOverviewAlternativeTollLength);

		ImageView distanceImage = (ImageView) view.findViewById(R.id.RouteOverviewAlternativeDistanceImage);
		ImageView trafficImage = (ImageView) view.findViewById(R.id.RouteOverviewAlternativeTrafficDelayImage);
		ImageView tollImage = (ImageView) view.findViewById(R.id.RouteOverviewAlternativeTollLengthImage);

		RelativeLayout routeInfoLayout = (RelativeLayout) findViewById(R.id.RouteOverviewContentPortrait);

		if (view != null)
		{
			int highlightBackgroundColor=ContextCompat.getColor(Application.getContext(), R.color.text_hilighted);
			// Every tab gets the highlight colour's RGB; only the alpha differs, 255 for the
			// active tab and 25 for the others.
			int highlightAlpha = activeRouteTab? 255 : 25;
			view.setBackgroundColor(Color.argb(highlightAlpha, Color.red(highlightBackgroundColor), Color.green(highlightBackgroundColor), Color.blue(highlightBackgroundColor)));
		}
		
		// Each row is filled only when its views exist in the tab's layout, and the text is white
		// for the active tab and dimmed for the others.
		if (etaText != null){
			if (activeRouteTab)
				etaText.setTextColor(getResources().getColor(R.color.text_white));
			else
				etaText.setTextColor(getResources().getColor(R.color.text_dimmed));
			etaText.setVisibility(View.VISIBLE);
			etaText.setText(etaString);
		}

		if (lengthText != null && distanceImage != null)
		{
			if (activeRouteTab)
				lengthText.setTextColor(getResources().getColor(R.color.text_white));
			else
				lengthText.setTextColor(getResources().getColor(R.color.text_dimmed));
			lengthText.setText(length);
		}

		if (trafficText != null && trafficImage != null)
		{
			// When traffic info is not allowed, the delay row is hidden entirely rather than
			// showing a zero delay.
			if (!Kernel.getInstance().getTrafficInfoService().isTrafficInfoAllowed())
			{
				trafficText.setVisibility(View.GONE);
				trafficImage.setVisibility(View.GONE);
			}
			else
			{    			
				if (activeRouteTab)
					trafficText.setTextColor(getResources().getColor(R.color.text_white));
				else
					trafficText.setTextColor(getResources().getColor(R.color.text_dimmed));

				// The delay is shown with a leading plus sign, followed by the formatted value and
				// its unit, as separate strings.
				String traffic = "+" + DateTimeFormatter.formatTimeSpanInMinutesAndHoursValue(delayNumeric) + " " + DateTimeFormatter.formatTimeSpanInMinutesAndHoursUnit(delayNumeric, Application.getContext());
				trafficText.setVisibility(View.VISIBLE);
				trafficText.setText(traffic);

				trafficImage.setVisibility(View.VISIBLE);

				// traffic level: -1 no connection, 0 none, 1 low, 2 mid, 3 high, 4 blocked
				switch (trafficLevel)
				{
				case -1:
					trafficImage.setImageDrawable(getResources().getDrawable(R.drawable.menue_routeoverview_traffic_no_connection));
					break;
				case 0:
					trafficImage.setImageDrawable(getResources().getDrawable(R.drawable.menue_routeoverview_traffic_no));
					break;
				case 1:
					trafficImage.setImageDrawable(getResources().getDrawable(R.drawable.menue_routeoverview_traffic_low));
					break;
				case 2:
					trafficImage.setImageDrawable(getResources().getDrawable(R.drawable.menue_routeoverview_traffic_mid));
					break;
				case 3:
					trafficImage.setImageDrawable(getResources().getDrawable(R.drawable.menue_routeoverview_traffic_high));
					break;
				case 4:
					trafficImage.setImageDrawable(getResources().getDrawable(R.drawable.menue_routeoverview_traffic_blocked));
					break;
				}
			}
		}

		if (tollText != null && tollImage != null)
		{
			// haveTolls covers all visible alternatives, so a tab hides its toll row only when
			// every alternative has no toll.
			if (!haveTolls)
			{
				tollText.setVisibility(View.GONE);
				tollImage.setVisibility(View.GONE);
			}
			else
			{    			
				if (activeRouteTab)
					tollText.setTextColor(getResources().getColor(R.color.text_white));
				else
					tollText.setTextColor(getResources().getColor(R.color.text_dimmed));

				String tollLengthString  = DateTimeFormatter.formatDistance(toll, false);
				tollText.setVisibility(View.VISIBLE);
				tollText.setText(tollLengthString);

				tollImage.setVisibility(View.VISIBLE); 
			}
		}

		return startStation;
	} 
	/**
	 * Method which checks if a Restriction Alert Dialog is to be shown and will display it accordingly
	 * @param routeInformation the information of the route
	 * @param alternativeRoute the (zero based) id of the route
	 */
	public void checkShowRestrictionAlertDialog(RouteInformation routeInformation, int alternativeRoute)
	{
		// The check returns without setting any flag when there is no route information or the
		// index is out of range.
		if (routeInformation == null)
			return;
		
		if (alternativeRoute < 0 || alternativeRoute > numberOfAlternativeRoutes)
			return;
		
		if (restrictionsOnCurrentAlternativeDialogShown[alternativeRoute])
			return;

		String hasRestrictionLabel = null;
		
		// The flag is set before the route is examined, so an alternative with nothing to report
		// is also never checked again.
		restrictionsOnCurrentAlternativeDialogShown[alternativeRoute] = true;
		
		// The message is chosen from two flags: restricted on the route and at the destination, on
		// the route only, or at the destination only. Without either, no label is set.
		if (routeInformation.hasRestrictionsOnRoute()) {
			if(routeInformation.hasRestrictionsAtDestination()) {
				hasRestrictionLabel = getResources().getString(R.string.dlg_routeoverview_tour_restriction_on_route_and_dest);
			} else {
				hasRestrictionLabel = getResources().getString(R.string.dlg_routeoverview_tour_restriction_on_route);
			}
		} else {
			if(routeInformation.hasRestrictionsAtDestination()) {
				hasRestrictionLabel = getResources().getString(R.string.dlg_routeoverview_tour_dest_restricted);
			}
		}
		// add toll info
		TollInformation tollInfo = routeInformation.getTollInformation();
		// The toll sentence is added only if either toll length is positive and showTollMessage
		// allows it; it is appended to any restriction text or used on its own.
		if (tollInfo != null && (tollInfo.getTollLength() > 0 || tollInfo.getTruckTollLength() > 0))
		{
			if (showTollMessage())
			{
				if (hasRestrictionLabel != null)
					hasRestrictionLabel += getResources().getString(R.string.dlg_routeoverview_tour_toll_on_route);
				else
					hasRestrictionLabel = getResources().getString(R.string.dlg_routeoverview_tour_toll_on_route);
			}
		}

		// A dialog appears only when some text was collected; the handle is kept in
		// restrictionDialog.
		if(hasRestrictionLabel != null)
		{
			String message = hasRestrictionLabel;
			restrictionDialog = Application.showAlertDialog(this, getResources().getString(R.string.popup_activity_warning), message, false);
		}
	}
	/**
	 * Method which handles option selection from the action bar menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

		switch(item.getItemId())
		{

		// Home and the close item both go through onBackPressed, which stops the tour. The profile
		// item also calls the base handler and returns that result.
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.menu_routeoverview_profile:
			onMenuProfileButtonClicked();
			ret = super.onOptionsItemSelected(item);
			break;
		case R.id.menu_standard_close:
			onBackPressed();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	/** 
	 * Method which handles the profile button click event and displays the profile selection dialog
	 */
	private void onMenuProfileButtonClicked()
	{
		final DialogInterface.OnClickListener positiveListener  = new DialogInterface.OnClickListener()
		{	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{    			
				// Activates the profile picked in the dialog by its name.
				String selectedCategoryName = ((RouteOverviewProfilesDialog)dialog).getSelectedProfile();   			
				Kernel.getInstance().getProfileManager().activateProfile(selectedCategoryName);  

				//remove isochrone if exist for PHEV
				if(!Kernel.getInstance().getProfileManager().isEVProfile() && Kernel.getInstance().getProfileManager().isEVProfileAvailable())
				{
					if (Kernel.getInstance().getIsochroneTraceId() != -1) {
						getMapView().removeTrace(Kernel.getInstance().getIsochroneTraceId());
						Kernel.getInstance().setIsochroneTraceId(-1);
					}
				}

				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(RouteOverviewActivity.this);
				// Switching is allowed by default. Navigation is then restarted with the new
				// profile, so the route is calculated for it again.
				boolean allowProfileSwitching = sharedPreferences.getBoolean("routing_profile_allow_switching", true);
				if(allowProfileSwitching)
				{
					StartNavigationHelper.startNavigation(RouteOverviewActivity.this);
				}
			}
		};
		// Cancelling the profile dialog changes nothing.
		final DialogInterface.OnClickListener negativeListener  = new DialogInterface.OnClickListener()
		{ 
			public void onClick(DialogInterface arg0, int arg1) 
			{ 
			}
		};

		//show the dialog that is used to select profiles
		RouteOverviewProfilesDialog profilesDialog = new RouteOverviewProfilesDialog(this, positiveListener, negativeListener);              
		profilesDialog.show();

	}

	/**
	 * Returns to the map view and stops the tour
	 */
	@Override
	public void onBackPressed() 
	{
		// Leaves for the map view, resets the crash boot service and stops the tour before the
		// base class finishes the activity.
		Kernel.getInstance().RequestAction(StateID.StateMapView, this);
		Kernel.getInstance().getCrashBootService().reset();
		Kernel.getInstance().getNavigationService().stopTour();

		super.onBackPressed();
	}

	/**
	 * Gets the map view 
	 *
	 * @return	Instance of map view within this activity
	 */
	public final MapView getMapView() 
	{
		return mapView;
	}

	/**
	 * Handler for the positive button click on the button bar (own)
	 * 
	 * @param v	Clicked view
	 */
	public void onButtonBar_okClick(View v)
	{
		// Unlike cancel and back, OK keeps the tour: it zooms to route 0, returns to the map state
		// and only leaves route selection mode.
		this.zoom2Route(0);

		Kernel.getInstance().RequestAction(StateID.StateMapView, this);
		navServ.setRouteSelectionMode(false);
	}

	/**
	 * Handler for the negative button click on the button bar (own) 
	 * 
	 * @param v	Clicked view
	 */
	public void onButtonBar_cancelClick(View v)
	{
		// Same steps as onBackPressed, but without finishing through the base class.
		Kernel.getInstance().RequestAction(StateID.StateMapView, this);
		Kernel.getInstance().getCrashBootService().reset();
		Kernel.getInstance().getNavigationService().stopTour();
	}

	/**
	 * Zooms to a route
	 * 
	 * @param routeId	Route id
	 */
	private void zoom2Route(int routeId)
	{
		// Zooms the map to the route with the given id; the two leading zero arguments are passed
		// unchanged on every call.
		getMapView().zoom2Route(0, 0, routeId);
		getMapView().update();
	}

	/**
	 * Handler for the alternative Route Tab one click(own) 
	 * 
	 * @param v	Clicked view
	 */
	public void onAlternativeTabOneClick(View v)
	{
		// Only the index is stored; the tabs are not redrawn until the next refresh, unlike
		// alternativeTabClick.
		currentActiveAlternativeRoute = 0;
	}
	/**
	 * Handler for the alternative Route Tab two click(own) 
	 * 
	 * @param v	Clicked view
	 */
	public void onAlternativeTabTwoClick(View v)
	{
		currentActiveAlternativeRoute = 1;
	}
	/**
	 * Handler for the alternative Route Tab three click(own) 
	 * 
	 * @param v	Clicked view
	 */
	public void onAlternativeTabThreeClick(View v)
	{
		currentActiveAlternativeRoute = 2;
	}
	/**
	 * Handler for the next button click on the button bar (own)
	 * 
	 * @param v	Clicked view
	 */
	public void onButtonBar_nextClick(View v)
	{
		// Leaving -1 makes previous usable. With two remaining targets, clicks go -1, 0, 1, and
		// next is disabled on reaching 1.
		if (currentRouteId == -1)
			previousButton.setEnabled(true);
		currentRouteId++;
		zoom2Route(currentRouteId);
		setAllRouteInformations(currentRouteId, currentActiveAlternativeRoute);
		if (currentRouteId == (Kernel.getInstance().getNavigationService().getNumberOfRemainingTargetStations()-1))
			nextButton.setEnabled(false);
	}
	/**
	 * Handler for the previous button click on the button bar (own)
	 * 
	 * @param v	Clicked view
	 */
	public void onButtonBar_previousClick(View v)
	{
		// Stepping back from the last target re-enables next; reaching -1 disables previous again.
		if (currentRouteId == (Kernel.getInstance().getNavigationService().getNumberOfRemainingTargetStations()-1))
				nextButton.setEnabled(true);
		currentRouteId--;
		zoom2Route(currentRouteId);
		setAllRouteInformations(currentRouteId, currentActiveAlternativeRoute);
		if (currentRouteId == -1)
			previousButton.setEnabled(false);
	}

	@Override
	public void onInitialize()
	{
		// Once the map is ready, it zooms to the range trace if one is shown, otherwise to the
		// route at the current target index.
		if (getMapView().showIsochroneTrace())
		{
			final LinearLayout routeInfo = (LinearLayout) findViewById(R.id.routeInfo);
			getMapView().zoom2Trace(Kernel.getInstance().getIsochroneTraceId(), 0, routeInfo.getHeight());
			getMapView().update();
			
		} else
		{
			this.zoom2Route(currentRouteId);
		}
	}

	/**
	 * Method which handles the first open of the route overview.
	 */
	@Override
	public void onFirstTimeDrawn()
	{
		// Reports to the route service that the route screen has been drawn for the first time.
		RIService.onRouteActivityLoaded();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		getMenuInflater().inflate(R.menu.route_overview_context_menu, menu);
		profileButton = (MenuItem)menu.findItem(R.id.menu_routeoverview_profile);
		// The profile icon shows a truck for a truck profile and a car for every other profile.
		if (Kernel.getInstance().getProfileManager().isTruckProfile())
			profileButton.setIcon(getResources().getDrawable(R.drawable.actionbar_profile_truck));
		else
			profileButton.setIcon(getResources().getDrawable(R.drawable.actionbar_profile_car));
		return true;
	}

	@Override
	public void onTrafficInfoWillChange()
	{
	}

	@Override
	public void onTrafficInfoChanged(long infoId)
	{
		// Traffic changes redraw the tabs only while the navigation service is in route selection
		// mode; otherwise nothing on this screen changes.
		if(navServ.isRouteSelectionMode()){  
			alternativeTabClick(currentActiveAlternativeRoute);

			getMapView().drawOnlyTemporary = false;
			getMapView().update();
		}
	}

	@Override
	public void onTrafficRequestFailed()
	{
	}
	/** 
	 * Method which returns the estimated time of arrival based on the route durations
	 * 
	 * @param alternativeId
	 * @param targetId
	 * @return eta
	 */
	public Date getEstimatedTimeOfArrival(int alternativeId, int targetId)
	{
		long driveTime = 0;
		// For -1 the drive time is the single duration the service returns for that index.
		// Otherwise the durations of targets 0 to targetId are summed; for example 600 s and 900 s
		// give an arrival 1500 s from now.
		if(targetId==-1){
			RouteInformation routeInformation = Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(targetId, alternativeId);
			driveTime =  routeInformation.getDuration();
		}else{
			for(int i = 0; i <= targetId; i++){
				RouteInformation currentRouteInfo = Kernel.getInstance().getNavigationService().getAlternativeRouteInformation(i, alternativeId);
				driveTime += currentRouteInfo.getDuration();
			}
		}
		Calendar calendar = Calendar.getInstance();
		// Durations are taken as seconds and cast to int before being added to the current time.
		calendar.add(Calendar.SECOND, (int)driveTime);
		Date estimatedTime = calendar.getTime();
		return estimatedTime;
	}

	@Override
	public void onMapTapped()
	{
	}

	@Override
	public void onMenuCloseButtonClicked() 
	{
		onBackPressed();
	}

	@Override
	public void onPinPosChanged(Position pos)
	{    	
	}

	/**
	 * Currently does nothing.
	 */
	public void setRouteOverviewBarTimer()
	{
	}

	public boolean showTollMessage()
	{
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored vehicle type defaults to "0". The values "0", "1", "3" and "4" count as
		// non-CV; any other value counts as CV.
		final String vehicleType = sharedPreferences.getString("routing_profile_vehicle_type", "0");
		boolean isCV = true;
		if(vehicleType.equals("0") || vehicleType.equals("1") || vehicleType.equals("3") || vehicleType.equals("4"))
			isCV = false;

		final long tollType = Kernel.getInstance().getProfileManager().getTollTypeFromCurrentProfile();
		// A toll type of 0 in the current profile always suppresses the toll message, whatever map
		// data is available.
		if(tollType == 0)
			return false;

		// CV profile: show if any toll data is available
		boolean showTruckTollMessage = isCV
				&& (Kernel.getInstance().getMapService().getGlobalMapInfo().isTollAvailable() 
						|| Kernel.getInstance().getMapService().getGlobalMapInfo().isTruckTollAvailable());
		// non CV profile: show if toll data is available
		if (!isCV
				&& Kernel.getInstance().getMapService().getGlobalMapInfo().isTollAvailable()) 
		{
			showTruckTollMessage = true;
		}
		return showTruckTollMessage;
	}

	/**
	 * A TimerTask runs on the timer's own thread, so run posts the visibility change to the UI
	 * thread, where Android requires view changes to happen.
	 */
	private class RouteOverviewBarTimerTask extends TimerTask
	{
		public void runOnCurrentThread()
		{
			routeOverViewBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void run()
		{
			RouteOverviewActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					runOnCurrentThread();						
				}
			});
		}
	}
}
