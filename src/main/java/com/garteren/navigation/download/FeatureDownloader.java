package com.garteren.navigation.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.app.activity.OnMenuClosed;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.FileBlock;
import com.garteren.navigation.download.model.FileDesc;
import com.garteren.navigation.download.webInterface.BlockVerificationFailedException;
import com.garteren.navigation.download.webInterface.ConnectionAbortedException;
import com.garteren.navigation.download.webInterface.DownloadException;
import com.garteren.navigation.download.webInterface.FeatureVerificationFailedException;
import com.garteren.navigation.download.webInterface.FetchFileBlock;
import com.garteren.navigation.download.webInterface.FetchFileListTask;
import com.garteren.navigation.download.webInterface.FileVerificationFailedException;
import com.garteren.navigation.download.webInterface.LicenseExpiredDuringDownloadException;
import com.garteren.navigation.download.webInterface.LicenseServiceException;
import com.garteren.navigation.download.webInterface.MaintenanceException;
import com.garteren.navigation.download.webInterface.WebConnectivityException;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyRingItem;
import com.garteren.navigation.segin.exception.DiskFullException;
import com.garteren.navigation.segin.exception.WebServiceException;
import com.garteren.navigator.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a given feature version from the update service
 */
public class FeatureDownloader implements Interruptible
{
    /**
     * Holds the verbose-log switch.
     */
    private static final boolean LOGGING = false;

    /**
     * The absolute number of retries if the feature fails to verify when all files have been downloaded
     */
    private static final long MAX_RETRIES = 10;

    private static final String PACKED_FEATURE_FILENAME = "packedFeatureVersion.zip";

    /**
     * All files that are included in this feature
     */
    private List<FileDesc> files;

    /**
     * The destination of this feature
     */
    private File destination = null;

    /**
     * how many blocks in total in the entire feature (used for creating progress reports)
     */
    private int totalBlocks = 0;

    /**
     * how many blocks have finished
     */
    private int currentBlocks = 0;
    /**
     * Guards the block counter and the per-file finalisation step, so two threads cannot finalise
     * the same file at once. Any object serves as the lock.
     */
    private final Object fileBlockHandlerMutex = 1;

    /**
     * True if the downloads should be stopped
     */
    private boolean interruptFlag = false;

    /**
     * When true, a valid connection has to be WLAN, as judged by Utils.connectionIsValid.
     */
    private boolean forceUseWLAN = true;

    /**
     * The object that wants to be notified about the progress of this feature download
     */
    private ProgressCallBack callBack;

    /**
     * The feature this downloader is supposed to download
     */
    private final FeatureVersion featureVersion;
    private final Feature.FeatureAttributes featureAttributes;

    private Context context;

    private FeatureDBAccess db;

    private DownloadFolder destinationFolder;

    /**
     * This is a static object in order to limit the number of concurrent downloads.
     */
    private static ThreadPoolExecutor executor;

    /**
     * Created on the constructing thread, so posted install runnables run on that thread's looper.
     * The constructor therefore needs a looper thread.
     */
    private Handler handler;

    /**
     * Setup a new downloader that will download the files of the given feature version to the given destination
     *
     * @param context     the context this task is executed from
     * @param fv          the feature version to download
     * @param destination the folder to put the files into
     */
    public FeatureDownloader(Context context, FeatureVersion fv, DownloadFolder destination, ProgressCallBack callBack)
    {
        this.context = context;
        featureVersion = fv;
        featureAttributes = fv.getFeatureAttributes();

        this.destination = destination.getFeatureVersionFolder(fv);

        this.db = Application.getFeatureDBAccess();

        // Set the progress call back
        this.callBack = callBack;
        destinationFolder = destination;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        forceUseWLAN = Utils.forceWLANForDownloads();

        if (executor == null)
        {
            // Core and max come from the same preference, so the pool has a fixed size. With a
            // bounded queue of 200, a further submit throws RejectedExecutionException.
            int coreThreads = prefs.getInt("download_thread_count", 5); // Default is 5
            int maxThreads = prefs.getInt("download_thread_count", 5); // Default is 5
            final int maxQueueSize = 200;
            executor = new ThreadPoolExecutor(coreThreads, maxThreads, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(maxQueueSize));
        }

        handler = new Handler();
    }

