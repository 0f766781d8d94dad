package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.garteren.navigation.segin.Log;

import java.lang.reflect.Method;

/**
 * A layout that is shown only while a condition of its activity holds. The layout names the
 * condition in the attribute <code>condition</code>: a public method of the activity without
 * arguments that returns boolean (e.g. MainActivity.conditionIsNavigating). The condition is
 * evaluated when the view is attached, after every layout of the window (so a requestLayout on the
 * button bar refreshes it) and when {@link #evaluate()} is called.
 */
public class Conditional extends LinearLayout
{
	private static final String TAG = "Conditional";

	private String condition;

	/**
	 * The one listener object is kept in this field, so that the very same object can be removed
	 * on detach.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@Override
		public void onGlobalLayout()
		{
			evaluate();
		}
	};

	public Conditional(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Conditional);
		// Null when the layout has no condition attribute; evaluate then does nothing.
		condition = a.getString(R.styleable.Conditional_condition);
		a.recycle();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		evaluate();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Removed on detach, so the window's observer stops calling back into a detached view and
		// no longer holds it.
		getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		super.onDetachedFromWindow();
	}

	/**
	 * Calls the condition method of the activity and shows this view if it returns true, hides it
	 * (GONE, so the other views take its space) if it returns false. Without a condition, or if the
	 * method can't be called, the view is left as it is.
	 */
	public void evaluate()
	{
		Activity activity = getActivity();
		if (condition == null || activity == null)
		{
			return;
		}

		boolean visible;
		try
		{
			// getMethod only finds public methods, inherited ones included, and here only those
			// without parameters.
			Method method = activity.getClass().getMethod(condition);
			// A null or non-Boolean result throws, and so does an exception inside the method. The
			// catch below handles all of these.
			visible = (Boolean) method.invoke(activity);
		}
		catch (Exception e)
		{
			Log.e(TAG, "condition " + condition + " could not be evaluated: " + e);
			return;
		}

		// Only a change is set, so evaluating after a layout doesn't cause another layout.
		int visibility = visible ? View.VISIBLE : View.GONE;
		if (getVisibility() != visibility)
		{
			setVisibility(visibility);
		}
	}

	/**
	 * The activity this view was inflated for, found through the context wrappers.
	 */
	private Activity getActivity()
	{
		Context context = getContext();
		// Unwraps the context wrappers until an activity is found. A chain ending in a context
		// that is not a wrapper yields null.
		while (context instanceof ContextWrapper)
		{
			if (context instanceof Activity)
			{
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
