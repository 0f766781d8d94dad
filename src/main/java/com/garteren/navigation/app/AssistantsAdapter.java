package com.garteren.navigation.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garteren.navigation.segin.Assistant;

import java.util.List;

/**
 * Rows of the split screen assistant drawer. The row layout is a TextView: it shows the name of
 * the assistant with its icon, a drawable named by the assistant, on the left.
 */
public class AssistantsAdapter extends ArrayAdapter<Assistant>
{
	public AssistantsAdapter(Context context, int resource, List<Assistant> assistants)
	{
		// The adapter works on the given list itself: clear() and add() change the caller's list.
		super(context, resource, assistants);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The superclass inflates or reuses the row. The cast requires the row layout to be a
		// single TextView.
		TextView row = (TextView) super.getView(position, convertView, parent);
		Assistant assistant = getItem(position);

		row.setText(assistant.getName());
		// An icon name without a drawable leaves the row without an icon (id 0).
		int icon = getContext().getResources().getIdentifier(assistant.getIcon(), "drawable", getContext().getPackageName());
		// The icon goes on the left. Passing 0 for the other sides clears any drawables a reused
		// row had there.
		row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

		return row;
	}
}
