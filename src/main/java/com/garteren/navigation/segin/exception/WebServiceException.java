/*
 * Checked exception for web-service failures that can also supply text for the user. getUserHint
 * resolves the string resource returned by getUserHintResource against the given Context.
 */
package com.garteren.navigation.segin.exception;

import android.content.Context;

import com.garteren.navigator.app.R;

public class WebServiceException extends Exception {

    private static final long serialVersionUID = -3302054036778085310L;

    public WebServiceException() {
        super();
    }

    public WebServiceException(String message) {
        super(message);
    }

    public WebServiceException(Throwable throwable) {
        super(throwable);
    }

    public WebServiceException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public String getUserHint(Context context) {
        return context.getString(getUserHintResource());
    }

    /**
     * Protected so subclasses can return a more specific string resource; the default is the
     * general web-service error text.
     */
    protected int getUserHintResource() {
        return R.string.error_web_service_general;
    }

}
