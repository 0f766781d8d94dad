/*
 * Robolectric tests download map and speaker feature versions through the download list and
 * service, against the test server that DownloadTestSupport holds. pauseMapDownloadInTheList sets
 * the current account, opens the maps list, starts and pauses version 101, and keeps the list, its
 * rows and the version in fields for the rest of the test. The tests then resume, delete, corrupt
 * or fail that download, run the download service, and poll notifications, dialog texts or row
 * states. Downloaded files are compared with the stub files byte for byte. Other tests cover
 * parsing the feature list and the space views across a screen turn.
 */
package com.garteren.navigation.download;

import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.AppTestSupport.tapItem;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.DownloadBaseActivity;
import com.garteren.navigation.app.activity.DownloadListActivity;
import com.garteren.navigation.app.activity.SpeakerSettingsActivity;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.webInterface.FeatureListReader;
import com.garteren.navigation.segin.Kernel;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Downloading maps and speakers from the main map's menu (Download), against the web service replacement. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

	/**
	 * Expected content of map version 101, a path relative to the working directory.
	 */
	private static final File MAP = new File("stubs/data/maps/karlsruhe/map.txt");
	/**
	 * Zip whose entries are compared with the speaker version's downloaded files.
	 */
	private static final File SPEAKER = new File("stubs/data/download/speaker/packedFeatureVersion.zip");

	/**
	 * The list, its rows and the map version are set by pauseMapDownloadInTheList and stay null in
	 * tests that do not call it.
	 */
	private DownloadListActivity list;
	private ListView rows;
	private FeatureVersion map;

	@Test
	public void mapDownloadIsPausedDeletedThenDownloadedIntegratedAndSearched() throws Exception {
		pauseMapDownloadInTheList();
		// The paused download leaves the installed map searchable: the town is found once.
		assertEquals(1, townsFound("Karlsruhe"));

		// Deleting the paused download (the row's context menu) frees the map
		File folder = DownloadFolder.getFeatureVersionFolder(new File(Kernel.getInstance().getDownloadFolder()), 1, 101,
				Feature.Type.Map);
		// The long click opens the row's context menu, and the delete item is then selected
		// directly on the list.
		rows.getChildAt(0).performLongClick();
		list.onContextItemSelected(new RoboMenuItem(R.id.contextmenu_feature_delete));
		assertEquals(0, townsFound("Karlsruhe"));
		assertFalse(folder.exists());

		// Downloaded again: the file list, the block and its hash
		list.getModel().startDownload(map);
		runDownloadService();
		// Notifications are keyed by the feature version id; waitUntil polls until the title of
		// notification 101 reports the finished download.
		waitUntil(() -> "Download finished: Karlsruhe".equals(notification(101, Notification.EXTRA_TITLE)));
		assertEquals("No licences left", text(rows.getChildAt(0), R.id.stateDescription));
		// Both sides are read as ISO-8859-1, which maps each byte to one char, so binary content
		// compares exactly.
		assertEquals(content(MAP), content(new File(folder, "map.txt")));

		// Integrated as the downloader goes on with a key-ring item, the engine searches it
		new FeatureIntegrator(list, new DownloadFolder(new File(Kernel.getInstance().getDownloadFolder()), true)).integrate(map, true);
		assertEquals(1, townsFound("Karlsruhe"));
	}

	@Test
	public void pausedDownloadIsNotRegisteredByTheServiceButResumesAfterARegistration() throws Exception {
		pauseMapDownloadInTheList();

		// The row's button asks the service to register the version first: it refuses
		tap(rows.getChildAt(0).findViewById(R.id.downloadButton));
		waitUntil(() -> latestDialogMessage().startsWith("Karlsruhe could not be registered."));
		assertEquals("Karlsruhe could not be registered. No licence was found.", latestDialogMessage());
		assertEquals("Paused", text(rows.getChildAt(0), R.id.stateDescription));

		// Resumed as after a passed registration, the download completes
		list.getModel().startDownload(map);
		runDownloadService();
		waitUntil(() -> "Download finished: Karlsruhe".equals(notification(101, Notification.EXTRA_TITLE)));
		assertEquals(content(MAP), content(new File(DownloadFolder.getFeatureVersionFolder(
				new File(Kernel.getInstance().getDownloadFolder()), 1, 101, Feature.Type.Map), "map.txt")));
	}

	@Test
	public void badBlockIsRejectedAndFetchedAgain() throws Exception {
		Context app = openMap();
		FeatureVersion speaker = fetchFeatureVersion(app, 201);
		// One-element arrays let the anonymous callback update counts that the test reads, since
		// captured locals must be effectively final.
		final int[] progressReports = { 0 };
		final boolean[] finished = { false };
		DownloadMessageHandler handler = new DownloadMessageHandler(new DownloadMessageHandler.DownloadProgressCallBack() {
			public void onProgress(int featureVersionId, int current, int total) {
				progressReports[0]++;
			}

			public void onFinished(int featureVersionId) {
				finished[0] = true;
			}

			public void onError(int featureVersionId, Exception e) {
			}

			public void onStopped(int featureVersionId) {
			}

			public void onNoStateChange(int featureVersionId) {
			}
		});
		// Baseline of served blocks, so the difference below counts only this download.
		int served = DownloadTestSupport.server.blocksServed();
		// Only the next block is corrupted, so the second fetch of the speaker's one block is
		// good.
		DownloadTestSupport.server.corruptNextBlocks(1);
		new DownloadIntentHelper(app).start(handler, speaker);
		runDownloadService();
		waitUntil(() -> finished[0]);

		// The speaker's one block came twice; only the good one counted and was kept
		assertEquals(2, DownloadTestSupport.server.blocksServed() - served);
		assertEquals(1, progressReports[0]);
		File folder = DownloadFolder.getFeatureVersionFolder(new File(Kernel.getInstance().getDownloadFolder()), 2, 201,
				Feature.Type.SpeakerOGG);
		try (ZipFile zip = new ZipFile(SPEAKER)) {
			ZipEntry entry = zip.getEntry("en-US_ogg1_Quiet/circ10.ogg");
			assertEquals(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1),
					content(new File(folder, entry.getName())));
		}

		// Integrated as after a download whose licence the key ring holds (behind the licence
		// check, which the engine stand-in refuses), then chosen in the speaker settings, the
		// recorded voice plays its welcome (the platform's player plays the files there are)
		new FeatureIntegrator(app, new DownloadFolder(new File(Kernel.getInstance().getDownloadFolder()), false)).integrate(speaker, true);
		// Media info is given only where the player's data source path is an existing file, null
		// otherwise.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new File(ReflectionHelpers.<String>getField(source, "dataSource")).isFile()
				? new ShadowMediaPlayer.MediaInfo() : null);
		SpeakerSettingsActivity speakers = Robolectric.buildActivity(SpeakerSettingsActivity.class).setup().get();
		// Row 1 of the speaker list chooses the integrated speaker, which starts its welcome file.
		tapItem(speakers.getListView(), 1);
		ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(Kernel.getInstance().getOggEngine(), "player"));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(ReflectionHelpers.<String>getField(player.getDataSource(), "dataSource").endsWith("/welcome.ogg"));
	}

	@Test
	public void downloadErrorWhileTheScreenIsFinishingLeavesTheNextErrorItsDialog() throws Exception {
		pauseMapDownloadInTheList();
		// The callback is taken before finish, so the error arrives while the list is finishing.
		DownloadMessageHandler.DownloadProgressCallBack callback = ReflectionHelpers.getField(list, "downloadServiceCallback");
		list.finish();
		callback.onError(101, new IOException("connection lost"));

		// The list again, in front: the download's next error is shown there
		DownloadListActivity again = Robolectric.buildActivity(DownloadListActivity.class, list.getIntent()).setup().get();
		// The new list has its own callback; its error must show a dialog whose message is the
		// exception title text.
		callback = ReflectionHelpers.getField(again, "downloadServiceCallback");
		callback.onError(101, new IOException("connection lost"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(again.getString(R.string.popup_app_exception_title), latestDialogMessage());
		// The positive button dismisses the dialog.
		tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void spaceFiguresOfATitledListAreShownAfterTheScreenTurns() {
		new Account(ACCOUNT).makeCurrent();
		Context app = openMap();
		ActivityController<DownloadListActivity> titled = Robolectric.buildActivity(DownloadListActivity.class,
				new Intent(app, DownloadListActivity.class).putExtra(DownloadListActivity.BUNDLE_TITLE, "Maps")).setup();
		// Fills the space views before the turn, as a progress report would.
		titled.get().updateFreeSpaceTextView(); // as a download's progress report does
		Configuration landscape = new Configuration(titled.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// titled.get() is read again after the change, since the controller may recreate the
		// activity.
		titled.configurationChange(landscape);
		assertFalse(((TextView) titled.get().findViewById(R.id.FreeSpaceTextView)).getText().toString().isEmpty());
		assertFalse(((TextView) titled.get().findViewById(R.id.TotalSpaceUnitTextView)).getText().toString().isEmpty());
	}

	@Test
	public void featureWithSeveralVersionsIsReadAsOneFeature() throws Exception {
		String version = "{\"id\":%d,\"size\":10,\"masterHash\":\"h\",\"versionNumber\":%d,\"versionName\":\"v\","
				+ "\"majorVersionNumber\":1,\"releaseDate\":\"2024-06-01\"}";
		String feature = "{\"id\":1,\"name\":\"Karlsruhe\",\"description\":\"d\",\"type\":2,\"isEssential\":false,\"version\":%s}";
		// Two feature objects share id 1 but carry versions 101 and 102; the reader merges them
		// into one feature with two versions.
		List<Feature> features = new FeatureListReader().readFeatures(new JSONArray("[" + String.format(feature,
				String.format(version, 101, 1)) + "," + String.format(feature, String.format(version, 102, 2)) + "]"));
		assertEquals(1, features.size());
		assertEquals(2, features.get(0).getFeatureVersions().size());
	}

	/**
	 * Opens the maps list from the main map's menu and starts a download of the installed map
	 * there, as after a passed registration of the version, then pauses it.
	 */
	private void pauseMapDownloadInTheList() {
		// Without a current account the download menu has no account to list features for.
		new Account(ACCOUNT).makeCurrent(); // the account the intro confirmed
		DownloadBaseActivity base = openDownloadMenu(openMap());
		tap(base.findViewById(R.id.downloadBaseMenueMaps));
		list = next(base, DownloadListActivity.class);
		rows = (ListView) list.findViewById(R.id.list_downloadable);
		// Waits until the list shows its one row, the installed map.
		waitUntil(() -> rows.getChildCount() == 1);
		assertEquals("Karlsruhe", text(rows.getChildAt(0), R.id.featureName));
		assertEquals("No licences left", text(rows.getChildAt(0), R.id.stateDescription));

		map = fetchFeatureVersion(list, 101);
		// Started and paused before the service runs, so the service handles a paused download and
		// posts "Download stopped".
		list.getModel().startDownload(map);
		list.getModel().pauseDownload(map);
		runDownloadService();
		waitUntil(() -> "Paused".equals(text(rows.getChildAt(0), R.id.stateDescription)));
		assertEquals("Download stopped", notification(101, Notification.EXTRA_TEXT));
	}

	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty string when no dialog exists yet, so a startsWith poll never meets
		// null.
		return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	private static String content(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** A text of the download service's notification of the feature version. */
	private static String notification(int featureVersionId, String extra) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(featureVersionId);
		// Null when no notification was posted, so equality polls stay false; String.valueOf turns
		// a missing extra into "null".
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(extra));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