    /**
     * Handles exceptions by outputting the correct message
     *
     * @param e the exception to handle
     */
    private synchronized void handleException(Exception e)
    {
        try
        {
            throw e;
        }
        catch (WebConnectivityException.ServiceUnavailableException wcexc)
        {
            // ServiceUnavailableException is a sub-class of WebConnectivityException - so it must be caught before

            callBack.onError(
                    new MaintenanceException(wcexc.getCaller(),
                            "Could not complete operation because server is currently in maintenance mode.", wcexc));
        }
        catch (WebConnectivityException.ConnectionForbiddenException wcexc)
        {
            // ConnectionForbiddenException is a sub-class of WebConnectivityException - so it must be caught before

            callBack.onError(
                    new LicenseServiceException.UserNotFoundException(wcexc.getCaller(),
                            "The server denied the authentification with the given credentials", wcexc));
        }
        catch (WebConnectivityException e1)
        {
            callBack.onError(new ConnectionAbortedException("The download has failed", e1));
        }
        catch (DownloadException e1)
        {
            callBack.onError(e1);
        }
        catch (WebServiceException e1)
        {
            callBack.onError(new DownloadException("The download has failed", e1));
        }
        catch (Exception unknownException)
        {
            callBack.onError(unknownException);
        }
    }

    /**
     * Start downloading this feature.
     * This will just create a job and then you have to add it to the downloadManager in order to start it
     */
    public void download()
    {
        // Base download behaviour pretty much always the same with the exception
        // that some files in a feature version must be unzipped when downloaded:
        if (featureAttributes.type == Feature.Type.SpeakerTTS
                || featureAttributes.type == Feature.Type.POI
                || featureAttributes.type == Feature.Type.SpeakerOGG)
        {
            // Only these types arrive as one packed archive that is unpacked after verification.
            featureVersion.setPacked(true);
        }
        else
        {
            featureVersion.setPacked(false);
        }

        FetchFileListTask task = new FetchFileListTask(context, featureVersion, new WebServiceCallback<List<FileDesc>>()
        {
            @Override
            public void onError(WebServiceTaskException e)
            {
                handleException(e);
            }

            @Override
            public void onSuccess(Object cookie, final List<FileDesc> files)
            {
                if (!destination.exists())
                {
                    destination.mkdirs();
                }

                // First we persist all the information retrieved from the start download call to the database
                boolean success = true;
                try
                {
                    // The feature, its version and every file descriptor are persisted before any
                    // download is queued. If any of them fails, the error is reported and nothing
                    // is executed.
                    db.persistFeature(featureAttributes);
                    db.persistFeatureVersion(featureVersion);

                    for (FileDesc fd : files)
                    {
                        db.persist(fd);
                    }
                }
                catch (Exception e)
                {
                    handleException(e);
                    success = false;
                }

                final boolean persistOK = success;

                final Runnable downloadRunnable = new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Generate the wake lock
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        // The wake lock and Wi-Fi lock are held for the whole download loop and
                        // released after it ends. An unchecked exception escaping the loop would
                        // skip the release.
                        PowerManager.WakeLock wl = pm.newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK,
                                "PTV_DOWNLOAD_LOCK_" + featureVersion.getFeatureVersionId());
                        wl.acquire();

                        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiManager.WifiLock wfl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PTV_DOWNLOAD_WIFI_LOCK_" + featureVersion.getFeatureVersionId());
                        wfl.acquire();

                        // And finally, try do do the actual downloading
                        FeatureDownloader.this.files = files;

                        // Downloads starts as of now. Mark as downloading.
                        featureVersion.setStatus(FeatureVersion.DownloadStatus.Downloading);
                        db.persistFeatureVersion(featureVersion);

                        totalBlocks = 0;

                        for (FileDesc fd : files)
                        {
                            totalBlocks += fd.getBlockCount();
                        }

                        // Count the blocks still missing in the files that are not verified yet
                        List<FileDesc> unverifiedFiles = db.getUnverifiedFiles(featureVersion);

                        int blocksToDownload = 0;
                        for (FileDesc fd : unverifiedFiles)
                        {
                            // Counts missing blocks, not files. For example, a file with 10 blocks
                            // and 7 verified adds 3.
                            blocksToDownload += fd.getBlockCount() - db.getVerifiedBlockIds(fd).size();
                        }

                        // totalBlocks - blocksToDownload = already downloaded blocks
                        long retries = 0;
                        boolean stop = false;

                        while (!stop)
                        {
                            try
                            {

                                // Check if we're done, in which case we'll need to finalize the download
                                if (blocksToDownload == 0)
                                {

                                    finalizeFeatureDownload();
                                }

                                // Download all blocks in all the unverified files
                                currentBlocks = totalBlocks - blocksToDownload;

                                for (int i = 0; i < unverifiedFiles.size(); i++)
                                {
                                    FileDesc fd = unverifiedFiles.get(i);

                                    try
                                    {
                                        downloadFile(fd);
                                    }
                                    catch (FileVerificationFailedException fvfe)
                                    {
                                        // If a file fails to verify then download that file again
                                        i--;
                                    }
                                }

                                stop = true;
                            }
                            catch (FeatureVerificationFailedException fvfe)
                            {
                                // If the feature fails to verify then retry the download until we've reached
                                // the maximum number of retries
                                if (retries >= MAX_RETRIES)
                                {
                                    handleException(fvfe);
                                    stop = true;
                                }

                                retries++;
                            }
                            catch (DownloadException e1)
                            {
                                handleException(e1);
                                stop = true;
                            }
                            catch (DiskFullException dfe)
                            {
                                // Handle the disk full error
                                handleException(dfe);
                                stop = true;
                            }
                            catch (InterruptedException ie)
                            {
                                // Report that the download is stopped
                                callBack.onStop();
                                stop = true;
                            }
                            catch (Exception e)
                            {
                                handleException(e);
                                stop = true;
                            }
                        }

                        wfl.release();
                        wl.release();
                    }
                };

                if (persistOK)
                {
                    executor.execute(downloadRunnable);
                }
            }
        });

        task.execute();
    }

    /**
     * Verifies the given hashed files against the hashes stored in the database.
     *
     * @param hashedFiles the files to verify
     * @return true if all files hashes match or false otherwise
     */
    private boolean verifyAgainstDb(List<FileDesc> hashedFiles)
    {
        for (FileDesc hashedFile : hashedFiles)
        {
            FileDesc fd = db.getFileDesc(hashedFile.getId());

            // Reads the persisted status from the database, because the in-memory descriptors in
            // the list are stale.
            if (fd.getStatus() != FileDesc.Status.Verified)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Tries to download and integrate a file
     *
     * @param fd the file descriptor of the file to download
     * @throws InterruptedException when the download has been interrupted
     * @throws DownloadException    when the file cannot be downloaded
     */
    private void downloadFile(FileDesc fd) throws InterruptedException, DownloadException,
            DiskFullException
    {
        // Make sure we are downloading over a valid connection. If not we'll have to stop
        // the download process for now.
        boolean allowedByRI = Application.isWLANAllowedByRI();
        if (!Utils.connectionIsValid(forceUseWLAN, allowedByRI))
        {
            throw new ConnectionAbortedException("No valid connection, download aborted");
        }

        File file = new File(destination, fd.getName());

        // Supports file names with subfolders.
        if (!file.getParentFile().exists())
        {
            file.getParentFile().mkdirs();
        }

        RandomAccessBlockFile rabf = null;

        try
        {
            rabf = new RandomAccessBlockFile(file.getAbsolutePath());
        }
        catch (FileNotFoundException e)
        {
            throw new DownloadException("Unable to open destination file", e);
        }

        try
        {
            Set<Integer> blockIds = db.getVerifiedBlockIds(fd);

            // If all blocks were verified on an earlier run, only the whole-file hash is left to
            // check.
            if (blockIds.size() == fd.getBlockCount())
            {
                // All blocks are already verified, only the file itself needs to be finalized

                synchronized(fileBlockHandlerMutex) {
                    finalizeFileDownload(fd, rabf);
                }

            }
            else
            {
                for (int i = 0; i < fd.getBlockCount(); i++)
                {
                    if (!blockIds.contains(i))
                    {
                        try
                        {
                            downloadBlock(fd, rabf, i);
                        }
                        catch (BlockVerificationFailedException bvfe)
                        {
                            // If a downloaded block is invalid then downloadBlock will throw an exception.
                            // In this case just re-try that file block.
                            i--;
                        }
                    }
                }
            }
        }
        catch (DownloadException e)
        {
            throw e;
        }
        catch (InterruptedException e)
        {
            throw e;
        }
        finally
        {
            try
            {
                rabf.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Verifies a full file download against the given descriptor
     *
     * @param fd   the file descriptor to verify against
     * @param rabf the random access block file to verify
     * @throws DownloadException when the file cannot be verified
     */
    private void finalizeFileDownload(FileDesc fd, RandomAccessBlockFile rabf) throws DownloadException
    {
        boolean finished = false;

        try
        {
            String hash = rabf.getHash();

            // Every block may match its own hash while the whole file still does not. In that case
            // all block records are cleared so the file is downloaded again from scratch.
            if (!hash.equals(fd.getHash()))
            {
                // We need to reverify the entire file and all its blocks

                // Delete all the blocks in the database
                FeatureDBAccess db2 = new FeatureDBAccess();
                db2.deleteBlocksByFileId(fd.getId());

                // set the file status back to downloading
                fd.setStatus(FileDesc.Status.FileInProgress);
                db2.persist(fd);

                throw new FileVerificationFailedException("Failed to finalize file download of " + fd.getName() + ", all blocks verified, but the total file hash does not check out");
            }

            fd.setStatus(FileDesc.Status.Verified);
            db.persist(fd);

            // Close rabf file handle if it and all its blocks has been verified
            try
            {
                // The handle is closed here only after verification succeeds. On a mismatch the
                // caller closes it.
                rabf.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finished = true;
        }
        catch (IOException e)
        {
            throw new FileVerificationFailedException("Failed to finalize file download of " + fd.getName(), e);
        }

        // Check if the entire feature is now downloaded. If so then we need to verify the entire feature
        if (finished)
        {
            // The last file to finish triggers finalisation of the whole feature. This runs while
            // the caller holds fileBlockHandlerMutex.
            if (db.isFeatureVersionDownloadComplete(fd.getFeatureVersionId()))
            {

                finalizeFeatureDownload();
            }
        }
    }

    /**
     * Finalizes the download of the entire feature verifying the contents found in the DB.
     *
     * @throws DownloadException when the feature cannot be verified or unpacked
     */
    private void finalizeFeatureDownload() throws DownloadException
    {
        if (!verifyAgainstDb(files))
        {
            // The status is set back to Downloading, so the feature can be resumed without
            // deleting any files.
            featureVersion.setStatus(FeatureVersion.DownloadStatus.Downloading);
            db.persistFeature(featureAttributes);
            db.persistFeatureVersion(featureVersion);

            // We do not need to delete the entire feature. Setting its status back to downloading will suffice
            throw new FeatureVerificationFailedException(
                    "Successfully downloaded all files, but failed to verify the result against the DB");
        }
        else
        {

            // Download is entirely finished. Unpack zip archive, if necessary:
            // (some speaker and POI features)
            FeatureDBAccess db2 = new FeatureDBAccess();
            List<FileDesc> filesInFeatureVersion = db2.getAllFiles(featureVersion);

            // Unpacks only when the version has exactly one file and that file has the packed
            // archive name.
            if (filesInFeatureVersion.size() == 1)
            {
                FileDesc fd = filesInFeatureVersion.get(0);
                String fileName = filesInFeatureVersion.get(0).getName();

                if (fileName.equals(PACKED_FEATURE_FILENAME))
                {
                    // Archive downloaded - unpack and delete:
                    File fileToUnpack = new File(destination, fileName);
                    File unpackFolder = destination;
                    try
                    {
                        // Extracts into the version folder itself, so the unpacked files sit next
                        // to where the archive was.
                        unzipFile(fileToUnpack, unpackFolder);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw new FeatureVerificationFailedException("Successfully downloaded all files, but failed to unpack feature");
                    }
                    // Zip file no longer required:
                    fileToUnpack.delete();
                }
            }

            // Remove aged feature versions of the same feature AFTER having downloaded and verified the new feature version
            final List<Feature> itemToDelete = db2.getVerifiedFeatureVersionsById(featureAttributes.id);

            boolean isUpdate = itemToDelete.size() > 0;

            featureVersion.setStatus(FeatureVersion.DownloadStatus.Installed);
            db2.persistFeature(featureAttributes);
            db2.persistFeatureVersion(featureVersion);

            // Reported as finished before the licence check. A missing key-ring entry raises an
            // error after onFinished has already been called.
            callBack.onFinished();

            // Fetch the current date
            int currentDate = Utils.getCurrentDate();

            // Get the key ring item matching the feature we're going to integrate. If there isn't one
            // the license has most likely expired during the download.
            KeyRingItem krItem = Kernel.getInstance()
                    .getKeyRingManager().getKeyRingItemByFeatureVersionId(Utils.getDeviceId(), currentDate, featureVersion.getFeatureVersionId());

            // Without a key-ring entry for this device and date, integration is skipped. The
            // version stays marked Installed.
            if (krItem == null)
            {
                handleException(new LicenseExpiredDuringDownloadException(
                        "Trying to integrate feature but couldn't find it in key database so its likely that it expired"));

                return;
            }

            // Set the new hash
            featureVersion.setHash(krItem.getHash());

            Runnable installRunnable;

            if (isUpdate)
            {
                installRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            showUpdateIntegrationToast();

                            Activity currentActivity = Kernel.getInstance().getCurrentActivity();

                            if (currentActivity instanceof OnMenuClosed)
                            {
                                ((OnMenuClosed) currentActivity).onMenuCloseButtonClicked();
                            }

                            // If we have an update scheduled then we'll have to disintegrate
                            // the previous version of the feature before we continue.
                            FeatureDisintegrator disint = new FeatureDisintegrator(context, destinationFolder);

                            // Only the first earlier version is disintegrated and deleted.
                            FeatureVersion oldFeatureVersion = itemToDelete.get(0).getInstalledFeatureVersion();

                            // Maybe they previous failed to integrate so ignore exceptions
                            try
                            {
                                // Failures are ignored here so that a half-integrated old version
                                // does not block the new one from being integrated.
                                disint.disintegrate(oldFeatureVersion);
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }

                            try
                            {
                                disint.delete(oldFeatureVersion);
                                FeatureDBAccess db = new FeatureDBAccess();
                                db.cascadedDelete(itemToDelete.get(0).getInstalledFeatureVersion());
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }

                            FeatureIntegrator fi = new FeatureIntegrator(context, destinationFolder);
                            fi.integrate(featureVersion, true);

                            AutoFeatureUpdater.startWithoutUI();
                        }
                        catch (WebServiceException e)
                        {
                            handleException(e);
                        }
                    }
                };
            }
            else
            {
                installRunnable = new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            showFeatureIntegrationToast();

                            FeatureIntegrator fi = new FeatureIntegrator(context, destinationFolder);
                            fi.integrate(featureVersion, true);

                            AutoFeatureUpdater.startWithoutUI();
                        }
                        catch (WebServiceException e)
                        {
                            handleException(e);
                        }
                    }
                };
            }

            // Integration shows toasts and touches the current activity, so it is run on the UI
            // thread, or on the handler's thread when the context is not an activity.
            if (context instanceof Activity)
            {
                Activity activity = (Activity) context;
                activity.runOnUiThread(installRunnable);
            }
            else
            {
                handler.post(installRunnable);
            }
        }
    }

    private void unzipFile(File zipfile, File unzipFolder) throws DownloadException, IOException
    {
        // The target folder must already exist. The method never creates the root itself.
        if (!unzipFolder.exists())
        {

            // Cancel unzip and throw exception if the folder does not exist
            throw new DownloadException("Unzip folder does not exist: " + unzipFolder.getAbsolutePath());
        }

        int MEGABYTE = 1024 * 1024;
        byte[] buffer = new byte[MEGABYTE];
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipfile));
        ZipEntry ze = null;

        while ((ze = zis.getNextEntry()) != null)
        {

            String filename = ze.getName();
            if (ze.isDirectory())
            {
                resolveZipEntry(unzipFolder, filename).mkdirs();
            }
            else
            {
                File unzipFile = resolveZipEntry(unzipFolder, filename);

                if (!unzipFile.getParentFile().exists())
                {
                    unzipFile.getParentFile().mkdirs();
                }
                // On a write exception the streams are not closed.
                FileOutputStream fos = new FileOutputStream(unzipFile);
                int len;
                while ((len = zis.read(buffer)) != -1)
                {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                zis.closeEntry();
            }
        }
        zis.close();
    }

    /**
     * Rejects entries whose canonical path leaves the folder, for example "../x". Comparing with
     * the separator appended stops a sibling like "dir2" from matching "dir".
     */
    private static File resolveZipEntry(File folder, String entryName) throws IOException
    {
        File target = new File(folder, entryName);
        String basePath = folder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
        {
            throw new IOException("Zip entry is outside of the unzip folder: " + entryName);
        }
        return target;
    }

    private void showFeatureIntegrationToast()
    {
        Toast.makeText(Application.getContext(),
                Application.getContext().getString(R.string.dlg_download_feature_integration_process),
                Toast.LENGTH_LONG).show();
    }

    private void showUpdateIntegrationToast()
    {
        Toast.makeText(Application.getContext(),
                Application.getContext().getString(R.string.dlg_download_update_integration_process),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Integrates a block into a given file
     *
     * @param fd    the file descriptor the block belongs to so we can verify the block
     * @param block the block to be integrated
     * @param rabf  the random access block file to put the block in
     * @throws DiskFullException when the storage is full
     * @throws InterruptedException when the transfer has been interrupted
     */
    private void integrateBlock(FileDesc fd, FileBlock block, RandomAccessBlockFile rabf) throws DiskFullException,
            InterruptedException, DownloadException
    {
        try
        {
            // Checked again here because several blocks can be in flight on different threads.
            if (isInterrupted())
            {

                throw new InterruptedException();
            }

            // The block is recorded as Missing before the write, so a crash during the write does
            // not leave a stale Verified record.
            block.setStatus(FileBlock.Status.Missing);
            db.persist(block);

            rabf.write(block, this);

            // Verify the block
            if (!rabf.getBlockHash(block).equals(block.getHash()))
            {
                block.setStatus(FileBlock.Status.Missing);
                db.persist(block);

                throw new BlockVerificationFailedException("Unable to integrate block with ID " + block.getId() + ", hashes don't match");
            }

            // Reported with the count from before this block is added, so progress lags by one
            // block.
            callBack.onProgress(currentBlocks, totalBlocks);

            // The block was successfully integrated and can be marked as verified
            block.setStatus(FileBlock.Status.Verified);
            db.persist(block);

            // Finalize the file download
            synchronized (fileBlockHandlerMutex)
            {
                currentBlocks += 1;

                // The verified set is read again under the lock, so only the thread that sees the
                // final block finalises the file.
                Set<Integer> verifiedBlockIds = db.getVerifiedBlockIds(fd);

                if (verifiedBlockIds.size() == fd.getBlockCount())
                {

                    finalizeFileDownload(fd, rabf);
                }
            }
        }
        catch (IOException e)
        {
            // Something wrong with the block. Better mark it as missing and throw an exception
            block.setStatus(FileBlock.Status.Missing);
            db.persist(block);

            StatFs stat = new StatFs(Kernel.getInstance().getSdCardPath());
            // Widened to long before multiplying, so large cards do not overflow int. A shortfall
            // below this block's size is reported as disk full rather than as an I/O error.
            if (((long) stat.getBlockSize() * (long) stat.getAvailableBlocks()) < block.getSize())
            {
                throw new DiskFullException();
            }

            throw new DownloadException("Unable to integrate block with ID " + block.getId() + " due to IO error", e);
        }
    }

    /**
     * Downloads a block and integrates it into the given file
     *
     * @param fd     the file descriptor to download blocks for
     * @param rabf   the random access block file to put the downloaded block into
     * @param blokId the ID of the block to download
     * @throws DownloadException    if any download error occurs
     * @throws InterruptedException when the download has been interrupted
     */
    private void downloadBlock(FileDesc fd, RandomAccessBlockFile rabf, int blokId) throws DownloadException, InterruptedException, DiskFullException
    {
        if (isInterrupted())
        {

            throw new InterruptedException();
        }

        // Make sure we are downloading over a valid connection. If not we'll have to stop
        // the download process for now.
        boolean allowedByRI = Application.isWLANAllowedByRI();
        if (!Utils.connectionIsValid(forceUseWLAN, allowedByRI))
        {
            throw new ConnectionAbortedException("No valid connection, download aborted");
        }


        // Download the blocks for the given file
        FetchFileBlock ffb = new FetchFileBlock(context, ApplicationConstants.DOWNLOAD_SERVER_URL, fd, blokId, this);
        try
        {
            FileBlock block = ffb.execute();

            integrateBlock(fd, block, rabf);
        }
        finally
        {
            // Runs whether or not the fetch or integration throws.
            ffb.close();
        }
    }

    /**
     * Stops the downloader
     */
    public void stop()
    {
        setInterruptFlag(true);
    }

    @Override
    public synchronized boolean isInterrupted()
    {
        return interruptFlag;
    }

    private synchronized void setInterruptFlag(boolean flag)
    {
        interruptFlag = flag;
    }
}
