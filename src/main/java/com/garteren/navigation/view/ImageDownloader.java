/*
 * Loads images from URLs into ImageViews on background tasks, checking the optional cache first.
 * download marks the view with a placeholder drawable that weakly holds its task, so a later
 * request for the same view can cancel a task for another URL. A finished task writes to the view
 * only if it is still the marked one. Results, including the fallback on failure, are cached under
 * the task's URL.
 */
package com.garteren.navigation.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.garteren.navigation.sdk.HttpClientSingleton;
import com.garteren.navigation.segin.Log;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;

import okhttp3.Request;
import okhttp3.Response;

public class ImageDownloader {
	private static final String LOG_TAG = null;
	private BitmapCache cache = null;
	private FallBackBitmap fallBackBitmap;

	public ImageDownloader() {
	}

	public ImageDownloader(BitmapCache cache, FallBackBitmap fallBackBitmap) {
		this.cache = cache;
		this.fallBackBitmap = fallBackBitmap;
	}

	/**
	 * Placeholder drawable set on the view while a download runs. It points to the pending task
	 * without keeping that task alive.
	 */
	static class DownloadTaskCarryingDrawable extends ColorDrawable {
		private final WeakReference<DownloaderTask> taskReference;

		public DownloadTaskCarryingDrawable(DownloaderTask task) {
			super(Color.BLACK);
			taskReference = new WeakReference<DownloaderTask>(task);
		}

		public DownloaderTask getDownloaderTask() {
			return taskReference.get();
		}
	}

	private static DownloaderTask getDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadTaskCarryingDrawable) {
				DownloadTaskCarryingDrawable downloadCarryingDrawable = (DownloadTaskCarryingDrawable) drawable;
				return downloadCarryingDrawable.getDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * Returns false when the view already has a task for the same URL. Otherwise it returns true,
	 * after cancelling any task for a different URL.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
		DownloaderTask downloaderTask = getDownloaderTask(imageView);
		if (downloaderTask != null) {
			String bitmapUrl = downloaderTask.getURL();
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				downloaderTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	public void download(String url, ImageView imageView) {
		cancelPotentialDownload(url, imageView);
		if (cache != null) {
			Bitmap bitmap = cache.getBitmap(url);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			}
		}
		// The placeholder set just below replaces this fallback at once and stays until the task
		// finishes.
		imageView.setImageBitmap(fallBackBitmap.getBitmap());
		DownloaderTask task = new DownloaderTask(imageView);
		DownloadTaskCarryingDrawable downloadedDrawable = new DownloadTaskCarryingDrawable(task);
		imageView.setImageDrawable(downloadedDrawable);
		task.execute(url);
	}

	Bitmap downloadBitmap(String url) {
		final Request request = new Request.Builder().url(url).addHeader("Accept-Encoding", "gzip").build();

		boolean success = false;
		int tries = 0;
		// Tries up to five times, pausing 500 ms before each retry. An exception leads to a retry,
		// while any non-200 status ends the loop with null. For example, three timeouts followed
		// by a 200 return the bitmap on the fourth attempt.
		while (!success && tries < 5) {
			try {
				if (tries > 0)
					Thread.sleep(500);
				tries++;
				final Response response = HttpClientSingleton.instance().newCall(request).execute();

				if (response.code() == 200) {
					InputStream content = null;
					Bitmap bitmap;
					try {
						content = response.body().byteStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int c;
						// Buffers the whole body, one byte at a time, so it can be decoded from a
						// byte array.
						while((c = content.read()) != -1) {
							baos.write(c);
						}
						byte[] bytes = baos.toByteArray();

						// Undecodable bytes give null, which is returned without a retry.
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					} catch (Throwable t) {
						// close the stream and let the outer handlers log and retry
						if (content != null) {
							content.close();
						}
						throw t;
					}
					if (content != null) {
						success = true;
						content.close();
					}
					return bitmap;
				} else {
					success = true;
					Log.w("ImageDownloader", "Error " + response.code() + " while retrieving bitmap from " + url);
				}
			} catch (InterruptedIOException e) {
				Log.w(LOG_TAG, "Interrupted I/O error while retrieving bitmap from " + url, e);
			} catch (IOException e) {
				Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + url, e);
			} catch (IllegalStateException e) {
				Log.w(LOG_TAG, "Incorrect URL: " + url);
			} catch (Exception e) {
				Log.w(LOG_TAG, "Error while retrieving bitmap from " + url, e);
			}
		}
		return null;
	}

	class DownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String url = "";

		public DownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept so that cancelPotentialDownload can compare URLs and onPostExecute can cache by
			// URL. It is empty until the task runs.
			url = params[0];
			return downloadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				DownloaderTask downloaderTask = getDownloaderTask(imageView);
				// Only the task still held by the view's placeholder may update the view, so the
				// newest request wins. A collected view yields null here, which never equals this
				// task.
				if (this == downloaderTask) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
						if (cache != null) {
							cache.addBitmap(getURL(), bitmap);
						}
					} else {
						// The fallback is cached under the failed URL, so a cache that keeps it
						// answers later requests for that URL without fetching again.
						if (cache != null) {
							cache.addBitmap(getURL(), fallBackBitmap.getBitmap());
						}
						imageView.setImageBitmap(fallBackBitmap.getBitmap());
					}
				}
			}
		}

		public String getURL() {
			return url;
		}
	}

	/**
	 * Stream wrapper whose skip continues until n bytes are skipped or the end is reached.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// When the inner skip makes no progress, one byte is read to tell a stall from the
				// end of the stream.
				if (bytesSkipped == 0L) {
					int able = read();

					if (able < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
