package com.garteren.navigation.app;

import com.garteren.navigation.sdk.HttpClientSingleton;
import com.garteren.navigation.segin.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file over HTTP into a local file. The call blocks, so it runs on a worker thread
 * (e.g. in DownloadBcrTask.doInBackground).
 */
public class FileDownload
{
	private static final String TAG = "FileDownload";

	/**
	 * Downloads the file at url into target; a file already there is replaced.
	 *
	 * @param url address of the file
	 * @param target local file to write
	 * @return true if the whole file was written, false if the server answered with an error or
	 *         the transfer or the writing failed (a partly written file is deleted)
	 */
	public boolean execute(String url, File target)
	{
		Response response;
		try
		{
			// Blocks until the server answers. The body is read below.
			response = HttpClientSingleton.instance().newCall(new Request.Builder().url(url).build()).execute();
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException: the url is not a valid HTTP(S) address.
			Log.e(TAG, "Download of " + url + " failed: " + e);
			return false;
		}

		try
		{
			// Only 2xx codes count as success. Any other code returns false, and the target is
			// left untouched.
			if (!response.isSuccessful())
			{
				Log.e(TAG, "Error " + response.code() + " while downloading " + url);
				return false;
			}

			// Closes the body stream when done.
			FileUtils.copyInputStreamToFile(response.body().byteStream(), target);
			return true;
		}
		catch (IOException e)
		{
			Log.e(TAG, "Writing " + target + " from " + url + " failed: " + e);
			// A partly written file is deleted, so it can't be taken for a complete one. The
			// result of delete is not checked.
			target.delete();
			return false;
		}
		finally
		{
			// In finally, so the response and its connection are closed on every path, error codes
			// included.
			response.close();
		}
	}
}
