/*
 * Lists the vehicle profiles that the ProfileManager knows and lets the user edit, create or
 * delete them. Tapping a row opens that profile for editing and asks the Kernel to move to the
 * profile edit state. A long press on any profile other than the current one offers deletion;
 * confirming it deletes the profile, sets routing_profile_name to a random UUID and reloads the
 * list. The new-profile button starts a chain of managed dialogs, and the static newProfileName
 * carries the typed text through the error dialogs back into the entry dialog.
 */
package com.garteren.navigation.app.activity.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.app.ProfilesAdapter;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ProfileManager;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.exception.DiskFullException;
import com.garteren.navigation.segin.exception.ProfileAlreadyExistsException;

import java.util.UUID;

/**
 * Provides a dialog for the user to manage their vehicle profiles
 */
public class ProfilesOverviewActivity extends BaseActivity {

    /**
     * Ids of the managed dialogs built in onCreateDialog. showDialog creates each dialog once and
     * then reuses it, and onPrepareDialog runs before every showing.
     */
    protected static final int NEW_PROFILE_DIALOG = 0;
    protected static final int PROFILE_NAME_INVALID_DIALOG = 1;
    protected static final int PROFILE_NO_NAME_DIALOG = 2;
    protected static final int PROFILE_NAME_ALREADY_EXISTS_DIALOG = 3;


    /**
     * Empty after a successful creation or a cancel. Otherwise it holds the last rejected input so
     * the entry dialog can show it again.
     */
    protected static String newProfileName = "";
    /**
     * Id given to the name field so that onPrepareDialog can find it inside the reused dialog.
     */
    protected final static int NEW_PROFILE_NAME_EDIT_TEXT_ID = 1291928;
    /**
     * Set each time the context menu opens and read when the deletion is confirmed, so it names
     * the profile from the last long press.
     */
    protected String itemToDelete;

    ProfilesAdapter adapter;
    ProfileManager manager;

    private Resources resources;

    /** Creates the activity */
    public ProfilesOverviewActivity() {
        super(true);
    }

