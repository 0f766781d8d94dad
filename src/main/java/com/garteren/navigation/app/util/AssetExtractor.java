/*
 * Copies asset folders to an internal and an external directory in a background task, reporting
 * percent progress and the outcome through ExtractorCallback. The constructor decides, from a
 * build number kept in default SharedPreferences and from check.txt files in both targets, whether
 * extraction is needed and whether it counts as a full install, exposed through
 * shouldExtractAssetFolder and isFullInstall. Each AssetCopyInstruction lists every file under one
 * asset folder; doInBackground counts all of them first so progress spans every instruction, then
 * writes each file under its destination, keeping its subfolder path minus the extract/... prefix.
 */
package com.garteren.navigation.app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.compatibility.AsyncTask;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Background task for extracting assets to directories
 */
public class AssetExtractor extends AsyncTask<AssetExtractor.AssetCopyInstruction, Integer, IOException> {

	private ExtractorCallback callback;
	private File internalPath;
	private File externalPath;
	/**
	 * Looked for in both internalPath and externalPath; if either is missing, extraction is forced
	 * and treated as a full install.
	 */
	private static final String CHECK_FILE_NAME = "check.txt";
	private List<File> checkFiles = new ArrayList<File>();
	private int totalNoFiles;
	private int noFilesCopied;
	private boolean shouldExtractAssetFolder;
	private boolean fullInstall = false;
	private Activity context;

	public AssetExtractor(Activity context, File internalPath, File externalPath, ExtractorCallback callback) {
		super();
		this.context = context;
		this.externalPath = externalPath;
		this.internalPath = internalPath;
		checkFiles.add(new File(internalPath, CHECK_FILE_NAME));
		checkFiles.add(new File(externalPath, CHECK_FILE_NAME));
		this.callback = callback;
		initShouldExtractAssetFolder();
	}

	public interface ExtractorCallback
	{
		public void onUpdate(int value);
		public void onError(IOException e);
		public void onSuccess(File internalPath, File externalPath);
	}
	
	/**
	 * Inner, non-static class: it needs an AssetExtractor instance because getFileNames reads
	 * assets through the outer activity.
	 */
	public class AssetCopyInstruction
	{
		private List<String> sourceFiles;
		private String source;
		private File destination;

		public AssetCopyInstruction(String source, File destination)
		{
			this.source = source;
			this.destination = destination;
		}
		
		public void scanSource()
		{
			this.sourceFiles = getFileNames(source);
		}
		
		/**
		 * The source tree is scanned lazily on the first call and the list reused afterwards.
		 */
		public List<String> getSourceFiles() {
			if (this.sourceFiles == null)
				scanSource();
			return sourceFiles;
		}
		
		/**
		 * Returns a list of all assets in the source folder and subfolders
		 * @param directory
		 * @return list of file paths
		 */
		private List<String> getFileNames(String directory)
		{
			AssetManager manager = context.getAssets();
			String[] list;

			List<String> result = new ArrayList<String>();
			try {
				list = manager.list(directory);
				for (String filename : list)
				{
					// Paths are joined with File.separator, so listing "extract/internal" gives
					// entries like "extract/internal/maps/de.map".
					String fullfilepath = directory + File.separator + filename;
					List<String> subList = null;

					// A name with no dot is treated as a folder and listed recursively.
					if (!filename.contains(".")) {
						// Not a file, assume it's a directory
						subList = getFileNames(fullfilepath);
					}

					if (subList == null)
						result.add(fullfilepath);
					else
						result.addAll(subList);
				}

			} catch (IOException e) {
				Log.i("AssetExtractor", "Path was not a directory " + directory);
				// The null result makes a recursing caller add this path itself as a single file.
				return null;
			}
			return result;
		}
		
		public File getDestination() {
			return destination;
		}
		
		public String getSource() {
			return source;
		}
		
	}
	
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Example: "extract/internal/maps/de.map" becomes "/maps/de.map" and then "/maps";
	 * "extract/internal/a.txt" becomes "/a.txt", whose only separator is at index 0, giving "".
	 */
	private static String getRelativeAssetPath(String filePath) throws FileNotFoundException
	{
		String result = "";

		// remove the extract/... prefix from filepath
		if (filePath.startsWith("extract/internal")) {
			filePath = filePath.split("extract/internal")[1];
		} else if (filePath.startsWith("extract/external")) {
			filePath = filePath.split("extract/external")[1];
		}else if (filePath.startsWith("extract/check")) {
			filePath = filePath.split("extract/check")[1];
		}

		if (filePath.endsWith(File.separator)) {
			result = filePath;
		}else{
			if (filePath.contains(File.separator)) {
				result = filePath.substring(0, filePath.lastIndexOf(File.separator));
			}
		}
		return result;
	}

