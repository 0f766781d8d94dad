/*
 * Download exception for a failed integration that supplies a user-facing hint text resource; the
 * nested subclass swaps in a version-specific hint.
 */
package com.garteren.navigation.download.webInterface;

import com.garteren.navigator.app.R;

public class IntegrationFailedException extends DownloadException {
    private static final long serialVersionUID = 4195332183530846629L;

    public IntegrationFailedException(String message) {
        super(message);
    }

    public IntegrationFailedException(Throwable cause) {
        super(cause);
    }

    public IntegrationFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns the string resource id shown to the user for this failure.
     */
    @Override
    public int getUserHintResource() {
        return R.string.error_web_service_integration_failed;
    }

    /**
     * The same failure when caused by the app version; only the hint resource differs, so callers
     * can catch either type through the parent.
     */
    public static class IntegrationFailedDueToAppVersionException extends IntegrationFailedException {
        private static final long serialVersionUID = -8440181059564728173L;

        public IntegrationFailedDueToAppVersionException(String message) {
            super(message);
        }

        public IntegrationFailedDueToAppVersionException(Throwable cause) {
            super(cause);
        }

        public IntegrationFailedDueToAppVersionException(String message, Throwable cause) {
            super(message, cause);
        }

        @Override
        public int getUserHintResource() {
            return R.string.error_web_service_apk_integration_failed_version;
        }
    }
}
