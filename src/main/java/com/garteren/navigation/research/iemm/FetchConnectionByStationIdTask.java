/*
 * Asks the server at PTASettings.PTA_SERVER_URL for connections between two station IDs at a given
 * time and passes the response string to a WebServiceCallback. The base task fetches the URI that
 * getURL builds, then calls onSuccess or onError here, and both paths end in the same callback.
 */
package com.garteren.navigation.research.iemm;

import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.download.webInterface.FetchStringFromServerTask;
import com.garteren.navigation.download.webInterface.WebConnectivityException;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;

public class FetchConnectionByStationIdTask extends FetchStringFromServerTask {

    private static final String FUNCTION_NAME = "connections/query";

    private int fromId;
    private int toId;
    private long date;

    private WebServiceCallback<String> callback;

    public FetchConnectionByStationIdTask(Context ctx, int fromId, int toId, long date, WebServiceCallback<String> callback) {
        super(ctx, 50, false);
        this.fromId = fromId;
        this.toId = toId;
        this.date = date;
        this.callback = callback;
    }

    @Override
    protected void onSuccess(String result) {
        // A WebServiceTaskException thrown by the callback's own onSuccess is sent back to that
        // callback's onError, so the caller may see onError after onSuccess has started.
        try {
            callback.onSuccess(this, result);
        } catch (WebServiceTaskException e) {
            callback.onError(e);
        }
    }
    
    @Override
    protected void onError(WebConnectivityException error) {
        callback.onError(error);
    }

    @Override
    protected Uri getURL() {
        Uri serverUrl = Uri.parse(PTASettings.PTA_SERVER_URL);

        // appendEncodedPath keeps the slash in "connections/query" as a path separator; appendPath
        // would percent-encode it.
        Uri.Builder uriBuilder = serverUrl.buildUpon().appendEncodedPath(FUNCTION_NAME);

        // The query parameters come out in call order, e.g.
        // fromId=12&toId=34&date=<date>&departure=1&provider=vrn.
        uriBuilder.appendQueryParameter("fromId", String.valueOf(fromId));
        uriBuilder.appendQueryParameter("toId", String.valueOf(toId));
        uriBuilder.appendQueryParameter("date", String.valueOf(date));
        uriBuilder.appendQueryParameter("departure", "1");  // search for next connections starting at this time (not arriving)
        uriBuilder.appendQueryParameter("provider", "vrn");

        return uriBuilder.build();
    }
}
