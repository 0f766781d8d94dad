/*
 * Supplies list rows for a single-choice speaker picker. Each row shows the speaker's language and
 * name, a country image, and a radio button that is checked only at the position set through
 * setCurrentPosition. The image is looked up first as a bundled drawable through reflection on
 * R.drawable, then as a bitmap file under the kernel's external drawable path, and last as a fixed
 * fallback drawable. Row count and row text come from the speaker list passed in, not from the
 * ArrayAdapter's own storage, which the constructor leaves empty.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Speaker;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SpeakerAdapterCheckable extends ArrayAdapter<String>
{
	private Activity context;
	private ArrayList<Speaker> speakers = new ArrayList<Speaker>();
	/**
	 * Index of the checked row. It starts at 0, so the first speaker is checked until
	 * setCurrentPosition is called, and it is never range-checked.
	 */
	private int currentPosition = 0;
	
	public SpeakerAdapterCheckable(Context context, int textViewResourceId, ArrayList<Speaker> speakers)
	{
		super(context, textViewResourceId);	
		// Keeps a reference to the caller's list, so getCount and getView follow later changes to
		// it once the list is redrawn.
		this.speakers = speakers;
		// A Context that is not an Activity throws ClassCastException here; getView takes its
		// layout inflater from this Activity.
		this.context = (Activity)context;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// An index past the end of the speaker list gets null instead of a row.
		if(this.speakers.isEmpty() || this.speakers.size() <= position)
		{
			return null;
		}
		
		Speaker speaker = speakers.get(position);
		String country = speaker.getLanguage().getCountryCode();
		String name = speaker.getName();
		String lang = speaker.getLanguage().getName();
		
		// Reuses a recycled row; the cast assumes every recycled view came from tts_row_checkable
		// with a RelativeLayout root.
		RelativeLayout view = (RelativeLayout)convertView;
		if (view == null)
    	{
			LayoutInflater inflater = this.context.getLayoutInflater();
    		view = (RelativeLayout)inflater.inflate(R.layout.tts_row_checkable, null, true);
    	}
		
		TextView ttsSpeakerText = (TextView)view.findViewById(R.id.ttsSpeakerText);
		// With language "L" and name "N" the text is "L, N"; an empty language shows only "N".
		if(lang.isEmpty())
		{
			ttsSpeakerText.setText(name);
		}
		else
		{
			ttsSpeakerText.setText(lang + ", " + name);
		}
		
		RadioButton rb = (RadioButton)view.findViewById(R.id.ttsSpeakerRadioButton);
		ImageView iv = (ImageView)view.findViewById(R.id.ttsSpeakerImage);
		
		// The drawable name is the prefix plus the country code, e.g. country "de" gives
		// "menue_download_speaker_de".
		String res = getTTSSpeakerImage(country);
		
		try
		{
			Class<?> c = R.drawable.class;
			// getField throws when R.drawable has no field of that name, which moves the lookup to
			// the file and fallback path in the catch block.
			Field field = c.getField(res);
			iv.setImageResource(field.getInt(null));
		}
		catch (Exception e) 
		{
			// Because the field is typed Activity, this check fails only when it is null.
			if (this.context instanceof Activity)
			{
				Activity act = (Activity)this.context;
				// decodeFile returns null for a missing or undecodable file, which selects the
				// fallback drawable.
				Bitmap image = BitmapFactory.decodeFile(Kernel.getInstance().getExternalDrawablePath(act) + getTTSSpeakerImage(country));
				if (image != null)
				{
					iv.setImageDrawable(new BitmapDrawable(act.getResources(), image));
				}
				else
				{
					iv.setImageResource(R.drawable.menue_download_speaker_fallback);	
				}
			}
			else
			{
				iv.setImageResource(R.drawable.menue_download_speaker_fallback);
			}
		}
		
		// Both states are set explicitly because a recycled row still carries the radio state of
		// the speaker it last showed.
		if(currentPosition == position)
		{
			rb.setChecked(true);
		}
		else
		{
			rb.setChecked(false);
		}
		
		return view;
	}	
	
	 @Override
    public int getCount() 
	 {		
 		return this.speakers.size();
    }	
	 
	 @Override
	 public String getItem(int position) 
	 {	 	   
		// Uses the same bounds as getView but returns an empty string instead of null.
		if(this.speakers.size() == 0 || this.speakers.size() <= position)
		{
			return "";
		}
		
		Speaker speaker = speakers.get(position);
		String lang =  speaker.getLanguage().getName();
		String name = speaker.getName();
		if(lang.isEmpty())
		{
			return name;
		}
				
   	    return lang + ", " +  name;
	 }

	 @Override
    	public long getItemId(int position) 
	 {
           return position;
    	}
	
	private String getTTSSpeakerImage( String country )
	{
		return "menue_download_speaker_" + country;
	}
	 
	/**
	 * Rows already on screen keep their old radio state until they are rebound, e.g. after
	 * notifyDataSetChanged.
	 */
	public void setCurrentPosition(int currentPosition) {
			this.currentPosition = currentPosition;
	}
}
