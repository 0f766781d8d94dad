package com.garteren.navigation.download.webInterface;

import com.garteren.navigation.segin.exception.WebServiceException;
import com.garteren.navigator.app.R;

/**
 * Download failure shown with the generic download-failed hint; its message also includes the
 * cause's message.
 */
public class LicenseExpiredDuringDownloadException extends DownloadException {
    private static final long serialVersionUID = -4869342963210005408L;

    /**
     * Initialize exception.
     * 
     * @param message
     *            exception message
     * @param cause
     *            cause of this exception
     */
    public LicenseExpiredDuringDownloadException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates exception with the given message.
     * 
     * @param message
     *            message of the exception.
     */
    public LicenseExpiredDuringDownloadException(String message) {
        super(message);
    }

    /**
     * Creates exception with the given cause.
     * 
     * @param cause
     *            cause of this exception.
     */
    public LicenseExpiredDuringDownloadException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates exception with the given cause.
     * 
     * @param cause
     *            cause of this exception.
     */
    public LicenseExpiredDuringDownloadException(WebServiceException cause) {
        // When the argument's static type is WebServiceException, Java picks this overload over
        // the Throwable one.
        super(cause);
    }

    @Override
    public String getMessage() {
        // A message "Download stopped" with cause message "expired" gives "Download stopped Cause:
        // expired". Without a cause, the message is returned unchanged.
        if (this.getCause() == null) {
            return super.getMessage();
        } else {
            return super.getMessage() + " Cause: " + this.getCause().getMessage();
        }
    }

    @Override
    public int getUserHintResource() {
        return R.string.dlg_downloads_download_failed;
    }
}
