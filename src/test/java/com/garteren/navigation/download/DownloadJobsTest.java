package com.garteren.navigation.download;

import static com.garteren.navigation.download.DownloadTestSupport.ACCOUNT;
import static com.garteren.navigation.download.DownloadTestSupport.fetchFeatureVersion;
import static com.garteren.navigation.download.DownloadTestSupport.next;
import static com.garteren.navigation.download.DownloadTestSupport.openDownloadMenu;
import static com.garteren.navigation.download.DownloadTestSupport.openMap;
import static com.garteren.navigation.download.DownloadTestSupport.runDownloadService;
import static com.garteren.navigation.download.DownloadTestSupport.townsFound;
import static com.garteren.navigation.download.DownloadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.DownloadBaseActivity;
import com.garteren.navigation.app.activity.DownloadListActivity;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.segin.Kernel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

/** Downloading maps and speakers from the main map's menu (Download), against the web service replacement. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

	private static final File MAP = new File("stubs/data/maps/karlsruhe/map.txt");

	@Test
	public void mapDownloadIsPausedDeletedThenDownloadedIntegratedAndSearched() throws Exception {
		new Account(ACCOUNT).makeCurrent(); // the account the intro confirmed
		DownloadBaseActivity base = openDownloadMenu(openMap());
		base.findViewById(R.id.downloadBaseMenueMaps).performClick();
		DownloadListActivity list = next(base, DownloadListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.list_downloadable);
		waitUntil(() -> rows.getChildCount() == 1);
		assertEquals("Karlsruhe", text(rows.getChildAt(0), R.id.featureName));
		assertEquals("No licences left", text(rows.getChildAt(0), R.id.stateDescription));
		assertEquals(1, townsFound("Karlsruhe"));

		// A download of the map, started as after a passed registration of the version, and paused
		FeatureVersion map = fetchFeatureVersion(list, 101);
		list.getModel().startDownload(map);
		list.getModel().pauseDownload(map);
		runDownloadService();
		waitUntil(() -> "Paused".equals(text(rows.getChildAt(0), R.id.stateDescription)));
		assertEquals("Download stopped", notification(101, Notification.EXTRA_TEXT));

		// Deleting it (the row's context menu) frees the map
		File folder = DownloadFolder.getFeatureVersionFolder(new File(Kernel.getInstance().getDownloadFolder()), 1, 101,
				Feature.Type.Map);
		rows.getChildAt(0).performLongClick();
		list.onContextItemSelected(new RoboMenuItem(R.id.contextmenu_feature_delete));
		assertEquals(0, townsFound("Karlsruhe"));
		assertFalse(folder.exists());

		// Downloaded again: the file list, the block and its hash
		list.getModel().startDownload(map);
		runDownloadService();
		waitUntil(() -> "Download finished: Karlsruhe".equals(notification(101, Notification.EXTRA_TITLE)));
		assertEquals("No licences left", text(rows.getChildAt(0), R.id.stateDescription));
		assertEquals(new String(Files.readAllBytes(MAP.toPath())), new String(Files.readAllBytes(new File(folder, "map.txt").toPath())));

		// Integrated as the downloader goes on with a key-ring item, the engine searches it
		new FeatureIntegrator(list, new DownloadFolder(new File(Kernel.getInstance().getDownloadFolder()), true)).integrate(map, true);
		assertEquals(1, townsFound("Karlsruhe"));
	}

	/** A text of the download service's notification of the feature version. */
	private static String notification(int featureVersionId, String extra) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(featureVersionId);
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(extra));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
