/*
 * Checks two map settings reached from the main map's menu. Picking the night button of the night
 * design must recolour a map that is shown at night. Checking the first POI layer must change the
 * pixel drawn at one map point. Each test shows a MapView through MapFrame at a fixed position
 * before walking the menus, and reads pixels from MapFrame.draw after the change.
 */
package com.garteren.navigation.app.activity.preferences;

import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.confirm;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.openMap;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.openMenu;
import static com.garteren.navigation.app.activity.preferences.SettingsMenu.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.sdk.GeoPosition;
import com.garteren.navigation.sdk.MapFrame;
import com.garteren.navigation.sdk.MapView;
import com.garteren.navigation.segin.preferences.DayNightMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16: the map settings of the main map's menu, the map design (day and night) and the POI
 * layers the map shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

	@Test
	public void designChosenForTheNightColoursTheNightMap() {
		MainActivity main = openMap();
		// The map shows the night (the day/night switch of the map's settings dialog)
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString("map_day_night", DayNightMode.NIGHT.getValue()).commit();
		MapView view = MapFrame.show(main, new GeoPosition(8.4120, 49.0095));
		MapPreferencesActivity map = tap(openMenu(main), R.id.menueMap);
		MapDesignSelectActivity designs = tap(map, "map_design_settings");
		ListView list = (ListView) designs.findViewById(R.id.map_design_list);
		// The second row of the design list must be the night design, because the test taps the
		// night button of that row below.
		assertEquals("night", ((TextView) list.getChildAt(1).findViewById(R.id.map_design_name)).getText());

		tap(list.getChildAt(1).findViewById(R.id.map_design_button_night));
		confirm();

		// Read only after confirm, so the chosen design has been applied to the view shown before
		// the menus were opened.
		assertEquals(0xFF102040, MapFrame.draw(view).getPixel(0, 0)); // the background night.ini gives
		// The list rows are built again, so the button's text colour reflects the selection just
		// made rather than the state before the tap.
		shadowOf(list).populateItems();
		int selected = designs.getResources().getColor(R.color.button_text_selected);
		assertEquals(selected, ((Button) list.getChildAt(1).findViewById(R.id.map_design_button_night)).getCurrentTextColor());
	}

	@Test
	public void poiLayerCheckedInTheListIsDrawnOnTheMap() {
		MainActivity main = openMap();
		MapView view = MapFrame.show(main, new GeoPosition(8.4120, 49.0095)); // Fuel Kaiserstrasse
		// The pixel before any layer is checked, kept as the reference for the pixel read again
		// after the tap.
		int before = MapFrame.draw(view).getPixel(100, 100);

		MapPreferencesActivity map = tap(openMenu(main), R.id.menueMap);
		MapPoiSettingsActivity layers = tap(map, "map_poi_settings");
		ListView list = (ListView) layers.findViewById(R.id.poiLayerList);
		assertEquals("Petrol station", ((TextView) list.getChildAt(0).findViewById(R.id.poiLayerText)).getText());
		// Tapping row 0 checks the petrol-station layer; no dialog follows, and the change shows
		// in the next draw of the same view.
		tapItem(list, 0);

		assertNotEquals(before, MapFrame.draw(view).getPixel(100, 100));
	}
}
