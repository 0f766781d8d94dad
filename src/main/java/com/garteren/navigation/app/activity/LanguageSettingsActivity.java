/*
 * Lists the selectable languages with the configured one marked, and changes the language only
 * after the user confirms. The list comes from a fixed set of locales, and the current choice is
 * read from the system_locale preference. Picking an entry opens a warning dialog. Only its OK
 * button marks the entry, stores the locale string under system_locale and restarts the start-up
 * flow through Application.startGetPermissionActivity; Cancel leaves everything unchanged.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.LanguageAdapterCheckable;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.AlertDialogFactory;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageSettingsActivity extends BaseListActivity
{
  private LanguageAdapterCheckable adapter   = null;

  private ArrayList<Locale>        locales;

  public LanguageSettingsActivity()
  {
    super(true);
  }

  @Override
  protected void onAfterKernelCheck(Bundle savedInstanceState)
  {
    super.onAfterKernelCheck(savedInstanceState);

    // The layout is set before initialize, which looks up the list view to attach the adapter and
    // the click listener.
    setContentView(R.layout.speaker_settings);

    initialize();
  }

  private void initialize()
  {

    // Title "Language Settings" from resources
    initActionBar();

    // List order is display order, and adapter positions index into this list.
    locales = new ArrayList<Locale>();
    locales.add(new Locale(""));
    locales.add(new Locale("bg"));
    locales.add(new Locale("ca"));
    locales.add(new Locale("cs"));
    locales.add(new Locale("da"));
    locales.add(new Locale("de"));
    locales.add(new Locale("en"));
    locales.add(new Locale("es"));
    locales.add(new Locale("fr"));
    locales.add(new Locale("hr"));
    locales.add(new Locale("hu"));
    locales.add(new Locale("it"));
    locales.add(new Locale("nb"));
    locales.add(new Locale("nl"));
    locales.add(new Locale("pl"));
    locales.add(new Locale("pt"));
    locales.add(new Locale("ro"));
    locales.add(new Locale("ru"));
    locales.add(new Locale("sk"));
    locales.add(new Locale("sl"));
    locales.add(new Locale("sv"));
    locales.add(new Locale("tr"));

    adapter = new LanguageAdapterCheckable(this, R.layout.tts_row_checkable, locales);
    this.setListAdapter(adapter);
    // Needs the adapter created above, because it marks the stored locale inside it.
    setCurrentLocale();

    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
      {

        // Read now and captured as final, so the OK handler, which runs later, stores the entry
        // that was tapped.
        final Locale locale = adapter.getItem(position);

        AlertDialog warningDialog = AlertDialogFactory.createAlertDialog(LanguageSettingsActivity.this, getString(R.string.dlg_settings_locale_warning_title), getString(R.string.dlg_settings_locale_warning_message), true);

        warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.general_ok), new DialogInterface.OnClickListener()

        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // remember that current language

            adapter.setCurrentPosition(position);
            // Redraws the rows so they show the new current position.
            adapter.notifyDataSetChanged();

            // save the language as System locale property for re opening the app
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LanguageSettingsActivity.this);
            // For these language-only locales, toString gives the bare language code, e.g. "de",
            // which setCurrentLocale later turns back into an equal Locale. commit writes before
            // the restart below.
            preferences.edit().putString("system_locale", locale.toString()).commit();

            // re-start the Intro
            Application.startGetPermissionActivity(LanguageSettingsActivity.this);
          }
        });

        // Cancel button
        warningDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.general_cancel), new DialogInterface.OnClickListener()
        {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // do nothing


          }
        });

        // Nothing changes until the positive button is pressed.
        warningDialog.show();
      }

    });

  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  private void setCurrentLocale()
  {
    String configLocale = getLocaleStringFromPreferences();
    // Treats the stored string as a language code, the same way the list entries were created.
    Locale currentlyConfiguredLocale = new Locale(configLocale);
    adapter.setCurrentLocale(currentlyConfiguredLocale);
    adapter.notifyDataSetChanged();

  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  protected String getLocaleStringFromPreferences()
  {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    // Falls back to the given default when the preference has never been written.
    String localeStr = sp.getString("system_locale", "");
    return localeStr;
  }

  @Override
  protected void initActionBar()
  {
    // Enables up navigation, sets the default app icon and applies the localized screen title.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setActionBarDefaultApplicationIcon();
    getSupportActionBar().setTitle(R.string.dlg_settings_locale_settings);
  }
}
