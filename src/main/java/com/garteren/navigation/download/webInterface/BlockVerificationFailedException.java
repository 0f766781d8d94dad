/*
 * Download failure raised when block verification fails. It points the user at the generic
 * download-failed text and folds the cause's message into its own.
 */
package com.garteren.navigation.download.webInterface;

import com.garteren.navigation.segin.exception.WebServiceException;
import com.garteren.navigator.app.R;

public class BlockVerificationFailedException extends DownloadException {

	private static final long serialVersionUID = 178452659832525366L;

	public BlockVerificationFailedException(String message) {
		super(message);
	}

	public BlockVerificationFailedException(Throwable cause) {
		super(cause);
	}

	public BlockVerificationFailedException(WebServiceException e) {
		super(e);
	}

	public BlockVerificationFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public int getUserHintResource() { 
		return R.string.dlg_downloads_download_failed;
	}

	@Override
	public String getMessage() {
		// Appends the cause's message when there is a cause. For example, message "bad block" with
		// a cause whose message is "timeout" gives "bad block Cause: timeout".
		if(getCause() == null){
			return super.getMessage();
		} else {
			return super.getMessage() + " Cause: " + getCause().getMessage();
		}
	}
}
