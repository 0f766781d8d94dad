/*
 * Turns a JSON array of feature-version records into Feature objects, one per feature id, in
 * first-seen order, each holding the versions of all its records. readFeatures walks the array.
 * getFeatureFromJson builds the feature from the first record seen for an id.
 * getFeatureVersionFromJson builds a version from each record's nested "version" object.
 */
package com.garteren.navigation.download.webInterface;

import android.util.SparseArray;

import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureListReader {

    public FeatureListReader() {
    }

    public List<Feature> readFeatures(JSONArray jsonArray) throws JSONException {

        // The sparse array, keyed by feature id, finds features already built; the list keeps the
        // order in which they first appeared.
        SparseArray<Feature> features = new SparseArray<Feature>();
        List<Feature> fetchedFeatures = new ArrayList<Feature>();

        for (int arrayIndex = 0; arrayIndex < jsonArray.length(); arrayIndex++) {

            // get JSONObject and parse
            JSONObject jsonObj = jsonArray.getJSONObject(arrayIndex);
            JSONObject versionObj = jsonObj.getJSONObject("version");
            // Records with the same id share one Feature: if ids 7, 7, 9 arrive, the result has
            // two features and feature 7 holds two versions.
            Feature feature = features.get(jsonObj.getInt("id"));

            // create new or use old feature... add version
            if (feature == null) {
                // An unknown type is never stored, so each later record with that id is parsed
                // again and skipped again.
                feature = getFeatureFromJson(jsonObj);
                // unknown feature types are skipped
                if (feature == null)
                    continue;
                features.put(feature.getFeatureId(), feature);
                fetchedFeatures.add(feature);
            }

            // add features and versions
            feature.addFeatureVersion(getFeatureVersionFromJson(versionObj));
        }

        return fetchedFeatures;
    }

    /**
     * All five fields are read before the type is checked, so a missing key throws JSONException
     * even for an unknown type, and that ends the whole readFeatures call.
     */
    private Feature getFeatureFromJson(JSONObject jsonFeature) throws JSONException {

        // create feature
        int id = jsonFeature.getInt("id");
        String name = jsonFeature.getString("name");
        String description = jsonFeature.getString("description");
        int typeID = jsonFeature.getInt("type");
        boolean isEssential = jsonFeature.getBoolean("isEssential");

        // check if type is known and add
        if (Feature.Type.fromInt(typeID) == Feature.Type.Undefined)
            return null;
        return new Feature(id, name, description, Feature.Type.fromInt(typeID), isEssential);
    }

    /**
     * Every field is required; getInt and getString throw JSONException on a missing key, which
     * aborts readFeatures and drops features already parsed.
     */
    private FeatureVersion getFeatureVersionFromJson(JSONObject jsonFeature) throws JSONException {

        // feature version
        int id = jsonFeature.getInt("id");
        int size = jsonFeature.getInt("size");
        String versionMasterHash = jsonFeature.getString("masterHash");
        int versionNumber = jsonFeature.getInt("versionNumber");
        String versionName = jsonFeature.getString("versionName");
        int majorVersionNumber = jsonFeature.getInt("majorVersionNumber");
        String releaseDate = jsonFeature.getString("releaseDate");
        return new FeatureVersion(id, size, versionMasterHash, versionNumber, versionName, majorVersionNumber,
                releaseDate);
    }
}
