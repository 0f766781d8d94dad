/*
 * Defines what a traffic bar reads from its data source: indexed segments with color, position and
 * length, plus the route length and the distance travelled from its start. createAdapter chooses
 * between the mock and the real on-route adapter by a static flag, which is false here.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.garteren.navigation.app.controls.ActivityLifecycleListener;
import com.garteren.navigation.segin.NavigationListener;
import com.garteren.navigation.segin.TrafficInfoServiceListener;

public abstract class TrafficAdapter extends BaseAdapter implements NavigationListener,
		ActivityLifecycleListener, TrafficInfoServiceListener
{
	public abstract int getCountForBar();

	public abstract int getColorForBar(int i);

	public abstract int getPositionForBar(int i);

	public abstract int getLengthForBar(int i);

	public abstract int getDistOnRouteFromStart();

	public abstract int getRouteLength();
	
	public static TrafficAdapter createAdapter(Activity context)
	{
		if(mocked)
			return new TrafficOnRouteAdapterMock(context);
		else
			return new TrafficOnRouteAdapter(context);
	}
	
	private static boolean mocked = false;
}
