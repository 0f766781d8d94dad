/*
 * Opens the content behind an intent's data URI as a stream and records a file name for it,
 * keeping the stream, the name and a flag in static fields so later static calls can copy or close
 * it without the parser instance. The constructor parses at once: "file" URIs take the name from
 * the path and are checked against bcr directories, while other schemes take it from the content
 * resolver's display name column. saveFile then copies the open stream to a target file unless it
 * already came from a bcr directory, and close releases the stream.
 */
package com.garteren.navigation.app.intents;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class BCRIntentParser {
	
	private Intent intent;
	private Context context;
	private boolean schemeOk = false;
	/**
	 * Static and shared by every parser; it is replaced only when a parsed intent carries a data
	 * URI, so otherwise an earlier parser's stream stays in place.
	 */
	private static InputStream inputStream;
	private static String bcrFile;
	private static boolean fileFromBCRPath;
	
	public BCRIntentParser(Intent intent, Context context) {
		this.intent = intent;
		this.context = context;
		// Reset per parser because parse only ever sets the flag to true, never back to false.
		fileFromBCRPath = false;
		schemeOk = parse();
	}
	
	/**
	 * @return true if a stream to read the attachment is open
	 */
	public static boolean containtsBCR()
	{
		// True from a successful openInputStream in parse until close clears the field.
		return inputStream != null;
	}
	
	/**
	 * @return true if the scheme was as expected
	 */
	public boolean isSchemeOk()
	{
		return schemeOk;
	}
	
	/**
	 * Parses the given intent and extracts the BCR attachment
	 * 
	 * @return true if the scheme was as expected, otherwise false
	 */
	public boolean parse()
	{
		schemeOk = false;
		try {
			if (intent != null)
			{
				Uri uri = intent.getData();
				if (uri != null)
				{
					// The stream is opened before the scheme or name is checked, so it stays open
					// even when schemeOk ends false; close releases it.
					inputStream = context.getContentResolver().openInputStream(uri);
					if (uri.getScheme().equals("file"))
					{
						schemeOk = true;
						// Only the last segment of the encoded path is kept, e.g.
						// /sdcard/x/route.bcr gives "route.bcr".
						File f = new File(uri.getEncodedPath());
						bcrFile = f.getName();
						if (isFileFromBCRPath(f))
							fileFromBCRPath = true;
					}
					else
					{
						Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
						returnCursor.moveToFirst();
						int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						if (nameIndex >= 0)
						{
							String displayName = returnCursor.getString(nameIndex);
							if (displayName != null)
								displayName = new File(displayName).getName();
							if (displayName == null || !(displayName.equals(".") || displayName.equals("..")))
							{
								schemeOk = true;
								bcrFile = displayName;
							}
						}
					}
				}
			}
		}
		catch (FileNotFoundException e1) {
			// A target that cannot be opened ends parsing with schemeOk still false.
			e1.printStackTrace();
		}
		finally {
			// any other failure is swallowed, the result so far is returned
			return schemeOk;
		}
	}
	
	public static boolean isFileFromBCRPath() {
		return fileFromBCRPath;
	}

	private boolean isFileFromBCRPath(File file)
	{
		// Three tests in turn: an exact match with the bcr folder under the SD card path, the same
		// after resolving both to canonical paths, and finally any parent path containing
		// Android/data/<package>/bcr.
		File bcr = new File(Kernel.getInstance().getSdCardPath(), "bcr");
		File dir = file.getParentFile();
		if (dir.equals(bcr))
			return true;
		
		try {
			if (dir.getCanonicalPath().equals(bcr.getCanonicalPath()))
				return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (dir.getAbsolutePath().contains("Android/data/" + context.getPackageName() + "/bcr"))
			return true;
		
		return false;
	}
	
	public static void saveFile(File f) throws FileNotFoundException {
		// A file that already lives in a bcr directory is not copied again, and the stream is left
		// unread.
		if (isFileFromBCRPath()) {
			return;
		}
		
		if (f != null)
			if (f.getParentFile() != null && !f.getParentFile().exists())
				f.getParentFile().mkdirs();
		// A FileNotFoundException here reaches the caller; a read error later only stops the copy
		// and is printed, and the output is closed either way.
		FileOutputStream fos = new FileOutputStream(f);
		byte[] buffer = new byte[4096];
		int count;
		
		try {
			while ((count = inputStream.read(buffer)) > 0)
			{
				fos.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String getBCRFile()
	{
		return bcrFile;
	}
	
	public static void close()
	{
		try {
			// With no stream open the resulting NullPointerException is caught and printed,
			// leaving the fields unchanged.
			BCRIntentParser.inputStream.close();
			BCRIntentParser.inputStream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * debug function
	 */
	public static void dumpIntent(Intent intent)
	{
		// Logs every extra key and value at error level under the tag TEST; intents without extras
		// log nothing.
		Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			Iterator<String> iter = bundle.keySet().iterator();
			Log.e("TEST", "Dumping Intent start");
			while (iter.hasNext())
			{
				String key = iter.next();
				Log.e("TEST", "[" + key + "=" + bundle.get(key) + "]");
			}
			Log.e("TEST", "Dumping Intent end");
		}
	}
}
