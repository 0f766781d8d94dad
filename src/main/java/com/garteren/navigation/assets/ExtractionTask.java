/*
 * Extracts the jobs in the first argument off the main thread and publishes each step as (done,
 * total). It then verifies the files against the assets and returns null on success, the
 * IOException from extraction, or an exception if verification fails.
 */
package com.garteren.navigation.assets;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class ExtractionTask extends AsyncTask<List<Job>, Integer, Exception> {

    @Override
    protected Exception doInBackground(List<Job>... params) {
        try {
            Assets.extractDirectories(params[0], new Assets.CallBack() {
                @Override
                public void onProgress(int progress, int total) {
                    publishProgress(progress, total);
                }
            });
        } catch (IOException e) {
            Log.e("ExtractionTask", "Exception occured ", e);
            return e;
        }
        if (!Assets.checkDirectories(params[0])) {
            return new Exception("Asset verification failed");
        }
        return null;
    }
}
