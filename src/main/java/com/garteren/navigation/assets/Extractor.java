/*
 * Decides whether the assets need extracting and drives one ExtractionTask at a time, reporting to
 * a Listener that can come and go with the screen. Extraction is skipped when checkFile exists and
 * the build number stored in default shared preferences matches the current one; a successful run
 * stores the current build number. onStart attaches a listener and begins or resumes, onPause
 * detaches it, and onRetry forces a fresh extraction. A task is replaced only after it has
 * finished, because an AsyncTask runs once.
 */
package com.garteren.navigation.assets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Extractor {

    public interface Listener {
        ProgressDialog makeDialog();

        void dismissDialog(ProgressDialog progressDialog);

        void onError(Exception e);

        void onComplete();

        void onNotEnoughSpace();
    }

    /**
     * Maps each directory to the number of bytes that must be free in it before extraction starts.
     */
    Map<File, Long> freeSpace;
    List<Job> jobs;
    /**
     * This class only tests it for existence and deletes it on retry; it never creates it.
     */
    private final File checkFile;
    private final String buildNumber;
    private Context context;
    private Listener listener;
    private ProgressDialog progressDialog;
    private ExtractionTask extractor;

    public Extractor(
            Context ctx,
            List<Job> jobs,
            File checkFile,
            String buildNumber,
            Map<File, Long> freeSpace) {
        this.context = ctx.getApplicationContext();
        this.jobs = jobs;
        this.checkFile = checkFile;
        this.buildNumber = buildNumber;
        this.freeSpace = freeSpace;
    }

    public void onStart(Listener listener) {
        this.listener = listener;
        // A finished task is replaced because it cannot run again. A pending or running task is
        // kept, so returning to the screen reattaches to it.
        if (extractor == null) {
            initializeExtractor();
        } else if (extractor.getStatus() == AsyncTask.Status.FINISHED) {
            reinitializeExtractor();
        }
        start();
    }

    public void onRetry() {
        // Removing the check file makes assetsUpToDate false, so start extracts again if there is
        // space; reinitializeExtractor throws if the previous task is still pending or running.
        if (checkFile.exists()) {
            checkFile.delete();
        }
        reinitializeExtractor();
        start();
    }

    public void onPause() {
        if (progressDialog != null) {
            listener.dismissDialog(progressDialog);
        }
        // Dropping the listener makes the task's callbacks skip the UI until onStart attaches a
        // new one.
        listener = null;
        progressDialog = null;
    }

    private void start()  {
        // A running task keeps working across pauses, so only a new dialog is shown, and the next
        // progress update fills it in.
        if (extractor.getStatus() == AsyncTask.Status.RUNNING) {
            progressDialog = listener.makeDialog();
            progressDialog.show();
        } else if (!assetsUpToDate()) {
            if (enoughSpace()) {
                extractor.execute(jobs);
            } else {
                listener.onNotEnoughSpace();
            }
        } else {
            listener.onComplete();
        }
    }

    private void reinitializeExtractor() {
        if (extractor.getStatus() != AsyncTask.Status.FINISHED) {
            throw new RuntimeException("Last extraction task hasn't finished yet!");
        }
        extractor = null;
        initializeExtractor();
    }

    private void initializeExtractor() {
        if (extractor != null) {
            return;
        }
        extractor = new ExtractionTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // These callbacks run on the main thread and check listener because onPause may
                // have cleared it while the task ran.
                if (listener != null) {
                    progressDialog = listener.makeDialog();
                    progressDialog.show();
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);
                if (listener != null && progressDialog != null) {
                    listener.dismissDialog(progressDialog);
                }
                progressDialog = null;
                if (e != null) {
                    if (listener != null)  {
                        listener.onError(e);
                    }
                } else {
                    // The build number is stored only after both extraction and verification
                    // succeed, so after a failed run the next start extracts again.
                    setLastBuildNumber(buildNumber);
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (progressDialog != null) {
                    // values holds (done, total) as published by ExtractionTask.
                    progressDialog.setProgress(values[0]);
                    progressDialog.setMax(values[1]);
                }
            }
        };
    }

    private boolean enoughSpace() {
        boolean enoughSpace = true;
        // Every listed directory must have enough room; an empty map always counts as enough.
        for (Map.Entry<File, Long> e : freeSpace.entrySet()) {
            Long requiredFreeSpace = e.getValue();
            final StatFs statFs = new StatFs(e.getKey().getAbsolutePath());
            // Casting to long before multiplying avoids int overflow: 4096-byte blocks times
            // 1,000,000 free blocks is 4,096,000,000, which is above the int maximum.
            Long currentAvailableSpace = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
            if (currentAvailableSpace < requiredFreeSpace) {
                enoughSpace = false;
                break;
            }
        }
        return enoughSpace;
    }

    private boolean assetsUpToDate() {
        if (!checkFile.exists()) {
            return false;
        }
        if (!hasBuildNumberChanged()) {
            return true;
        }
        return false;
    }

    public boolean isNewInstallation() {
        // Returns true until a successful extraction has stored a build number.
        if (getLastBuildNumber().equalsIgnoreCase("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true on a new installation or when the stored build number differs from the current one.
     */
    private boolean hasBuildNumberChanged() {
        if (isNewInstallation()) {
            return true;
        } else if (!buildNumber.equalsIgnoreCase(getLastBuildNumber())) {
            return true;
        } else {
            return false;
        }
    }

    @NonNull
    private String getLastBuildNumber() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("system_version", "");
    }

    private void setLastBuildNumber(String version) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("system_version", version);
        // commit writes synchronously, so the value is saved before onComplete runs.
        editor.commit();
    }
}
