/*
 * Reports a failed download as a WebServiceException whose user hint is the download-failed string
 * and whose message also carries the cause's message.
 */
package com.garteren.navigation.download.webInterface;

import com.garteren.navigation.segin.exception.WebServiceException;
import com.garteren.navigator.app.R;

/** Exception for download errors */
public class DownloadException extends WebServiceException {
    private static final long	serialVersionUID	= 178452659832525366L;

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(Throwable cause) {
        super(cause);
    }

    public DownloadException(WebServiceException cause) {
        super(cause);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }

    @SuppressWarnings("nls")
    @Override
    public String getMessage() {
        // With a cause, its message follows this one: "block failed" with cause "timeout" gives
        // "block failed Cause: timeout".
        if (getCause() == null)
            return super.getMessage();
        return super.getMessage() + " Cause: " + getCause().getMessage();
    }

    @Override
    public int getUserHintResource() {
        return R.string.dlg_downloads_download_failed;
    }
}
