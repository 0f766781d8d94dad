package com.garteren.navigation.app;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose methods do nothing, so that a subclass overrides only the one it needs.
 */
public class SimpleTextWatcher implements TextWatcher
{
	/**
	 * Does nothing.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
	}
}
