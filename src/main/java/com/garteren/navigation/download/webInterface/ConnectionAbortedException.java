/*
 * Download failure for an interrupted connection. Unlike the verification failure, its user hint
 * is the download-paused text rather than the download-failed one.
 */
package com.garteren.navigation.download.webInterface;

import com.garteren.navigator.app.R;

public class ConnectionAbortedException extends DownloadException {
	
	private static final long serialVersionUID = 3240673500855404487L;

	public ConnectionAbortedException(String message, WebConnectivityException e) {
		super(message, e);
	}

	public ConnectionAbortedException(Throwable cause) {
		super(cause);
	}

	public ConnectionAbortedException(String message) {
		super(message);
	}

	public ConnectionAbortedException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public int getUserHintResource() {
		return R.string.dlg_downloads_download_paused;
	}

}