	public boolean shouldExtractAssetFolder()
	{
		return shouldExtractAssetFolder;
	}
	
	private boolean hasBuildNumberChanged()
	{
		boolean shouldExtract = false;
		
		String buildNumberShared = getBuildNumberFromSharedPreferences();

		// The stored value defaults to "", so a first run lands here and counts as a full install.
		if(buildNumberShared == null || buildNumberShared.equalsIgnoreCase("")) {
			shouldExtract = true;
			fullInstall = true;
		}
		
		// Check if build number differs from the one in shared preferences
		if(!Kernel.getInstance().getBuildNumber().equalsIgnoreCase(buildNumberShared)){
			shouldExtract = true;
			// The new number is stored now, in the constructor, before any file is copied, so a
			// later check on the same build reports no change even if extraction did not finish.
			setBuildNumberToSharedPreferences();
		}
		
		return shouldExtract;
	}
	
	private void initShouldExtractAssetFolder()
	{
		boolean checkNotExists = false;
		boolean buildNumberChanged = hasBuildNumberChanged();
		for(File check : checkFiles)
		{
			if(!check.exists()){
				checkNotExists = true;
				break;
			}
		}
		// Either condition requests extraction; only a missing check file or an empty stored build
		// number also marks a full install.
		shouldExtractAssetFolder = buildNumberChanged || checkNotExists;
		
		if(checkNotExists) {
			fullInstall = true;
		}
	}
	
	public boolean isFullInstall() {
		return fullInstall;
	}
	
	private String getBuildNumberFromSharedPreferences()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString("system_version", "");
	}
	
	private void setBuildNumberToSharedPreferences()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		String currentbuild = Kernel.getInstance().getBuildNumber();
		editor.putString("system_version", currentbuild);
		editor.commit();
	}

	@Override
	protected IOException doInBackground(AssetCopyInstruction... params) {

		// All instructions are counted first so the percentage covers every file, not one folder
		// at a time.
		totalNoFiles = 0;
		for (AssetCopyInstruction param : params)
		{
			totalNoFiles += param.getSourceFiles().size();
		}

		try {
			for (AssetCopyInstruction param : params)
			{
				Log.d("AssetExtractor", "extracting " + param.getSource() + " -> " + param.getDestination().getAbsolutePath());
				List<String> sourcefiles = param.getSourceFiles();
				writeFilesToDir(param.getDestination(), sourcefiles);
			}

		} catch (IOException e) {
			// The first IOException ends the whole run and becomes the task result, which
			// onPostExecute hands to onError; files already written stay, and null means success.
			return e;
		}

		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (callback != null)
			callback.onUpdate(values[0]);
	}
	
	@Override
	protected void onPostExecute(IOException result) {
		super.onPostExecute(result);
		if (callback != null)
		{
			if (result != null)
			{
				callback.onError(result);
			}else
			{
				callback.onSuccess(internalPath, externalPath);
			}	
		}
	}

	private void writeFilesToDir(File dir, List<String> assets) throws IOException {
		AssetManager manager = context.getAssets();

		// The target folder must already exist and be writable; it is not created here, only its
		// subfolders are.
		if (!dir.isDirectory() || !dir.canWrite()) {
			throw new IOException("Unable to write to " + dir.getAbsolutePath());
		}
		
		for (String asset : assets) {
			// Progress is sent before each file from the count already copied, e.g. 3 of 12 gives
			// 25, so the last value sent is below 100 and completion is signalled only by
			// onSuccess.
			float progress = (float) noFilesCopied / (float) totalNoFiles * 100f;
			publishProgress(new Integer[] {(int)progress});
			// With dir /data/x, asset "extract/internal/maps/de.map" is written to
			// /data/x/maps/de.map.
			File mapsDirectory = new File(dir, getRelativeAssetPath(asset));
			File destination = new File(mapsDirectory, new File(asset).getName());
            mapsDirectory.mkdirs();
            destination.createNewFile();

			InputStream in = null;
			FileOutputStream out = null;

			try {
				in = manager.open(asset);
				out = new FileOutputStream(destination);
				copyFile(in, out);

			} finally {
				if (in != null) {
					in.close();
				}
				if (out != null)
				{
					out.flush();
					// Flushed and synced to storage before closing, so each file is on disk before
					// the next one starts or success is reported.
					out.getFD().sync();
					out.close();
				}
			}
			// Counted only after the copy and close succeed, so a failed file does not advance
			// progress.
			noFilesCopied++;
		}
	}

	/**
	 * A null callback turns off all progress, error and success notifications, since each one
	 * checks for null first.
	 */
	public void setCallback(ExtractorCallback callback) {
		this.callback = callback;
	}
}
