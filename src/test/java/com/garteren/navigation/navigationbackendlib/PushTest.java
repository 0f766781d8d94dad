/*
 * Checks the path of a pushed tour through the app. After BackendService.initialize, the messaging
 * token must land in the preferences. RIService is bound in-process, and a backend message names a
 * tour file on the stub server. The message must bring the app to the front. Once the map resumes
 * it asks about the tour, and yes downloads the file and starts navigation to the tour's target.
 */
package com.garteren.navigation.navigationbackendlib;

import static com.garteren.navigation.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.TestServer;
import com.garteren.navigation.app.activity.BringNavigatorToFrontActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.ri.RIService;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.stubserver.StubServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Push-triggered tour navigation: the push backend's message reaches
 * NavigatorFirebaseMessagingService, which brings the app to the front and hands the tour download
 * to RIService; the messaging token goes to the push backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void pushedTourIsDownloadedAndNavigated() throws Exception {
		StubServer server = TestServer.start();
		android.app.Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup();
		main.get().onFirstTimeDrawn();

		// The token goes to the backend once the account is known (IntroActivity.onAccountReady)
		BackendService.initialize(app, Utils.getDeviceId(), "");
		String token = FirebaseInstanceId.getInstance().getToken();
		// The token is stored from background work, so the loop polls up to 50 times, 100 ms apart
		// (about 5 s), until the stored value equals the instance's token.
		for (int i = 0; i < 50 && !token.equals(PreferenceManager.getDefaultSharedPreferences(app)
				.getString("backend_service_firebase_token_v2", "")); i++) {
			Thread.sleep(100);
		}
		assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("backend_service_firebase_token_v2", ""));

		// The RI service is bound in-process by its class name
		RIService ri = Robolectric.buildService(RIService.class).create().get();
		// Any bindService to this component name gets the binder of the RIService built above, so
		// the tour download runs in this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app.getPackageName(), RIService.class.getName()), ri.onBind(null));
		Map<String, String> data = new HashMap<String, String>();
		// The sender entry carries the service's own MESSAGE_SENDER_KEY, which marks the message
		// as coming from the push backend.
		data.put("sender", NavigatorFirebaseMessagingService.MESSAGE_SENDER_KEY);
		// bcrUrl points at the stub server, so the tour is downloaded from it, and bcrFileName
		// sets the name of the stored file.
		data.put("jsonstring", "{\"messageTypeId\":307,\"requestId\":\"r-17\",\"title\":\"New tour\",\"bcrFileName\":\"pushed.bcr\","
				+ "\"bcrUrl\":\"" + server.getNavigationBackendServiceUrl() + "/tours/ettlingen.bcr\"}");
		NavigatorFirebaseMessagingService messaging = Robolectric.buildService(NavigatorFirebaseMessagingService.class).create().get();
		messaging.onMessageReceived(new RemoteMessage("backend", data));
		// Running the main looper carries out what the message handling posted, including the
		// start of BringNavigatorToFrontActivity.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BringNavigatorToFrontActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The map screen asks; yes downloads the tour and starts its navigation
		main.pause().resume();
		main.get().onFirstTimeDrawn();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("New tour", shadowOf(dialog).getTitle().toString());
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent navigate = null;
		// The download runs off the main thread, so this polls up to 50 times, 100 ms apart,
		// running the looper and checking for a started activity.
		for (int i = 0; i < 50 && navigate == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			navigate = shadowOf(app).getNextStartedActivity();
		}
		// The file is stored under the engine's sd card path, in bcr/ and with the pushed
		// bcrFileName.
		assertTrue(new File(Kernel.getInstance().getSdCardPath(), "bcr/pushed.bcr").isFile());
		assertEquals("startNavigation", navigate.getStringExtra("action"));
		// The name of the first target station comes from the tour file the stub server served.
		assertEquals("Leopoldstrasse 5", Kernel.getInstance().getNavigationService().getTargetStationAt(0).getName());
	}
}
