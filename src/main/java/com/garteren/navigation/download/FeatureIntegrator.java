/*
 * Loads downloaded feature versions into the running engine by feature type. It tracks the loaded
 * versions in a process-wide SparseArray keyed by feature version id, which static methods query,
 * for example when counting maps. integrate(list) clears both speaker engines' search directories,
 * integrates each version without engine initialization, then initializes both engines once.
 * integrate(single) dispatches on the type and records the version unless an exception was thrown.
 * Speaker folders join the search path only when a SHA-256 over a sample file matches the
 * version's hash. Map integration pauses MapView rendering around adding the map.
 */
package com.garteren.navigation.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.activity.LocationOnMapActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.activity.RouteOverviewActivity;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.webInterface.IntegrationFailedException;
import com.garteren.navigation.ri.RIService;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.MapView;
import com.garteren.navigation.segin.Util;
import com.garteren.navigation.segin.exception.NoMapException;
import com.garteren.navigation.segin.models.POILayerModel;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FeatureIntegrator {

	/**
	 * Static, so every FeatureIntegrator instance and the static queries share one table.
	 */
	private static SparseArray<FeatureVersion> integratedFeatureVersions = new SparseArray<FeatureVersion>();
	private DownloadFolder folder;
	private Context context;

	public static boolean isFeatureVersionIntegrated(FeatureVersion featureVersion) {
		// A version counts as integrated when its id has an entry.
		return integratedFeatureVersions.get(featureVersion.getFeatureVersionId()) != null;
	}

	public static List<FeatureVersion> getIntegratedFeatureVersions() {
		List<FeatureVersion> list = new ArrayList<FeatureVersion>();
		// Walks the entries by index, so the list comes out in ascending id order.
		for (int i = 0; i < integratedFeatureVersions.size(); i++) {
			int key = integratedFeatureVersions.keyAt(i);
			list.add(integratedFeatureVersions.get(key));
		}
		return list;
	}

	public static void removeIntegratedFeatureVersion(FeatureVersion featureVersion) {
		integratedFeatureVersions.remove(featureVersion.getFeatureVersionId());
	}
	
	/**
	 * Counts integrated versions whose feature type is Map.
	 */
	public static int countIntegratedMaps() {
		List<FeatureVersion> integratedFeatureVersions = FeatureIntegrator.getIntegratedFeatureVersions();
		int countingIntegratedMaps = 0;
		for (FeatureVersion featureVersion : integratedFeatureVersions) {
			if (featureVersion.getFeatureAttributes().type == Feature.Type.Map) {
				countingIntegratedMaps++;
			}
		}
		return countingIntegratedMaps;
	}

	public FeatureIntegrator(Context context, DownloadFolder folder) {
		this.folder = folder;
		this.context = context;
	}

	/**
	 * Clearing first means the speaker search path is rebuilt only from this list. Passing false
	 * defers engine initialization to the two initEngine calls after the loop, so each engine
	 * starts once instead of once per speaker.
	 */
	public void integrate(List<FeatureVersion> featureVersions) throws IntegrationFailedException {
		Kernel.getInstance().getTTSEngineManager().clearSpeakerSearchDirectories();
		Kernel.getInstance().getOggEngineManager().clearSpeakerSearchDirectories();
		for (FeatureVersion featureVersion : featureVersions) {
			integrate(featureVersion, false);
		}
		Kernel.getInstance().getTTSEngineManager().initEngine(Application.getContext());
		Kernel.getInstance().getOggEngineManager().initEngine(Application.getContext());
	}
	
	/**
	 * Synchronized on the instance, so two integrations on the same integrator do not interleave.
	 */
	synchronized public void integrate(FeatureVersion featureVersion, boolean isEngineInitializationAdvised) throws IntegrationFailedException {

		switch (featureVersion.getFeatureAttributes().type) {
		case Application:
			integrateApplication(featureVersion);
			break;

		case Map:
			integrateMap(featureVersion);
			break;

		case SpeakerTTS:
			integrateSpeakerTTS(featureVersion, isEngineInitializationAdvised);
			break;
		case SpeakerOGG:
			integrateSpeakerOGG(featureVersion, isEngineInitializationAdvised);
			break;
		case POI:
			integratePOI(featureVersion);
			break;
		case POIWarner:
			integratePOIWarner(featureVersion);
			break;

		case Traffic:
			integrateTraffic(featureVersion);
			break;
			
		case RI:
			integrageRI();
			break;
		}

		// Reached only when the dispatch did not throw; an IntegrationFailedException from
		// integrateApplication leaves the version unrecorded.
		integratedFeatureVersions.append(featureVersion.getFeatureVersionId(), featureVersion);
	}

	private void integrageRI() {
		RIService.enable();
	}

	/**
	 * Enables the traffic service only when the version's folder exists, then maps the default
	 * locale's language to a numeric code. For example "it" gives 6; unlisted languages keep 2.
	 */
	private void integrateTraffic(FeatureVersion featureVersion) {
		File featureVersionFolder = folder.getFeatureVersionFolder(featureVersion);
		if (featureVersionFolder.exists()) {
			Kernel.getInstance().getTrafficInfoService().enable();
			String language = Locale.getDefault().getLanguage();
			int languageCode = 2;
			if (language.equals("de")) {
				languageCode = 1;
			} else if (language.equals("it")) {
				languageCode = 6;
			} else if (language.equals("fr")) {
				languageCode = 4;
			} else if (language.equals("au")) {
				languageCode = 3;
			} else if (language.equals("nl")) {
				languageCode = 5;
			}
			Kernel.getInstance().getTrafficInfoService().setLanguageCode(languageCode);
		}
	}

	private void integrateSpeakerTTS(FeatureVersion featureVersion, boolean isEngineInitializationAdvised) {
		File featureVersionFolder = folder.getFeatureVersionFolder(featureVersion);

		// An empty name means no speaker sample was found: nothing is added and the engine is not
		// initialized.
		String fileName = getHashedSpeakerTTSFileName(featureVersionFolder.getAbsolutePath());
		if (fileName.isEmpty())
			return;
		File file = new File(fileName);
		// The folder joins the engine's search path only when the sample file's hash matches the
		// hash of the feature version.
		if (checkSpeakerHash(featureVersion.getHash(), file)) {
			Kernel.getInstance().getTTSEngineManager().addSpeakerSearchDirectories(featureVersionFolder);
		}
		if (isEngineInitializationAdvised) {
			Kernel.getInstance().getTTSEngineManager().initEngine(Application.getContext());
		}
	}

	private void integrateSpeakerOGG(FeatureVersion featureVersion, boolean isEngineInitializationAdvised) {
		File featureVersionFolder = folder.getFeatureVersionFolder(featureVersion);

		String fileName = getHashedSpeakerOGGFileName(featureVersionFolder.getAbsolutePath());
		if (fileName.isEmpty())
			return;
		File file = new File(fileName);
		if (checkSpeakerHash(featureVersion.getHash(), file)) {
			Kernel.getInstance().getOggEngineManager().addSpeakerSearchDirectories(featureVersionFolder);
		}
		if (isEngineInitializationAdvised) {
			Kernel.getInstance().getOggEngineManager().initEngine(Application.getContext());
		}
	}

	private void integrateMap(FeatureVersion featureVersion) {
		// Rendering is suspended before the map is added and resumed at the end.
		protectMapView(true);
		Kernel kernel = Kernel.getInstance();
		File featureVersionFolder = folder.getFeatureVersionFolder(featureVersion);
		String hash = featureVersion.getHash();
		// The map state is saved and restored around reinitialization only when the kernel is
		// already running, using the same value for saveMap and restoreMap.
		if (kernel.isInitialized()) {
			kernel.getMapService().saveMap(12437654);
		}
		kernel.addMap(featureVersionFolder.getPath(), hash);
		if (kernel.isInitialized()) {
			try {
				kernel.getMapService().initialize();
			} catch (NoMapException e) {
				 e.printStackTrace();
			}
			kernel.getCountryModel().updateCountries();
			kernel.getMapService().restoreMap(12437654);
		}
		protectMapView(false);
	}

	private void integratePOI(FeatureVersion featureVersion) {
		Kernel kernel = Kernel.getInstance();
		kernel.addPOIs(folder.getFeatureVersionFolder(featureVersion).getPath(), featureVersion.getHash());
		if (kernel.isInitialized()) {
			new POILayerModel(Application.getLocaleIsoCode());
			// Rerouting is forced only when the current activity is a MainActivity whose control
			// manager returns true from manageAssistants.
			if (Kernel.getInstance().getCurrentActivity() instanceof MainActivity
					&& ((MainActivity) Kernel.getInstance().getCurrentActivity()).getControlManager().manageAssistants()) {
				// Prevents reroutes while TrackingMode is active.
				if (!Kernel.getInstance().getNavigationService().isTrackingMode()) {
					Kernel.getInstance().getGuidanceInfoService().forceRerouting();
				}
			}
		}
		
	}

	private void integratePOIWarner(FeatureVersion featureVersion) {
		Kernel kernel = Kernel.getInstance();
		// The POIs are integrated first; the visibility preference and POI warner setup follow
		// only when the kernel is initialized.
		integratePOI(featureVersion);
		if (kernel.isInitialized()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putBoolean("poi_warner_visibility_enable", true).commit();
			kernel.initPOIWarner();
		}
	}

	@SuppressLint("DefaultLocale")
	private void integrateApplication(FeatureVersion featureVersion) throws IntegrationFailedException {
		Kernel kernel = Kernel.getInstance();
		File featureVersionFolder = folder.getFeatureVersionFolder(featureVersion);
		// Matches ".apk" regardless of case.
		String[] apks = featureVersionFolder.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".apk");
			}
		});

		if (apks.length == 0) {
			throw new IntegrationFailedException("The downloaded feature did not include an .apk file");
		}

		// Uses the first match; File.list gives no guaranteed order.
		File apk = new File(featureVersionFolder, apks[0]);

		PackageManager pm = context.getPackageManager();
		PackageInfo currentPackageInfo;
		try {
			currentPackageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			throw new IntegrationFailedException(
					"Unable to obtain information about the current Navigator installation", e);
		}

		PackageInfo downloadPackageInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_ACTIVITIES);
		if (downloadPackageInfo == null) {
			throw new IntegrationFailedException(
					"Unable to obtain information about the candidate Navigator installation");
		}

		// Rejects an APK that is not a build of the running package.
		if (!currentPackageInfo.packageName.equals(downloadPackageInfo.packageName)) {
			throw new IntegrationFailedException(
					"The downloaded feature is not an installation of the current Navigator");
		}

		downloadPackageInfo.applicationInfo.sourceDir = apk.getAbsolutePath();
		downloadPackageInfo.applicationInfo.publicSourceDir = apk.getAbsolutePath();

		// Only a strictly higher versionCode counts as an upgrade. Example: installed 120,
		// downloaded 121 opens the installer; 120 or lower deletes the folder and the feature's
		// database entry instead.
		boolean upgrade = currentPackageInfo.versionCode < downloadPackageInfo.versionCode;

		if (upgrade) {
			if (apk.exists()) {
				Activity activity = kernel.getCurrentActivity();
				if (activity != null && !activity.isFinishing()) {
					// ACTION_VIEW with the package-archive MIME type opens the system installer;
					// FLAG_ACTIVITY_NEW_TASK starts it as a new task.
					activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk),
							"application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		} else {
			Util.deleteFolder(featureVersionFolder);
			Application.getFeatureDBAccess().delete(featureVersion.getFeatureAttributes().id);
		}
	}

	/**
	 * Instance shortcut for the static map count.
	 */
	public boolean isMapIntegrated() {
		return countIntegratedMaps() > 0;
	}
	
	/**
	 * Hashes a fixed 64 KiB block (the start of the file, zero-padded) followed by the bytes of
	 * the file length, not the whole file. Example: a 10,000-byte file gives its 10,000 bytes,
	 * zeros after them, then Utils.getBytes(10000). Returns false when SHA-256 is unavailable or
	 * reading fails.
	 */
	private boolean checkSpeakerHash(String checkHash, File file) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}

		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			byte[] data = new byte[65536];
			byte[] len = Utils.getBytes(file.length());

			// Limits the read to the buffer size for files larger than 64 KiB.
			int count = (int) Math.min(65536, file.length());
			raf.read(data, 0, count);

			if (count < 65536)
				Arrays.fill(data, count, 65535, (byte) 0);
			digest.update(data, 0, data.length);
			digest.update(len, 0, len.length);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The digest is finished after the file is closed.
		byte[] digestHash = digest.digest();

		String hash = Utils.toHexString(digestHash);
		// String.equals is case-sensitive, so the stored hash must use the same hex casing as
		// Utils.toHexString.
		if (checkHash.equals(hash))
			return true;

		return false;
	}

	/**
	 * Searches one level of subdirectories and returns the full path of the first file ending in
	 * "0.pil", or "" when the folder or every subdirectory has none.
	 */
	private String  getHashedSpeakerTTSFileName(String speakerFolder) {
	
		FilenameFilter selector = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				if(name.endsWith("0.pil")){
					return true;
				}
				return false;
			}
				
		};
		
		FilenameFilter selectorFolder = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				if(new File(dir + "/" + name).isDirectory() ){
					return true;
				}
				return false;
			}
					
		};
		
		File file = new File(speakerFolder);
		final String[] entries = file.list(selectorFolder);
		if (entries != null) {
			for (String string : entries) {
				if (string != null) {
					File tmpfile = new File(speakerFolder + "/" + string);
					final String[] dirs = tmpfile.list(selector);
					if (dirs != null && dirs.length > 0) {
						return speakerFolder + "/" + string + "/" + dirs[0];
					}
				}
			}
		}		
		return "";
	}
	
	/**
	 * Same search as the TTS variant, matching names ending in "circ10.ogg".
	 */
	private String  getHashedSpeakerOGGFileName(String speakerFolder) {
		
		FilenameFilter selectorOGGs = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if(name.endsWith("circ10.ogg")){
					return true;
				}
				return false;
			}
		};
		
		FilenameFilter selectorFolder = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if(new File(dir + "/" + name).isDirectory() ){
					return true;
				}
				return false;
			}
		};
		
		File file = new File(speakerFolder);
		final String[] entries = file.list(selectorFolder);

		if (entries != null) {
			for (String entry : entries) {
				if (entry != null) {
					File oggFile = new File(speakerFolder + "/" + entry);
					final String[] ogg = oggFile.list(selectorOGGs);
					
					if (ogg != null && ogg.length > 0) {
						String returnVal =  speakerFolder + "/" + entry + "/" + ogg[0];
						return returnVal;
					}
				}
			}
		}	
		return "";				
	}
	
	/**
	 * Only MainActivity, RouteOverviewActivity and LocationOnMapActivity provide a MapView; with
	 * any other current activity, or none, rendering is left unchanged.
	 */
	private void protectMapView(boolean doNotRender){
		Activity activity = Kernel.getInstance().getCurrentActivity();
		if (activity != null) {
			MapView mapView = null;
			if (activity instanceof MainActivity) {
				mapView = ((MainActivity)activity).getMapView();
			} else if (activity instanceof RouteOverviewActivity) {
				mapView = ((RouteOverviewActivity)activity).getMapView();
			} else if (activity instanceof LocationOnMapActivity) {
				mapView = ((LocationOnMapActivity)activity).getMapView();
			}
			if (mapView != null) {
				mapView.setDoNotRender(doNotRender);
			}
		}
	}
}
