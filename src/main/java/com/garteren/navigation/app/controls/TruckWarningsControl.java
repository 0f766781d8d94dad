/*
 * Shows six truck warning icons during navigation. An icon is shown when either the current route
 * or the worst other route reports its hazard. The constructor looks up the views once, hides them
 * and picks drawables for the country code in the kernel's navigation information. Canadian, US
 * and Mexican codes get their own icon sets; any other code gets the default set. The icons are
 * picked again when navigation starts, and all six are hidden when it stops.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.TruckWarnings;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.CountryModel;

/**
 * The control of the truck warnings.
 */
public class TruckWarningsControl extends NavigationControl
{
	/**
	 * Drawable IDs last chosen by adaptTruckWarningResourcesToCC; they stay 0 only until the
	 * constructor's first call.
	 */
	int lateralWindId = 0;
	int riskOfGroundingId = 0;
	int sharpCurveId = 0;
	int steepHillDownId = 0;
	int steepHillUpId = 0;
	int treeOverhangId = 0;

	ImageView lateralWind;
	ImageView riskOfGrounding;
	ImageView sharpCurve;
	ImageView steepHillDown;
	ImageView steepHillUp;
	ImageView treeOverhang;

	/**
	 * Constructor
	 *
	 * @param activity		The parent activity
	 */
	public TruckWarningsControl(Activity activity)
	{
		super(activity);
		main = activity.findViewById(R.id.TruckWarnings_Main);
		lateralWind = (ImageView)activity.findViewById(R.id.DangerWarner_LateralWind);
		riskOfGrounding = (ImageView)activity.findViewById(R.id.DangerWarner_RiskOfGrounding);
		sharpCurve = (ImageView)activity.findViewById(R.id.DangerWarner_SharpCurve);
		steepHillDown = (ImageView)activity.findViewById(R.id.DangerWarner_SteepHillDown);
		steepHillUp = (ImageView)activity.findViewById(R.id.DangerWarner_SteepHillUp);
		treeOverhang = (ImageView)activity.findViewById(R.id.DangerWarner_TreeOverhang);

		// All icons start hidden and appear only when onTruckWarnings reports a hazard.
		lateralWind.setVisibility(View.GONE);
		riskOfGrounding.setVisibility(View.GONE);
		sharpCurve.setVisibility(View.GONE);
		steepHillDown.setVisibility(View.GONE);
		steepHillUp.setVisibility(View.GONE);
		treeOverhang.setVisibility(View.GONE);

		int cc = Kernel.getInstance()
				.getGuidanceInfoService()
				.getNavigationInformation()
				.getCountryCode();
		adaptTruckWarningResourcesToCC(cc);
	}

	@Override
	public void onNavigationStarted()
	{
		// The country code may differ once navigation starts, so the icon set is chosen again
		// here.
		int cc = Kernel.getInstance()
				.getGuidanceInfoService()
				.getNavigationInformation()
				.getCountryCode();
		adaptTruckWarningResourcesToCC(cc);
	}

