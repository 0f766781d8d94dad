package com.garteren.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.segin.Kernel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/** The start from the launcher: privacy, permissions, installation folder, assets, kernel, licence check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startFromTheLauncherEndsAtTheLicenceGate() throws Exception {
		// The screen texts are thrown away; only the returned gate is checked.
		AlertDialog gate = StartExample.start(new PrintStream(OutputStream.nullOutputStream()));

		// The store's licence checker refuses: the intro shows its "no licence" dialog
		Application app = Application.getInstance();
		assertEquals(Arrays.asList(app.getString(R.string.dlg_intro_noLicenseTitle),
				app.getString(R.string.dlg_intro_noLicenseMessage), "[" + app.getString(R.string.menu_main_quit) + "]"),
				StartExample.texts(gate));
		assertTrue(gate.isShowing());

		// Before the check, the kernel was prepared on the folder the intro chose and the assets
		// were extracted there
		String folder = PreferenceManager.getDefaultSharedPreferences(app).getString("external_data_path", "");
		// The kernel's path ends with a slash, but the stored preference does not.
		assertEquals(folder + "/", Kernel.getInstance().getSdCardPath());
		// check.txt comes from the extract/check assets.
		assertTrue(new File(folder, "check.txt").exists());
	}
}
