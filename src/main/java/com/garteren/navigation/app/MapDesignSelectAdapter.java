/*
 * Lists the map design files named by a RendererInfoModel, each row showing a label, a preview
 * image and buttons to choose that design for day or for night. The same row builder serves both
 * the spinner drop-down and the normal view. The current choices are kept in the default
 * SharedPreferences under two keys and read on each row bind. A button opens a yes/no dialog; yes
 * stores the row's file name, commits, and calls notifyDataSetChanged so every row redraws its
 * button colors from the new values.
 */
package com.garteren.navigation.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.models.RendererInfoModel;

/**
 * Adapter class for Map Design selection list view.
 */
public class MapDesignSelectAdapter extends ArrayAdapter<String>
{
    private Activity context;

    private int imageResourceId;
    private int textViewResourceId;

    /**
     * Supplies both the count and the design file name for each position.
     */
    private RendererInfoModel model;
    private SharedPreferences preferences;
    /**
     * One editor is shared by all click listeners, and each confirmed choice commits through it.
     */
    private SharedPreferences.Editor editor;

    public MapDesignSelectAdapter(Context context, int layoutResourceId, int textViewResourceId, int imageResourceId, RendererInfoModel model)
    {
        super(context, layoutResourceId, textViewResourceId);
        this.imageResourceId = imageResourceId;
        this.context = (Activity) context;
        this.model = model;
        this.textViewResourceId = textViewResourceId;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = preferences.edit();
    }

    @Override
    public int getCount()
    {
        return model.count();
    }

    @Override
    public String getItem(int position)
    {
        return model.getRendererInfo(position);
    }

    @Override
    public long getItemId(int position)
    {
        if(model.count() > 0)
        {
            return position;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent)
    {
        // The selections are read on every row bind; a commit from a dialog refreshes the rows
        // that are already shown.
        final String currentDayDesign = preferences.getString("map_design_settings_day_ini", "");
        final String currentNightDesign = preferences.getString("map_design_settings_night_ini", "");
        
        // An empty model returns null instead of a row.
        if(model.count() < 1)
            return null;
        
        View row = convertView;

        // ------- If the row is null, then this row in the list is not been build yet
        if(row == null)
        {
            // Inflated with a null parent, so the row gets no layout params from the list.
            row = context.getLayoutInflater().inflate(R.layout.map_design_select_item, null, true);
        }
        
        final String fileName = model.getRendererInfo(position);

        // E.g. file "my_design.ini" gives the base name "my_design", used for the label and
        // preview lookups.
        final String name = removeExtension(fileName);
        // Looks up a string resource named like the base name, using this class's Java package as
        // the resource package. When none exists, getIdentifier returns 0 and underscores become
        // spaces, so "my_design" reads "my design".
        final int resId = context.getResources().getIdentifier(name, "string", this.getClass().getPackage().getName());
        final String label;
        if (resId == 0)
            label = name.replace("_", " ");
        else
            label = context.getResources().getString(resId);

        // The preview is "<sd card path>renderer/<base name>.png". decodeFile returns null when
        // that file cannot be read, and the image view is then cleared.
        final String preview = Kernel.getInstance().getSdCardPath() + "renderer/" + name + ".png";
        TextView tvDesignName = (TextView) row.findViewById(textViewResourceId);

        tvDesignName.setText(label);

        ImageView ivDesignImage = (ImageView) row.findViewById(imageResourceId);
        ivDesignImage.setImageBitmap(BitmapFactory.decodeFile(preview));

        // Mark the buttons of the currently selected day and night designs
        final Button btnMapDesignDay = (Button) row.findViewById(R.id.map_design_button_day);
        final Button btnMapDesignNight = (Button) row.findViewById(R.id.map_design_button_night);
        final int colSelected        = context.getResources().getColor(R.color.button_selected);
        final int colUnselected      = context.getResources().getColor(R.color.button_unselected);
        final int colButtonTextSel   = context.getResources().getColor(R.color.button_text_selected);
        final int colButtonTextUnsel = context.getResources().getColor(R.color.button_text_unselected);
        
        // Compares the full file name, extension included, because that is the value the buttons
        // store.
        if (fileName.equals(currentDayDesign))
        {
            btnMapDesignDay.setBackgroundColor(colSelected);
            btnMapDesignDay.setTextColor(colButtonTextSel);
        }
        else
        {
            btnMapDesignDay.setBackgroundColor(colUnselected);
            btnMapDesignDay.setTextColor(colButtonTextUnsel);
        }
        if (fileName.equals(currentNightDesign))
        {
            btnMapDesignNight.setBackgroundColor(colSelected);
            btnMapDesignNight.setTextColor(colButtonTextSel);
        }
        else
        {
            btnMapDesignNight.setBackgroundColor(colUnselected);
            btnMapDesignNight.setTextColor(colButtonTextUnsel);
        }
        
        // The listeners are replaced on every bind so that a recycled row saves this row's file
        // name, not the one it showed before.
        btnMapDesignDay.setOnClickListener(new View.OnClickListener()
        {
            @Override
                public void onClick(View v)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(R.string.dlg_settings_mapdesign_msg_title);
                dialog.setMessage(R.string.dlg_settings_mapdesign_msg_day);
                dialog.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Saves the file name with its extension under the day key read at the top
                        // of getCustomView.
                        editor.putString("map_design_settings_day_ini", fileName);
                        editor.commit();
                        // Redraws all visible rows so the previously selected day button loses its
                        // highlight.
                        MapDesignSelectAdapter.this.notifyDataSetChanged();
                    }

                });
                // No is given no listener, so it only closes the dialog and nothing is saved.
                dialog.setNegativeButton(R.string.general_no, null);
                dialog.show();
            }

        });

        btnMapDesignNight.setOnClickListener(new View.OnClickListener()
        {
            @Override
                public void onClick(View v)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setTitle(R.string.dlg_settings_mapdesign_msg_title);
                dialog.setMessage(R.string.dlg_settings_mapdesign_msg_night);
                dialog.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Saves under the night key, so day and night choices are independent and
                        // may name the same file.
                        editor.putString("map_design_settings_night_ini", fileName);
                        editor.commit();
                        MapDesignSelectAdapter.this.notifyDataSetChanged();
                    }
                });
                dialog.setNegativeButton(R.string.general_no, null);
                dialog.show();
            }

        });

        return row;
    }

    private static String removeExtension(String s)
    {
        // Remove the extension.
        int extensionIndex = s.lastIndexOf('.');
        // No dot (-1) or a dot only at the start (0) returns the name unchanged, e.g. ".ini" stays
        // ".ini".
        if (extensionIndex <= 0)
            return s;

        // Cuts at the last dot, so "a.b.ini" becomes "a.b".
        return s.substring(0, extensionIndex);
    }

}
