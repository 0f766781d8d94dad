package com.garteren.navigation.download.webInterface;

/**
 * Exception thrown if the response of the server does not match the expected
 * format.
 * 
 */
public class InvalidServerResponseException extends WebServiceTaskException {

    private static final long serialVersionUID = -6956987497787371914L;

    /**
     * As a WebServiceTaskException it reaches callers through the same onError path as other task
     * failures, and it takes the task that received the response.
     */
    public InvalidServerResponseException(FetchFromServerTask<?> task, String detailMessage, Throwable cause) {
        super(task, detailMessage, cause);
    }

    public InvalidServerResponseException(FetchFromServerTask<?> task, String detailMessage) {
        super(task, detailMessage);
    }

    public InvalidServerResponseException(FetchFromServerTask<?> task, Throwable cause) {
        super(task, cause);
    }
}
