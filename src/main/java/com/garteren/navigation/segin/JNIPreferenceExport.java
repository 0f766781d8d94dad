/*
 * Takes a snapshot of all default shared preferences at construction and exposes it by index as
 * parallel key and value arrays, so callers can read it with size, getKey, getType and the typed
 * getters. Preference changes made after construction do not show up here.
 */
package com.garteren.navigation.segin;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;

import java.util.Map;

public class JNIPreferenceExport {
    private int size;
    private Object[] values;
    private String[] keys;

    public JNIPreferenceExport() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(Application.getContext());
        // Index order follows the map's key iteration; keys[i] and values[i] always belong to the
        // same entry.
        Map<String, ?> allPreferences = preferences.getAll();

        size = allPreferences.size();
        values = new Object[size];
        keys = new String[size];
        int i = 0;
        for(String key : allPreferences.keySet()) {
            keys[i] = key;
            values[i] = allPreferences.get(key);
            i++;
        }
    }

    public int size() {
        return size;
    }

    public String getKey(int index) {
        return keys[index];
    }

    /**
     * Returns the runtime class as text, such as "class java.lang.Integer", so a caller can choose
     * the matching typed getter; calling a getter for another type throws ClassCastException.
     */
    public String getType(int index) {
        final Object object = values[index];
        return object.getClass().toString();
    }

    public boolean getBoolValue(int index) {
        return (Boolean) values[index];
    }

    public float getFloatValue(int index) {
        return (Float) values[index];
    }

    public int getIntValue(int index) {
        return (Integer) values[index];
    }

    public String getStringValue(int index) {
        return (String) values[index];
    }
}
