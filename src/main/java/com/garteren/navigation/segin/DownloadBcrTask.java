/*
 * Downloads a file in the background into a subfolder of the SD card path and hands the boolean
 * result to a callback. params[0] is the link and params[1] the path below that folder.
 */
package com.garteren.navigation.segin;

import com.garteren.navigation.app.FileDownload;
import com.garteren.navigation.app.compatibility.AsyncTask;

import java.io.File;

public class DownloadBcrTask extends AsyncTask<String, Void, Boolean> {

	public interface OnFinished {

		void onFinished(Boolean status);

	}

	private OnFinished onFinished;

	public DownloadBcrTask(OnFinished onFinished) {

		this.onFinished = onFinished;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		String link = params[0];
		String bcrFilePath = params[1];

		String sdCardPath = Kernel.getInstance().getSdCardPath();
		// The target is <sdCardPath>/bcr/<bcrFilePath>, so a relative path with subfolders keeps
		// them.
		File toCreated = new File(new File(sdCardPath, "bcr"), bcrFilePath);

		// check whether the directory needs to be created
		if (toCreated.getParentFile() != null
				&& !toCreated.getParentFile().exists()) {

			// Creates all missing parent folders before FileDownload writes the target.
			toCreated.getParentFile().mkdirs();
		}

		FileDownload download = new FileDownload();
		return download.execute(link, toCreated);
	}

	@Override
	protected void onPostExecute(Boolean isDownloaded) {

		// Passes the result of FileDownload.execute on unchanged; the callback must not be null.
		onFinished.onFinished(isDownloaded);
	}

}