	@Override
	public void onTruckWarnings(TruckWarnings currentRouteWarnings, TruckWarnings worstOtherRouteWarnings) {
		super.onTruckWarnings(currentRouteWarnings, worstOtherRouteWarnings);
		// Both arguments are dereferenced, so neither may be null. For example, no lateral wind on
		// the current route but lateral wind on another route still shows the icon.
		if (currentRouteWarnings.isLateralWind() || worstOtherRouteWarnings.isLateralWind())
		{
			lateralWind.setVisibility(View.VISIBLE);
		}
		else
		{
			lateralWind.setVisibility(View.GONE);
		}
		if (currentRouteWarnings.isRiskOfGrounding() || worstOtherRouteWarnings.isRiskOfGrounding())
		{
			riskOfGrounding.setVisibility(View.VISIBLE);
		}
		else
		{
			riskOfGrounding.setVisibility(View.GONE);
		}
		if (currentRouteWarnings.isSharpCurves() || worstOtherRouteWarnings.isSharpCurves())
		{
			sharpCurve.setVisibility(View.VISIBLE);
		}
		else
		{
			sharpCurve.setVisibility(View.GONE);
		}
		if (currentRouteWarnings.isSteepHillDownwards() || worstOtherRouteWarnings.isSteepHillDownwards())
		{
			steepHillDown.setVisibility(View.VISIBLE);
		}
		else
		{
			steepHillDown.setVisibility(View.GONE);
		}
		if (currentRouteWarnings.isSteepHillUpwards() || worstOtherRouteWarnings.isSteepHillUpwards())
		{
			steepHillUp.setVisibility(View.VISIBLE);
		}
		else
		{
			steepHillUp.setVisibility(View.GONE);
		}
		if (currentRouteWarnings.isTreeOverhang() || worstOtherRouteWarnings.isTreeOverhang())
		{
			treeOverhang.setVisibility(View.VISIBLE);
		}
		else
		{
			treeOverhang.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNavigationStopped()
	{
		super.onNavigationStopped();
		
		lateralWind.setVisibility(View.GONE);
		riskOfGrounding.setVisibility(View.GONE);
		sharpCurve.setVisibility(View.GONE);
		steepHillDown.setVisibility(View.GONE);
		steepHillUp.setVisibility(View.GONE);
		treeOverhang.setVisibility(View.GONE);
		
	}

	private void adaptTruckWarningResourcesToCC(int cc)
	{
		CountryModel cm = Kernel.getInstance().getCountryModel();
		// Checked in the order Canada, US, Mexico; the first match wins, and any other code falls
		// through to the default drawables.
		if (cm.ccIsInCA(cc))
		{
			lateralWindId = R.drawable.lateralwind_small_ca;
			riskOfGroundingId = R.drawable.riskofgrounding_small_ca;
			sharpCurveId = R.drawable.sharpcurve_small_ca;
			steepHillDownId = R.drawable.steephilldown_small_ca;
			steepHillUpId = R.drawable.steephillup_small_ca;
			treeOverhangId = R.drawable.treeoverhang_small_ca;
		}
		else if (cm.ccIsInUS(cc))
		{
			lateralWindId = R.drawable.lateralwind_small_us;
			riskOfGroundingId = R.drawable.riskofgrounding_small_us;
			sharpCurveId = R.drawable.sharpcurve_small_us;
			steepHillDownId = R.drawable.steephilldown_small_us;
			steepHillUpId = R.drawable.steephillup_small_us;
			treeOverhangId = R.drawable.treeoverhang_small_us;
		}
		else if (cm.ccIsInMX(cc))
		{
			lateralWindId = R.drawable.lateralwind_small_mx;
			riskOfGroundingId = R.drawable.riskofgrounding_small_mx;
			sharpCurveId = R.drawable.sharpcurve_small_mx;
			steepHillDownId = R.drawable.steephilldown_small_mx;
			steepHillUpId = R.drawable.steephillup_small_mx;
			treeOverhangId = R.drawable.treeoverhang_small_mx;
		}
		else
		{
			lateralWindId = R.drawable.lateralwind_small;
			riskOfGroundingId = R.drawable.riskofgrounding_small;
			sharpCurveId = R.drawable.sharpcurve_small;
			steepHillDownId = R.drawable.steephilldown_small;
			steepHillUpId = R.drawable.steephillup_small;
			treeOverhangId = R.drawable.treeoverhang_small;
		}
		// Only the images change here, so icons keep their visibility; a hidden icon stays hidden
		// with its new drawable.
		lateralWind.setImageResource(lateralWindId);
		riskOfGrounding.setImageResource(riskOfGroundingId);
		sharpCurve.setImageResource(sharpCurveId);
		steepHillDown.setImageResource(steepHillDownId);
		steepHillUp.setImageResource(steepHillUpId);
		treeOverhang.setImageResource(treeOverhangId);
	}
	
	@Override
	public String getName() {
		return "TruckWarningsControl";
	}
}
