/*
 * Draws a signpost panel into a container view from SignPostInfo data. onSignPost hands the data
 * to showSignPost, which picks the small or large layout by the number of '/'-separated direction
 * lines, re-inflates it through initView when the layout changes, then fills in exit numbers,
 * arrow, colors and texts. onManoever keeps the distance text current, while onGPS in tracking
 * mode and onUpdate hide the panel. The last colors applied are kept in static fields, so a new
 * instance starts with the colors its predecessor showed.
 */
package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.DateTimeFormatter;
import com.garteren.navigation.app.view.RoadSignView;
import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.sdk.SignPostInfo;
import com.garteren.navigation.segin.GPSListener;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ManoeverArrow;
import com.garteren.navigation.segin.SignPostArrow;

public class SignPostControl extends NavigationControl implements GPSListener, ActivityLifecycleListener
{
	private Activity activity;
	private ViewGroup signPostView;
	private ImageView arrowView;
	private TextView distanceText;
	private RoadSignView miniSign;
	private LinearLayout exitContainer;
	private TextView exitNr1Text;
	private TextView exitNr2Text;
	private TextView sign1Text;
	private TextView sign2Text;
	private GradientDrawable signPostDrawable;
	private GradientDrawable exitNumber1Drawable;
	private GradientDrawable exitNumber2Drawable;
	/**
	 * Static so the values outlive the instance, and the constructor applies them again; every
	 * stored value already has full alpha.
	 */
	private static int latestRoadSignBackColor = Color.WHITE;
	private static int latestRoadSignTextColor = Color.WHITE;
	private static boolean latestRoadSignIsMotorway = true;
	private static int latestSignPostBackColor = Color.WHITE;
	private static int latestSignPostTextColor = Color.WHITE;
	private static int latestSignPostFrameColor = Color.WHITE;
	
	/**
	 * Layout resource now inflated; showSignPost compares against it so that it re-inflates only
	 * on a change.
	 */
	private int currentView; 

	/**
	 * Removes the container's children, so every view and drawable field must be looked up again
	 * here; callers set texts and colors afterwards because the previous views are gone.
	 */
	public void initView(int layout)
	{
		signPostView.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		main = inflater.inflate(layout, signPostView, true);
		// main first holds the inflated root and then its SignPost_Main child, which the lookups
		// below and all visibility changes use.
		main = main.findViewById(R.id.SignPost_Main);
		arrowView = (ImageView)main.findViewById(R.id.SignPostArrow);
		distanceText = (TextView)main.findViewById(R.id.SignPostDistance);
		miniSign = (RoadSignView)main.findViewById(R.id.SignpostTextSign);
		sign1Text = (TextView)main.findViewById(R.id.SignpostText1);
		sign2Text = (TextView)main.findViewById(R.id.SignpostText2);
		exitContainer = (LinearLayout)main.findViewById(R.id.SignpostExit_Main);
		exitNr1Text = (TextView)exitContainer.findViewById(R.id.SignpostExit1);
		exitNr2Text = (TextView)exitContainer.findViewById(R.id.SignpostExit2);
		
		// setSignColors recolors these backgrounds, so the casts assume the layouts give these
		// views GradientDrawable backgrounds.
		signPostDrawable = (GradientDrawable)main.getBackground();
		exitNumber1Drawable = (GradientDrawable)exitNr1Text.getBackground();
		exitNumber2Drawable = (GradientDrawable)exitNr2Text.getBackground();
		
		currentView = layout;
		main.setVisibility(View.GONE);
	}
		
	
	public SignPostControl(Activity activity, int viewId)
	{
		super(activity);
		this.activity = activity;
		this.signPostView = (ViewGroup)activity.findViewById(viewId);
		initView( R.layout.signpost );
		main.setVisibility(View.GONE);
		
		// Restores the colors of the last signpost shown, including one shown by an earlier
		// instance.
		setMiniSignColors(latestRoadSignBackColor, latestRoadSignTextColor, latestRoadSignIsMotorway);
		setSignColors(latestSignPostBackColor, latestSignPostTextColor, latestSignPostFrameColor);
	}
	
