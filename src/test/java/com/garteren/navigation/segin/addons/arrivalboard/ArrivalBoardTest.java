/*
 * Drives the arrival-board add-on through Robolectric activities and dialogs with its notification
 * preference on. The first test enters a coordinate, picks the board in the search list, fills
 * both of its custom data fields and checks that the target station carries the board's name and
 * that the arrival-board service keeps the values under the station's id. The second test stores a
 * board for the second target in advance, skips the first target, and checks that the data dialog
 * opens with the kept value and refuses a ramp that isn't a number. The helpers drain the main
 * looper after taps so the next dialog can be fetched.
 */
package com.garteren.navigation.segin.addons.arrivalboard;

import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.AppTestSupport;
import com.garteren.navigation.app.activity.CoordinateInputActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.sdk.Position;
import com.garteren.navigation.segin.ErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.NavigationService;
import com.garteren.navigation.segin.ProcessObserver;
import com.garteren.navigation.segin.Station;
import com.garteren.navigator.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The arrival-board add-on: a navigation started with the notification on
 * searches the arrival boards near the destination (the map's ArrivalBoard layer); the chosen
 * board's custom data fields are filled in before the navigation starts, and the engine keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrivalBoardTest {

	private static AlertDialog latest() {
		// Idling first runs pending main-looper work, so a dialog shown by a tap exists before the
		// latest one is fetched and cast to the support AlertDialog.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		tap(dialog.getButton(button));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a custom data field and enters its value. */
	private static void enter(ListView fields, int row, String value) {
		tapItem(fields, null, row);
		AlertDialog edit = latest();
		((EditText) edit.findViewById(com.garteren.navigation.app.R.id.value)).setText(value);
		click(edit, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void navigationToACoordinateChoosesAnArrivalBoardAndFillsItsData() throws Exception {
		// With the notification on, starting a navigation to a coordinate searches the arrival
		// boards near it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("arrivalservice_notification", ArrivalBoardService.NOTIFICATION_On).commit();
		Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup();
		// The coordinate input runs as its own activity, over the main one set up behind the gate.
		CoordinateInputActivity input = Robolectric.buildActivity(CoordinateInputActivity.class).setup().get();
		((EditText) input.findViewById(com.garteren.navigation.app.R.id.editTextCoordInputLatitude)).setText("49.00812");
		((EditText) input.findViewById(com.garteren.navigation.app.R.id.editTextCoordInputLongitude)).setText("8.42850");
		ViewGroup bar = input.findViewById(com.garteren.navigation.app.R.id.ButtonBarNavigation);
		// The Start button is found by its label among the bar's children, each of which is taken
		// for a Button.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (((Button) bar.getChildAt(i)).getText().toString().equals("Start")) tap(bar.getChildAt(i));
		}

		// The board near Durlacher Allee, below the "not selected" row
		AlertDialog boards = latest();
		ListView rows = boards.findViewById(R.id.arrivalboard_dialog_listview);
		assertEquals(2, rows.getAdapter().getCount());
		TextView name = rows.getAdapter().getView(1, null, rows).findViewById(R.id.row_arrivalboard_name);
		assertEquals("Depot Karlsruhe Ost", name.getText().toString());
		// The neutral button opens the arrival-board preferences, started from the application;
		// the list dialog stays usable afterwards.
		tap(boards.getButton(DialogInterface.BUTTON_NEUTRAL));
		assertEquals(ArrivalBoardPreferencesActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Choosing row 1 and confirming opens the custom data dialog for that board.
		tapItem(rows, null, 1);
		click(boards, DialogInterface.BUTTON_POSITIVE);

		// Its fields: a trailer plate and a ramp number; OK waits for valid values
		AlertDialog data = latest();
		assertTrue(data instanceof CustomDataDialog);
		ListView fields = data.findViewById(R.id.arrivalboard_dialog_listview);
		assertFalse(data.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		enter(fields, 0, "KA-123");
		// One valid field is not enough: OK is enabled only once both the plate and the ramp
		// number hold values.
		assertFalse(data.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		enter(fields, 1, "3");
		assertTrue(data.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(data, DialogInterface.BUTTON_POSITIVE);

		// Confirming hands the navigation to MainActivity through an intent started from the input
		// activity.
		Intent navigate = shadowOf(input).getNextStartedActivity();
		assertEquals(MainActivity.ACTION_START_NAVIGATION, navigate.getStringExtra("action"));
		// The target station takes the board's name, and the service keeps the board, with the
		// entered values, under the station's id.
		Station target = Kernel.getInstance().getNavigationService().getCurrentTargetStation();
		assertEquals("Depot Karlsruhe Ost", target.getName());
		Location kept = Kernel.getInstance().getArrivalBoardService().getLocation(target.getId());
		assertEquals("KA-123", kept.getCustomDataField(0).getValue());
		assertEquals("3", kept.getCustomDataField(1).getValue());
	}

	@Test
	public void aTourStationWithItsBoardGoesStraightToTheKeptDataAndAWrongValueIsRefused() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("arrivalservice_notification", ArrivalBoardService.NOTIFICATION_On).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppTestSupport.startBehindGate()).setup();
		main.get().onFirstTimeDrawn(); // the GL thread's part: the map was drawn
		NavigationService navigation = Kernel.getInstance().getNavigationService();
		Station from = new Station();
		from.setPosition(Position.fromGeoDez(8.4037, 49.0069));
		navigation.setStartStation(from);
		navigation.addTargetStation(new Station("Market square", Position.fromGeoDez(8.4037, 49.0092)));
		Station depot = new Station("Depot", Position.fromGeoDez(8.4420, 49.0010));
		depot.setLocationId("AB-7001");
		navigation.addTargetStation(depot);
		// The depot's board as an earlier start kept it
		ArrivalBoardModel model = Kernel.getInstance().getArrivalBoardModel();
		// The observer is ignored and result 0 is read as soon as search returns, so the test
		// relies on the search being done by then.
		model.search(depot.getPosition(), new ProcessObserver() {
			@Override
			public void onFinished(ErrorCode error, int hint) {
			}
		});
		Location board = model.getResult(0);
		// The ramp field gets 7 before the board is stored under the id of the depot, the second
		// target station.
		board.getCustomDataField(1).setValue("7");
		Kernel.getInstance().getArrivalBoardService().addLocationForStation(navigation.getTargetStationAt(1).getId(), board);
		main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("action", MainActivity.ACTION_START_NAVIGATION_NO_OVERVIEW));

		// Skipping the market square goes on to the depot: no list, its data as kept
		tap(main.get().findViewById(R.id.skipStation));
		// Skipping asks for confirmation in a platform AlertDialog, not the support one the other
		// dialogs are.
		tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		AlertDialog data = latest();
		assertTrue(data instanceof CustomDataDialog);
		ListView fields = data.findViewById(R.id.arrivalboard_dialog_listview);
		// Row 1 of the field list holds the ramp value 7 set before the start.
		assertEquals("7", ((CustomDataField) fields.getAdapter().getItem(1)).getValue());

		// A ramp that isn't a number can't be confirmed
		tapItem(fields, null, 1);
		AlertDialog edit = latest();
		((EditText) edit.findViewById(com.garteren.navigation.app.R.id.value)).setText("B");
		// A non-numeric entry leaves OK disabled; cancelling keeps the earlier value 7.
		assertFalse(edit.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(edit, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("7", ((CustomDataField) fields.getAdapter().getItem(1)).getValue());
	}
}
