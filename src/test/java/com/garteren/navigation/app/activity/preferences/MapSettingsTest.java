package com.garteren.navigation.app.activity.preferences;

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
import com.garteren.navigation.segin.Kernel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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
	public void nightDesignChosenOnItsRowIsMarkedAsTheNightDesign() throws IOException {
		MainActivity main = openMap();
		// The renderer's designs (the product ships them in the renderer folder of the installation)
		File renderer = new File(Kernel.getInstance().getSdCardPath(), "renderer");
		renderer.mkdirs();
		Files.write(new File(renderer, "day.ini").toPath(), "; day\n".getBytes());
		Files.write(new File(renderer, "night.ini").toPath(), "; night\n".getBytes());
		MapPreferencesActivity map = tap(openMenu(main), R.id.menueMap);
		MapDesignSelectActivity designs = tap(map, "map_design_settings");
		ListView list = (ListView) designs.findViewById(R.id.map_design_list);
		assertEquals(2, list.getCount()); // day.ini and night.ini of the renderer folder

		list.getChildAt(1).findViewById(R.id.map_design_button_night).performClick();
		confirm();

		assertEquals("night.ini", PreferenceManager.getDefaultSharedPreferences(designs)
				.getString("map_design_settings_night_ini", ""));
		shadowOf(list).populateItems();
		int selected = designs.getResources().getColor(R.color.button_text_selected);
		assertEquals(selected, ((Button) list.getChildAt(1).findViewById(R.id.map_design_button_night)).getCurrentTextColor());
		assertNotEquals(selected, ((Button) list.getChildAt(0).findViewById(R.id.map_design_button_night)).getCurrentTextColor());
	}

	@Test
	public void poiLayerCheckedInTheListIsDrawnOnTheMap() {
		MainActivity main = openMap();
		MapView view = MapFrame.show(main, new GeoPosition(8.4120, 49.0095)); // Fuel Kaiserstrasse
		int before = MapFrame.draw(view).getPixel(100, 100);

		MapPreferencesActivity map = tap(openMenu(main), R.id.menueMap);
		MapPoiSettingsActivity layers = tap(map, "map_poi_settings");
		ListView list = (ListView) layers.findViewById(R.id.poiLayerList);
		assertEquals("Petrol station", ((TextView) list.getChildAt(0).findViewById(R.id.poiLayerText)).getText());
		shadowOf(list).performItemClick(0);

		assertNotEquals(before, MapFrame.draw(view).getPixel(100, 100));
	}
}
