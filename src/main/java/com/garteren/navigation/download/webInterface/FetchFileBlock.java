/*
 * Downloads one numbered block of a file on the calling thread, retrying with growing pauses, and
 * returns a FileBlock whose data stream is still open on the HTTP body. execute checks the
 * connection, requests getURL, and loops until parseResponse succeeds or the attempts run out.
 * sleepIfNotInterrupted lets the Interruptible end a wait early. parseResponse stores the body
 * stream in the input field, so close should be called once the block's data has been read.
 */
package com.garteren.navigation.download.webInterface;

import android.content.Context;
import android.net.Uri;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.Interruptible;
import com.garteren.navigation.download.model.FileBlock;
import com.garteren.navigation.download.model.FileDesc;
import com.garteren.navigation.sdk.HttpClientSingleton;
import com.garteren.navigation.segin.exception.WebServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import okhttp3.Request;
import okhttp3.Response;

/** download a block of a file from the server */
public class FetchFileBlock {
    private static final String	FUNCTION_NAME		= "downloadService/download";
    /**
     * Up to NUM_RETRIES + 1 = 101 attempts, because i is raised before each attempt and the loop
     * goes on while i <= 100.
     */
    private static final int	NUM_RETRIES			= 100;
    private static final long	SLEEP_TIME			= 200;
    private static final long	MAX_SLEEP_TIME		= 5 * 60 * 1000;
    private static final int	CONNECTION_TIMEOUT	= 500;

    private FileDesc			file;
    private int					blockId;
    private boolean				useOnlyWLAN			= false;
    private Interruptible interruptible;

    private String				baseURL				= "";
    private String				md5Hash;

    private Response			response			= null;
    private InputStream			input				= null;

    public FetchFileBlock(Context context, String serverUrl, FileDesc file, int blockId, Interruptible interruptible) {
        baseURL = serverUrl;
        this.file = file;
        this.blockId = blockId;
        useOnlyWLAN = Utils.forceWLANForDownloads();
        this.interruptible = interruptible;
    }

	public FileBlock execute() throws DownloadException {

		final boolean wlanAllowedByRI = Application.isWLANAllowedByRI();
		if (!Utils.connectionIsValid(useOnlyWLAN, wlanAllowedByRI)) {
			throw new DownloadException("No connection");
		}

		@SuppressWarnings("nls")
		final String url = getURL().toString();
		WebServiceException lastException = null;

		// Setting Accept-Encoding explicitly means OkHttp leaves gzip bodies compressed, which is
		// why parseResponse wraps the stream itself.
		final Request request = new Request.Builder()
				.url(url)
				.addHeader("Accept-Encoding", "gzip") //$NON-NLS-1$ //$NON-NLS-2$
				.build();

		int i = 0;
		FileBlock result = null;
		do {
			// The wait before attempt k is (k-1)² × 200 ms: 0, 200, 800, 1800 ms and so on. From
			// attempt 40 it reaches the 5-minute cap, since 39² × 200 = 304,200 ms.
			long currentSleepTime = i == 0 ? 0 : i * i * SLEEP_TIME;
			currentSleepTime = Math.min(currentSleepTime, MAX_SLEEP_TIME);
            i++;
			try {
				if (currentSleepTime > 0) {
					// Once the Interruptible reports an interruption, every later attempt fails
					// here before sending a request, so while it stays set the loop soon runs out
					// and execute throws DownloadException.
					sleepIfNotInterrupted(currentSleepTime);
				}
				this.response = HttpClientSingleton.instance()
						.newCall(request).execute();
				// Any status other than 200 is turned into an exception before the body is
				// touched.
				if (this.response.code() != 200) {
					throw WebConnectivityException.fromHTTPResponse(this, response);
				}

				result = parseResponse(response);

				// Clearing the last error is what ends the loop after a successful attempt.
				lastException = null;
			} catch (InterruptedException e) {
				lastException = new WebConnectivityException.CouldNotConnectException(this, //$NON-NLS-1$
						"server communication interrupted", e); //$NON-NLS-1$
			} catch (IOException e) {
				lastException = new WebConnectivityException.CouldNotConnectException(this, //$NON-NLS-1$
						"unable to contact server", e); //$NON-NLS-1$
			} catch (WebServiceException e) {
				lastException = new WebConnectivityException.CouldNotConnectException(this, //$NON-NLS-1$
						"unable to contact server", e); //$NON-NLS-1$
			}
		} while (lastException != null && i <= NUM_RETRIES);

		// A remaining error means every attempt failed; only the last cause is kept, with the
		// block id and file name added.
		if (lastException != null) {
			throw new DownloadException(
					"unable to download block with id " + blockId + " of file " + file.getName(), lastException); //$NON-NLS-1$
		}
		return result;
	}


    /**
     * Sleeps in 200 ms steps, checking the interruption before each step, so 1800 ms is nine steps
     * and an interruption is noticed within about 200 ms.
     */
    private void sleepIfNotInterrupted(long sleepTime) throws InterruptedException {
        for (long i = 0; i < sleepTime; i += SLEEP_TIME) {
            if (interruptible != null && interruptible.isInterrupted())
                throw new InterruptedException();
			else
				Thread.sleep(SLEEP_TIME);
        }
    }

    private FileBlock parseResponse(Response response) throws WebServiceTaskException {
        try {
            // return string content
            this.input = this.response.body().byteStream();
            // The empty default keeps a missing Content-Encoding header from causing a null
            // comparison.
            if (this.response.header("Content-Encoding", "").equalsIgnoreCase("gzip")) { //$NON-NLS-1$ //$NON-NLS-2$
                this.input = new GZIPInputStream(input);
            }

            // A reply without the hash header fails this attempt, even with a body.
            md5Hash = this.response.header("hash"); //$NON-NLS-1$
            if (md5Hash == null) {
                throw new WebServiceTaskException(this, "No hash header received"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // blocks are 1 MiB each, the last one holds the rest
            final int restData = this.file.getSize() - (this.blockId * 1048576);
            // The block starts as Missing with its stream attached and not yet read.
            final FileBlock fileBlock = new FileBlock(blockId, this.file.getId(), md5Hash, FileBlock.Status.Missing,
                    Math.min(1048576, restData));
            fileBlock.setDataStream(this.input);

            return fileBlock;
        } catch (IllegalStateException e) {
            throw new WebServiceTaskException(this,
                    "unable to process block with id " + blockId + " of file " + file.getName(), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new WebServiceTaskException(this,
                    "unable to process block with id " + blockId + " of file " + file.getName(), e); //$NON-NLS-1$
        }
    }

    /**
     * Example: block 3 of "map.dat" in feature version 5 gives
     * downloadService/download?feature_version_id=5&filename=map.dat&block=3, with the file name
     * query-encoded.
     */
    protected Uri getURL() {
        return Uri.parse(baseURL).buildUpon()
                .appendEncodedPath(FUNCTION_NAME)
                .appendQueryParameter("feature_version_id", String.valueOf(file.getFeatureVersionId())) //$NON-NLS-1$
                .appendQueryParameter("filename", file.getName()) //$NON-NLS-1$
                .appendQueryParameter("block", String.valueOf(blockId)) //$NON-NLS-1$
                .build();
    }

    /**
     * Closes only the stream from the latest parsed response; a failure to close is printed, not
     * rethrown.
     */
    public void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
