/*
 * Walks the asset tree under a root path, copies it into a directory on disk, and checks such a
 * copy against the assets byte for byte. Iteration comes from RecursiveAssetsIterator, so each
 * pass, including size(), lists the asset tree anew. The instance methods handle one root and one
 * target. The static methods run a list of jobs in order and merge each job's per-entry callbacks
 * into one running count over the summed sizes of all jobs.
 */
package com.garteren.navigation.assets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Assets implements Iterable<Entry> {
    private final Context context;
    private final String path;

    public Assets(Context context, String path) {
        this.context = context.getApplicationContext();
        this.path = path;
    }

    @Override
    public Iterator<Entry> iterator() {
        return new RecursiveAssetsIterator(context, path);
    }

    /**
     * Counts by walking the whole tree, so every directory is listed again. Directories count as
     * entries just as files do, which matches the progress steps of extraction and checking.
     */
    public int size() {
        int length = 0;
        for (Entry e : this) {
            length++;
        }
        return length;
    }

    /**
     * Receives the number of entries handled so far and the total, either for one instance or
     * summed over all jobs.
     */
    public interface CallBack {
        void onProgress(int progress, int total);
    }

    public static boolean checkDirectories(List<Job> jobs) {
     return checkDirectories(jobs, null);
    }

    public static boolean checkDirectories(List<Job> jobs, @Nullable final CallBack callback) {
        final AtomicInteger totalEntries = new AtomicInteger(0);
        final AtomicInteger currentEntries = new AtomicInteger(0);
        for (Job j : jobs) {
            // Sizes are summed up front so the first callback already knows the grand total; with
            // jobs of 10 and 5 entries the caller sees 1/15 through 15/15.
            totalEntries.set(totalEntries.intValue() + j.getAssets().size());
        }
        for (Job job : jobs) {
            // The first failing job stops the loop, so later jobs are never checked and progress
            // stops short of the total.
            if (!job.getAssets().checkDirectory(job.getDestination(), new CallBack() {
                @Override
                public void onProgress(int progress, int total) {
                    // The inner progress and total are ignored; each call just advances the shared
                    // counter by one.
                    currentEntries.set(currentEntries.intValue() + 1);
                    if (callback != null) {
                        callback.onProgress(currentEntries.intValue(), totalEntries.intValue());
                    }
                }
            })) {
                return false;
            }
        }
        return true;
    }

    public static void extractDirectories(List<Job> jobs) throws IOException {
        extractDirectories(jobs, null);
    }

    public static void extractDirectories(List<Job> jobs, @Nullable final  CallBack callback) throws IOException {
        final AtomicInteger totalEntries = new AtomicInteger(0);
        final AtomicInteger currentEntries = new AtomicInteger(0);
        for (Job j : jobs) {
            totalEntries.set(totalEntries.intValue() + j.getAssets().size());
        }
        for (Job j : jobs) {
            // Jobs run one after another; an IOException from any job ends the loop and reaches
            // the caller, and later jobs are not extracted.
            j.getAssets().extractDirectory(j.getDestination(), new CallBack() {
                @Override
                public void onProgress(int progress, int total) {
                    currentEntries.set(currentEntries.intValue() + 1);
                    if (callback != null) {
                        callback.onProgress(currentEntries.intValue(), totalEntries.intValue());
                    }
                }
            });
        }
    }

    public void extractDirectory(File target) throws IOException {
        extractDirectory(target, null);
    }

    public void extractDirectory(File target, @Nullable CallBack callback1)
            throws IOException {
        target.mkdirs();
        // Entries are collected first so the count used as the progress total is fixed before any
        // file is written.
        List<Entry> entries = new ArrayList<>();
        for (Entry e : this) {
            entries.add(e);
        }
        int progress = 0;
        for (Entry e : entries) {
            // Entry paths are the root plus "/" plus a relative part, so stripping the root leaves
            // a leading slash that File resolves under target; root "maps" and entry
            // "maps/de/a.bin" give target/de/a.bin.
            File entryFile = new File(target, e.getPath().substring(path.length()));

            // The iterator yields a directory before anything inside it, so parent directories
            // exist by the time their files are written.
            if (e.isDirectory()) {
                entryFile.mkdirs();
                assert (entryFile.isDirectory());
            } else {
                InputStream input = null;
                FileOutputStream fos = null;
                try {
                    input = context.getAssets().open(e.getPath());
                    fos = new FileOutputStream(entryFile);
                    copyFile(input, fos);
                } catch (Exception e1) {
                    Log.e("Assets", e1.getMessage());
                    throw e1;
                } finally {
                    if (input != null) {
                        input.close();
                    }
                    if (fos != null) {
                        // Syncing the descriptor before closing forces the copied bytes down to
                        // the storage device before the method moves on.
                        fos.flush();
                        fos.getFD().sync();
                        fos.close();
                    }
                }
            }
            progress++;
            if (callback1 != null) {
                callback1.onProgress(progress, entries.size());
            }
        }
    }

    public boolean checkDirectory(File target) {
        return checkDirectory(target, null);
    }

    /**
     * Returns false when the target or any entry is missing, when any file's content differs, or
     * when a stream fails. Directories are only checked for existence, and files in target that
     * have no matching asset are not looked at.
     */
    public boolean checkDirectory(File target, @Nullable CallBack callback1) {
        if (!target.exists()) {
            return false;
        }
        List<Entry> entries = new ArrayList<>();
        for (Entry e : this) {
            entries.add(e);
        }
        int progress = 0;
        for (Entry e : entries) {
            File entryFile = new File(target, e.getPath().substring(path.length()));
            if (!entryFile.exists()) {
                return false;
            } else {
                if (!e.isDirectory()) {
                    InputStream assetStream = null;
                    FileInputStream existingFileStream = null;
                    try {
                        boolean isEqual;
                        assetStream = context.getAssets().open(e.getPath());
                        existingFileStream = new FileInputStream(entryFile);
                        isEqual = contentIsEqual(assetStream, existingFileStream);
                        if (!isEqual) {
                            return false;
                        }
                    } catch (Exception e1) {
                        Log.e("Assets", e1.getMessage());
                        return false;
                    } finally {
                        try {
                            if (assetStream != null) {
                                assetStream.close();
                            }
                            if (existingFileStream != null) {
                                existingFileStream.close();
                            }
                        } catch (Exception e2) {
                            Log.e("Assets", e2.getMessage());
                            return false;
                        }

                    }
                }
                // Progress is reported only for entries that passed, so a failing check stops the
                // count early.
                progress++;
                if (callback1 != null) {
                    callback1.onProgress(progress, entries.size());
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when both streams end at the same point and every chunk matched. Each
     * chunk of the existing file is read up to the length of the asset chunk before comparing.
     */
    private boolean contentIsEqual(InputStream assetStream, InputStream existingFileStream) throws IOException {
        byte[] buffer1 = new byte[1024];
        byte[] buffer2 = new byte[1024];
        while(true) {
            int read1 = assetStream.read(buffer1);
            if (read1 == -1) {
                // The existing file must end here as well
                return existingFileStream.read() == -1;
            }
            // The existing file may return fewer bytes per read than the asset did, so this loop
            // fills buffer2 up to read1 bytes; a file that ends mid-chunk is shorter and therefore
            // unequal.
            int read2 = 0;
            while (read2 < read1) {
                int n = existingFileStream.read(buffer2, read2, read1 - read2);
                if (n == -1) {
                    return false;
                }
                read2 += n;
            }
            for (int i = 0; i < read1; i++) {
                if (buffer1[i] != buffer2[i]) {
                    return false;
                }
            }
        }
    }

    /**
     * Copies in chunks of up to 1024 bytes until end of stream and leaves both streams open for
     * the caller to close.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
