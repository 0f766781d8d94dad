package com.garteren.navigation.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its OnKeyboardListener when the soft keyboard opens or closes. The
 * keyboard is seen from the size of the layout: when only its height changes, the keyboard took or
 * gave back the space; a change of both sides is a rotation and is ignored.
 */
public class MeasurerRelativeLayout extends RelativeLayout
{
	/**
	 * Null means nobody is told. onSizeChanged checks for it.
	 */
	private OnKeyboardListener onKeyboardListener;

	public MeasurerRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Sets the listener told about the keyboard.
	 *
	 * @param onKeyboardListener the listener, or null for none
	 */
	public void setOnKeyboardListener(OnKeyboardListener onKeyboardListener)
	{
		this.onKeyboardListener = onKeyboardListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// oldh is 0 on the first layout, which is no keyboard change.
		if (onKeyboardListener != null && oldh != 0 && w == oldw && h != oldh) {
			// A smaller height means the keyboard took space, so true. A larger height means it
			// closed.
			onKeyboardListener.keyboardOpened(h < oldh);
		}
	}
}