    @Override
    protected void onAfterKernelCheck(Bundle savedInstanceState) {
        super.onAfterKernelCheck(savedInstanceState);

        resources = getResources();
        setContentView(R.layout.profiles_overview);

        initActionBar();

        manager = Kernel.getInstance().getProfileManager();

        //create adapter for ListView
        adapter = new ProfilesAdapter(this, R.layout.profiles_edit_list, manager);
        ListView listView = (ListView) findViewById(R.id.listViewProfiles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Opens the tapped profile in the manager first, because the edit screen works on
                // whichever profile is open for editing.
                manager.openProfileForEditing(adapter.getItem(position));
                Kernel.getInstance().RequestAction(StateID.StateProfileEditPreferences, ProfilesOverviewActivity.this);

            }
        });
        adapter.notifyDataSetChanged();
        listView.setOnCreateContextMenuListener(onCreateContextMenuListener);
    }

    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            //get the profile of the selected list item
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Stored even when no menu is inflated for this item.
            itemToDelete = adapter.getItem(info.position);

            // The current profile gets no menu items, so it cannot be deleted from this screen.
            if (!itemToDelete.equals(manager.getCurrentProfile())) {

                getMenuInflater().inflate(R.menu.profile_context_menu, menu);
                menu.setHeaderTitle(adapter.getLocalizedName(info.position));

            }
        }

    };

    /**
     * Called if user clicks on 'newProfile'-Button
     *
     * @param view the clicked view
     */
    public void onButtonBar_newProfileClick(View view) {
        showDialog(NEW_PROFILE_DIALOG);
    }

    @Override
    protected void onResume() {
        // Refreshes the list before super.onResume, so it shows changes made on the edit screen,
        // such as a profile deleted there.
        adapter.update();
        adapter.notifyDataSetChanged();
        super.onResume();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.contextmenu_profile_delete:

                AlertDialog.Builder alert = AlertDialogFactory.createAlertDialogBuilder(this,
                        getString(R.string.dlg_settings_profile_delete_question_title),
                        getString(R.string.dlg_settings_profile_delete_question));
                alert.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Deletes the profile from the last long press.
                        manager.deleteProfile(itemToDelete);


                        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProfilesOverviewActivity.this).edit();
                        // A random UUID always changes the stored value, so listeners on the
                        // default preferences are notified.
                        editor.putString("routing_profile_name", UUID.randomUUID().toString());
                        editor.commit();


                        // Reloads the profiles in the manager before the adapter updates, so the
                        // deleted entry disappears from the list.
                        manager.readProfiles();
                        adapter.update();
                        adapter.notifyDataSetChanged();
                    }
                });
                alert.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                AlertDialog d = alert.create();
                d.show();

                break;
        }
        return super.onContextItemSelected(item);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids leave the dialog null.
        Dialog dialog = null;

        switch (id) {

            case NEW_PROFILE_DIALOG:
                dialog = createNewProfileDialog();
                break;

            case PROFILE_NAME_INVALID_DIALOG:

                dialog = createProfileNameInvalid();


                break;

            case PROFILE_NO_NAME_DIALOG:

                dialog = createNoNameInserted();
                break;

            case PROFILE_NAME_ALREADY_EXISTS_DIALOG:

                dialog = createAlreadyExists();
                break;

            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        switch (id) {
            case NEW_PROFILE_DIALOG:
                // Refills the field at every showing. It is empty after a success or a cancel, and
                // holds the rejected text when reopened from an error dialog.
                EditText et = (EditText) dialog.findViewById(NEW_PROFILE_NAME_EDIT_TEXT_ID);
                et.setText(newProfileName);

                break;

        }


    }

    /**
     * Created the creating-profile dialog
     *
     * @return the new dialog
     */
    public AlertDialog createNewProfileDialog() {
        AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(this, R.string.dlg_settings_profile_new,
                R.string.dlg_settings_profile_name);

        final EditText text = new EditText(this);


        text.setSelected(true);
        text.setId(NEW_PROFILE_NAME_EDIT_TEXT_ID);
        // Names are limited to 50 characters while typing.
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});

        builder.setView(text);

        builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    CharSequence inputtext = text.getText();
                    String	inputstring = inputtext.toString();

                    // Stored before validation so that any error dialog can hand the text back to
                    // the entry dialog.
                    newProfileName = inputstring;
                    String strWithoutSpaces = inputstring.replace(" ", "");
                    // Rejects empty names and names made only of spaces; for example, three spaces
                    // become an empty string once the spaces are removed.
                    if (inputstring.length() > 0 && strWithoutSpaces.length() > 0) {

                        // Strips every character that is not an ASCII letter, digit or space and
                        // compares the lengths. Example: Truck_1 shrinks from 7 to 6 characters,
                        // so it is rejected.
                        if (inputstring.replaceAll("[^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890 ]", "").length() !=  inputstring.length()) {

                            showDialog(PROFILE_NAME_INVALID_DIALOG);

                        } else {

                            // The catch blocks below show the error dialog for an existing name,
                            // or the disk-full handling, when a call in this block throws.
                            manager.duplicate(inputstring);
                            // The new profile is opened by the typed name with .dat appended.
                            manager.openProfileForEditing(text.getText().toString() + ".dat");
                            manager.readProfiles();
                            adapter.update();
                            adapter.notifyDataSetChanged();
                            Kernel.getInstance().RequestAction(StateID.StateProfileEditPreferences, ProfilesOverviewActivity.this);
                            // Cleared only after a successful creation, so the next new-profile
                            // dialog starts empty.
                            newProfileName = "";
                        }
                    } else {
                        showDialog(PROFILE_NO_NAME_DIALOG);
                    }
                } catch (ProfileAlreadyExistsException e) {
                    showDialog(PROFILE_NAME_ALREADY_EXISTS_DIALOG);
                } catch (DiskFullException e) {
                    handleDiskFullError(R.string.popup_app_profileCreationFailed_title, false);
                }
            }
        });
        builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Cancelling drops any remembered text.
                newProfileName = "";

            }
        });




        // Create the alert dialog with positive and negative button.
        final AlertDialog alertDialog = builder.create();

        // Show the soft keyboard when the text field gains focus.
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus)  {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        return alertDialog;
    }

    private AlertDialog createProfileNameInvalid() {

        // Wraps the context in the dialog style before inflating the shared message layout.
        View viewDg = View.inflate(new ContextThemeWrapper(this, R.style.PTV_Style_Dialog), R.layout.alert_dialog, null);
        TextView tv = (TextView) viewDg.findViewById(R.id.messageText);
        tv.setText(resources.getString(R.string.dlg_settings_warning_invalid_profile_name));

        String leftButtonText = resources.getString(R.string.general_ok);
        AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(ProfilesOverviewActivity.this);
        builder.setCancelable(false) //here is set whether the dialog is cancelable or not
               .setView(viewDg)
               .setPositiveButton(leftButtonText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // OK reopens the entry dialog, which onPrepareDialog refills with the
                       // rejected name.
                       showDialog(NEW_PROFILE_DIALOG);
                   }
               });
        AlertDialog alertDg = builder.create();
        alertDg.setTitle(R.string.general_appName);
        return alertDg;
    }

    private AlertDialog createNoNameInserted() {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alert_dialog, null);
        TextView tv = (TextView) layout.findViewById(R.id.messageText);
        tv.setText(resources.getString(R.string.dlg_settings_warning_no_profile_name));

        String leftButtonText = resources.getString(R.string.general_ok);
        AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(ProfilesOverviewActivity.this);
        builder.setCancelable(false) //here is set whether the dialog is cancelable or not
               .setView(layout)
               .setPositiveButton(leftButtonText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // As with the invalid-name dialog, OK returns to the entry dialog, which
                       // still holds the blank input.
                       showDialog(NEW_PROFILE_DIALOG);
                   }
               });
        AlertDialog alertDg = builder.create();
        alertDg.setTitle(R.string.general_appName);
        return alertDg;
    }

    private AlertDialog createAlreadyExists() {

        AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(this,
                R.string.dlg_settings_profile_new,
                R.string.dlg_settings_profile_already_exists);
        builder.setCancelable(false);
        builder.setPositiveButton(resources.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Returns to the entry dialog with the clashing name refilled so the user can
                // change it.
                showDialog(NEW_PROFILE_DIALOG);
            }
        });

        return builder.create();
    }

    @Override
    protected void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarDefaultApplicationIcon();
        getSupportActionBar().setTitle(R.string.dlg_settings_profile_edit);

    }

}
