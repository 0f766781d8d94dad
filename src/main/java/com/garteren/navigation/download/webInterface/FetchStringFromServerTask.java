/*
 * Base for server tasks whose response is consumed as text; it passes its settings on to
 * FetchFromServerTask unchanged and supplies parseResponse.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;

import java.io.IOException;

import okhttp3.Response;

/**
 * Task that fetches a String from the download server.
 * 
 */
public abstract class FetchStringFromServerTask extends FetchFromServerTask<String> {
    /**
     * Initialize the task.
     */
    public FetchStringFromServerTask(Context context, int maxParallelDownloads, boolean quickFail) {
        super(context, maxParallelDownloads, quickFail);
    }

    @Override
    protected String parseResponse(Response response) throws IOException {
        // Reads the whole response body into one string.
        String responseString = response.body().string();
        return responseString;
    }

}
