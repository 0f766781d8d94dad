/*
 * Shows a list of locales as rows with the language name, an image and a radio button that marks
 * one current entry. The constructor sorts the given list by display language and keeps it as the
 * adapter's data; it is not handed to ArrayAdapter, so getCount, getItem and getView all read this
 * same list. Callers pick the checked row with setCurrentPosition or setCurrentLocale before the
 * list draws. The row image comes from a drawable named after the language code, then from a file
 * in the external drawable path, then from a fallback drawable.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteren.navigation.segin.Kernel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LanguageAdapterCheckable extends ArrayAdapter<Locale>
{

    private Activity lang;
    private ArrayList<Locale> locales;
    /**
     * Starts at 0, so the first locale in sorted order is checked until a caller sets another
     * position.
     */
    private int currentPosition = 0;

    public LanguageAdapterCheckable(Context context, int resource, ArrayList<Locale> languages)
    {
        super(context, resource);

        // Sorts the caller's list in place, so the caller sees the new order too; positions used
        // later refer to this sorted order.
        Collections.sort(languages, new LocaleComparator());
        this.locales = languages;
        this.lang = (Activity) context;
    }


    public View getView(int position, View contextView, ViewGroup parent)
    {
        // A position past the end yields null rather than an IndexOutOfBoundsException.
        if (locales.size() <= position) return null;
        Locale item = (Locale) locales.get(position);

        RelativeLayout view = (RelativeLayout)contextView;

        if (view == null)
        {
            // Inflates only when no recycled row is passed in; a recycled row keeps its old text,
            // image and radio state until the lines below overwrite them.
            view = (RelativeLayout) lang.getLayoutInflater().inflate(R.layout.tts_row_checkable, null, true);
        }

        //set contents of view
        TextView tvLocale = (TextView) view.findViewById(R.id.ttsSpeakerText);
        // A locale with no language part, such as the root locale, has an empty display language
        // and shows the default label instead.
        if (item.getDisplayLanguage().isEmpty())
        {
            tvLocale.setText(R.string.dlg_settings_locale_default);
        }
        else
        {
            tvLocale.setText(item.getDisplayLanguage());
        }

        RadioButton rbCurrentLanguage = (RadioButton) view.findViewById(R.id.ttsSpeakerRadioButton);

        ImageView cvDroid = (ImageView) view.findViewById(R.id.ttsSpeakerImage);
        String imgName = getLocaleImage(item);

        try
        {
            // Looks up the generated drawable constant by name through reflection, e.g. language
            // "de" gives the field menue_system_language_de. A missing field throws and falls into
            // the catch below.
            Field f = R.drawable.class.getField(imgName);
            cvDroid.setImageResource(f.getInt(null));
        }

        catch (Exception e)
        {

            if (lang instanceof Activity)
            {

                Activity activity = (Activity) lang;         // FIXME: This checking does not make sence!?
                // The file name is the same resource-style name appended directly to the external
                // drawable path, with no extension added here; decodeFile returns null when no
                // such file can be decoded.
                Bitmap bm = BitmapFactory.decodeFile(Kernel.getInstance().getExternalDrawablePath(activity) + getLocaleImage(item));
                if (bm != null)
                {
                    cvDroid.setImageDrawable(new BitmapDrawable(activity.getResources(), bm));
                }
                else
                {
                    cvDroid.setImageResource(R.drawable.menue_system_language_fallback);
                }
            }
            else
            {
                cvDroid.setImageResource(R.drawable.menue_system_language_fallback);
            }
        }
        // Both branches set the radio state, because a recycled row may still be checked from the
        // position it showed before.
        if (currentPosition == position)
        {
            rbCurrentLanguage.setChecked(true);
        }
        else rbCurrentLanguage.setChecked(false);
        return view;
    }

    /**
     * This comparator is intented to compare locales only by their contents
     * of there respective getDisplayLanguage-Functions, so that the can be sorted by their
     * "human understandable names"
     */
    static class LocaleComparator implements Comparator<Locale>
    {
        public int compare(Locale l1, Locale l2)
        {
            // Compares the display names as plain Java strings, so the order is case-sensitive and
            // by character code, not by locale collation.
            return l1.getDisplayLanguage().compareTo(l2.getDisplayLanguage());
        }
    }


    @Override
    public int getCount()
    {
        return locales.size();
    }


    @Override
    public Locale getItem(int position)
    {
        if (locales.size() <= position)
            return null;

        return (Locale) locales.get(position);
    }


    @Override
    public long getItemId(int position)
    {
        return position;
    }

    private String getLocaleImage(Locale item)
    {
        // getLanguage gives the language code only, e.g. Locale("en", "US") yields
        // "menue_system_language_en"; locales that differ only by country share one image.
        String imgName = "menue_system_language_" + item.getLanguage();
        return imgName;
    }

    public void setCurrentPosition(int currentPosition)
    {
        this.currentPosition = currentPosition;
    }

    public void setCurrentLocale(Locale target)
    {
        // Scans every entry and updates the position on each match, so with duplicate locales the
        // last one wins; when nothing matches, the previous position stays.
        for (int i = 0; i < this.getCount(); i++)
        {
            if (this.getItem(i).equals(target))
                setCurrentPosition(i);
        }
    }

}