	@Override
	public void onGPS(GPSData location)
	{
		// Only hides the panel; showSignPost is the only place that shows it again.
		if (Kernel.getInstance().getNavigationService().isTrackingMode())
		{
			main.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onUpdate(NavigationInformation navInfo)
	{
		// Hides the panel when the next maneuver has no signpost or its rounded distance is above
		// 3000.
		if (!navInfo.getNextManeuver().hasSignPostInfo()
				|| navInfo.getRoundedDistToNextManeuver() > 3000)
		{
			main.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onManoever(ManoeverArrow arrow, int distance, ManoeverArrow nextArrow)
	{
		super.onManoever(arrow, distance, nextArrow);
		String distanceStr = 
			DateTimeFormatter.formatNowDistance(distance, true, 
					activity.getResources().getString(R.string.guidance_now));
		distanceText.setText(distanceStr);
	}
	
	@Override
	public void onSignPost(SignPostArrow arrow, SignPostInfo signPostInfo)
	{
		// While the user hint big sign is shown, signposts are skipped and the panel keeps its
		// current state.
		if ( Kernel.getInstance().getUserHintHelper().getUserHintBigSignShow() ) return;
		showSignPost(arrow, signPostInfo, true);
	}
	
	protected void showSignPost(SignPostArrow arrow, SignPostInfo signPostInfo, boolean showDistance)
	{
		String direction = signPostInfo.getManeuverDirection();
		
		String[] maneuverDirectionLines = splitSignText(direction);
		
		// String.split gives [""] for an empty direction, so an empty first line hides the panel,
		// e.g. "" or "/Bonn".
		if(maneuverDirectionLines[0].isEmpty()){
			main.setVisibility(View.GONE);
			return;
		}
		
		// This is the road sign back color stored by the previous call, because setMiniSignColors
		// runs later; visibility is decided again at the end.
		if ( latestRoadSignBackColor == Color.BLACK ) {
			main.setVisibility(View.GONE);
		}
		
		// Two or more lines need the large layout, e.g. "Köln/Bonn"; initView must run before the
		// setters below, which write to the views it just looked up.
		if(maneuverDirectionLines.length >= 2 && currentView != R.layout.signpost_large)
		{
			initView( R.layout.signpost_large );
		}
		else if(maneuverDirectionLines.length <= 1 && currentView != R.layout.signpost)
		{
			initView( R.layout.signpost );
		}
		
		setExitNrText(signPostInfo.getRoadExitNr1(), signPostInfo.getRoadExitNr2());
		setArrowAndDistance(arrow, showDistance);
		setSignColors((int)signPostInfo.getSignPostBackColor(), 
				(int)signPostInfo.getSignPostTextColor(), 
				(int)signPostInfo.getSignPostFrameColor());
		
		// Country code 49 is Germany, as in convertStreetName; the motorway flag selects the
		// German motorway style only there.
		boolean isGermanMotorway = 
			signPostInfo.getRoadSignIsMotorWay() && signPostInfo.getCountryCode()==49;
		setMiniSignColors((int)signPostInfo.getRoadSignBackColor(), 
				(int)signPostInfo.getRoadSignTextColor(), 
				isGermanMotorway);
		
		setSignText(maneuverDirectionLines);
		setMiniSignText(signPostInfo.getTargetRoadName(), (int)signPostInfo.getCountryCode());
		
		// setSignColors has just stored this value with full alpha, so the panel stays hidden only
		// when the back color's RGB part is 0.
		if ( latestSignPostBackColor != Color.BLACK ) {
			main.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * String.split drops trailing empty parts, so "Köln/" gives a single line and the small
	 * layout.
	 */
	protected String[] splitSignText(String signText)
	{
		return signText.split("/");
	}
	
	void setSignText( String[] texts )
	{		
		// At most two lines are shown; sign2Text is null when the inflated layout has no
		// SignpostText2 view.
		sign1Text.setText(texts[0]);
		if( texts.length >= 2 && sign2Text != null ) sign2Text.setText(texts[1]);
	}
	
	void setExitNrText(int exitNr1, int exitNr2)
	{
		
		exitContainer.setVisibility(View.VISIBLE);		
				
		// The second exit number is shown only together with a positive first one, e.g. (0, 5)
		// hides both.
		if( exitNr1 > 0 )
		{
			exitNr1Text.setText(String.valueOf(exitNr1));
			exitNr1Text.setVisibility(View.VISIBLE);
			
			if( exitNr2 > 0 )
			{
				exitNr2Text.setText(String.valueOf(exitNr2));
				exitNr2Text.setVisibility(View.VISIBLE);
			}
			else 
			{
				exitNr2Text.setVisibility(View.GONE);
			}
		}
		else
		{
			exitNr1Text.setVisibility(View.GONE);
			exitNr2Text.setVisibility(View.GONE);
		}
	}
	
	void setMiniSignText(String targetRoadName, int countryCode)
	{
		if (targetRoadName.isEmpty())
		{
			miniSign.setVisibility(View.GONE);
		}
		else
		{
			String streetName = convertStreetName(targetRoadName, countryCode);
			if (streetName.isEmpty())
			{
					miniSign.setVisibility(View.GONE);
			}
			else
			{
				// The converted road number is padded with two spaces on each side.
				miniSign.setText("  " + streetName + "  ");
				miniSign.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setMiniSignColors(int roadSignBackColor, int roadSignTextColor, boolean isGermanMotorway)
	{
		// OR with Color.BLACK (0xFF000000) forces full alpha and keeps the RGB part, e.g.
		// 0x00FFCC00 becomes 0xFFFFCC00.
		latestRoadSignBackColor = roadSignBackColor | Color.BLACK;
		latestRoadSignTextColor = roadSignTextColor | Color.BLACK;
		latestRoadSignIsMotorway = isGermanMotorway;
		
		miniSign.setForegroundColor(latestRoadSignTextColor);
		miniSign.setBackgroundColor(latestRoadSignBackColor);
		miniSign.setGermanMotorwayStyle(latestRoadSignIsMotorway);
	}
	
	private void setSignColors(int signPostBackColor, int signPostTextColor, int signPostFrameColor)
	{
		latestSignPostBackColor = signPostBackColor | Color.BLACK;
		latestSignPostTextColor = signPostTextColor | Color.BLACK;
		latestSignPostFrameColor = signPostFrameColor | Color.BLACK;
		
		sign1Text.setTextColor(latestSignPostTextColor);
		if (sign2Text != null) sign2Text.setTextColor(latestSignPostTextColor);
		distanceText.setTextColor(latestSignPostTextColor);
		signPostDrawable.setColor(latestSignPostBackColor);
		// The frame gets a 2-pixel stroke in the frame color, while the exit number boxes below
		// use the text color for their stroke.
		signPostDrawable.setStroke(2, latestSignPostFrameColor);
		
		exitNr1Text.setTextColor(latestSignPostTextColor);
		exitNr2Text.setTextColor(latestSignPostTextColor);
		exitNumber1Drawable.setColor(latestSignPostBackColor);
		exitNumber1Drawable.setStroke(2, latestSignPostTextColor);
		exitNumber2Drawable.setColor(latestSignPostBackColor);
		exitNumber2Drawable.setStroke(2, latestSignPostTextColor);
	}
		
	private void setArrowAndDistance(SignPostArrow arrow, boolean showDistance)
	{
		// With no arrow, both the arrow and the distance are hidden, whatever showDistance says.
		if (arrow != SignPostArrow.None)
		{
			arrowView.setVisibility(View.VISIBLE);
			arrowView.setImageResource(arrow.getDrawable());
			if(showDistance)
			{
				distanceText.setVisibility(View.VISIBLE);
			}
			else 
			{
				distanceText.setVisibility(View.GONE);
			}
		}
		else
		{
			arrowView.setVisibility(View.GONE);
			distanceText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the road number to print on the mini sign, or "" to hide it. For code 49, "AB12"
	 * passes the length check and the first and last character checks, and the loop keeps "12";
	 * "A" is too short and "12A" starts with a digit. For any other code the loop does not run and
	 * the result stays empty.
	 */
	private String convertStreetName(String targetRoadName, int countryCode)
	{
		String resultRoadName = "";
		if (targetRoadName.isEmpty())
		{
			return "";
		}
		if (targetRoadName.length() < 2)
		{
			return "";
		}
		
		String[] parts = targetRoadName.split("/");
		// Only the part before the first '/' counts, e.g. "A7/E45" gives "A7".
		String roadNumber = parts[0]; // Only use road-nr (left side from "/")
		// Hide long (>4 characters) roadname
		if (roadNumber.length() > 4)
		{
			return "";
		}
		
		if (countryCode == 49)  // Germany
		{
			// Road numbers must not start with a digit
			if(Character.isDigit(roadNumber.charAt(0)))
			{
				return "";
			}
			// Road numbers must end with a digit
			if(!Character.isDigit(roadNumber.charAt(roadNumber.length() - 1)))
			{
				return "";
			}

			// Strip the letter prefix (eg. AB12, B25) and keep the digits
			for (int i = 0; i < roadNumber.length(); ++i)
			{
				if (Character.isDigit(roadNumber.charAt(i)))
				{
					resultRoadName = roadNumber.substring(i);
					break;
				}
			}
		}
		int resultRoadNameLength = resultRoadName.length();
		// Up to 4 characters for Germany but 5 characters for other
		// countries max.
		if ((countryCode == 49 && resultRoadNameLength < 5)
				|| (countryCode != 49 && resultRoadNameLength < 6))
		{
			return resultRoadName;
		}
		return "";
	}
	
	@Override
	public void onResume()
	{
		// Both adding and removing the GPS listener depend on tracking mode at the moment of the
		// call, and both use this control's getId().
		if (Kernel.getInstance().getNavigationService().isTrackingMode())
		{
			Kernel.getInstance().getGPSService().addGPSListener(this, getId());
		}
	}

	@Override
	public void onPause()
	{
		if (Kernel.getInstance().getNavigationService().isTrackingMode())
		{
			Kernel.getInstance().getGPSService().removeGPSListener(this, getId());
		}
	}

	@Override
	public String getName()
	{
		return "SignPostControl";
	}


	@Override
	public void onCreate()
	{	}


	@Override
	public void onStart()
	{	}


	@Override
	public void onStop()
	{	}


	@Override
	public void onRestart()
	{	}


	@Override
	public void onDestroy()
	{	}
	
}
