/*
 * Performs blocking HTTP GET, POST, PUT and DELETE requests for native callers and streams each
 * response body back through HTTPJNI.httpResultStream in chunks of up to 1024 bytes. Every request
 * method takes the same path: open the connection, apply "name:value" headers, ask for gzip, read
 * the app's traffic counters, send any body, read and unzip the response if needed, then store the
 * traffic difference in the shared static volume. Each returns an ErrorCode value as a plain int:
 * 0 on success, 1 on any caught failure.
 */
package com.garteren.navigation.sdk;

import android.net.TrafficStats;
import android.os.Process;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

public class HttpURLConnectionImpl {

	/**
	 * Bytes received plus bytes sent by this app's uid during the last request that completed
	 * successfully. All four request methods share it, so a later call overwrites it, and a failed
	 * call leaves the previous value in place.
	 */
	private static long volume;

	/**
	 * Status codes passed back to the caller as ints through getValue(); the request methods here
	 * return HTTP_ERR_NONE (0) or HTTP_ERR_UNKNOWN (1).
	 */
	enum ErrorCode {
		HTTP_ERR_NONE(0),
		HTTP_ERR_UNKNOWN(1),
		HTTP_ERR_INIT_FAILED(-100),
		HTTP_ERR_ESCAPE_FAILED(-101),
		HTTP_ERR_OPT_FAILED(-102),
		HTTP_ERR_PERFORM_FAILED(-103),
		HTTP_ERR_NO_NET_CONNECTION(-104);

		private int value;

		private ErrorCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Form-encodes a string as UTF-8 for use in a URL, so spaces become '+' and reserved
	 * characters become %XX escapes, e.g. "a b&c" becomes "a+b%26c". UTF-8 is always available on
	 * the platform, so the catch branch is only a fallback that returns an empty string.
	 */
	public static String escapeHttp(String str) {
		String encodedStr;
		try {
			encodedStr = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedStr = "";
			e.printStackTrace();
		}
		return encodedStr;
	}

	/**
	 * Sends a GET and hands each response chunk to native code together with resultHandle and
	 * reserved1; reserved2 and reserved3 are not read here.
	 */
	public static int getHttp(String url, String[] header, long resultHandle, long reserved1, long reserved2, long reserved3) {
		int retVal = ErrorCode.HTTP_ERR_UNKNOWN.getValue();
		HttpURLConnection connection = null;
		try {
			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			// Only the connect phase is limited to 30 seconds; reading uses the connection's
			// default read timeout.
			connection.setConnectTimeout(30000);

			// Each entry is split at every colon, so only entries with exactly one colon are
			// applied, e.g. "Accept:text/plain" sets Accept, while "X:a:b" gives three parts and
			// is skipped. Spaces around the colon stay part of the name and value.
			for (String h : header) {
				String[] parts = h.split(":");
				if (parts.length == 2) {
					connection.setRequestProperty(parts[0], parts[1]);
				}
			}

			// This is set after the caller's headers, so it replaces any Accept-Encoding they
			// supplied. Because it is set explicitly, the Content-Encoding check below does the
			// decompression.
			connection.setRequestProperty("Accept-Encoding", "gzip");

			// The counters are read before the request goes out so that the later difference
			// covers it. TrafficStats returns -1 when counting is unsupported.
			long tx = TrafficStats.getUidTxBytes(Process.myUid());
			long rx = TrafficStats.getUidRxBytes(Process.myUid());

			// This call connects and sends the request, and it throws IOException for error status
			// codes, so those end with HTTP_ERR_UNKNOWN.
			InputStream inputStream = new BufferedInputStream(connection.getInputStream());

			String contentEncoding = connection.getHeaderField("Content-Encoding");
			// The match ignores case; any other encoding is passed on as raw bytes.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			int n;
			byte[] buf = new byte[1024];
			// buf is reused, so for each call only its first n bytes are the current chunk; the
			// loop stops when read returns -1 at end of stream.
			while (-1 != (n = inputStream.read(buf))) {
				HTTPJNI.httpResultStream(resultHandle, reserved1, buf, n);
			}

			// Counts all traffic of this uid between the two readings, not only this request.
			// Example: rx going from 1000 to 5000 and tx from 200 to 700 gives 4000 + 500 = 4500.
			// Only rx is checked for -1.
			if (rx != -1) {
				volume = TrafficStats.getUidRxBytes(Process.myUid()) - rx + (TrafficStats.getUidTxBytes(Process.myUid()) - tx);
			} else {
				volume = 0;
			}

			retVal = ErrorCode.HTTP_ERR_NONE.getValue();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// disconnect() runs on success and on failure; connection is still null if the URL
			// could not be parsed.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return retVal;
	}

	/**
	 * Same flow as getHttp, but postFields is written as the UTF-8 request body before the
	 * response is read.
	 */
	public static int postHttp(String url, String[] header, String postFields, long resultHandle, long reserved1, long reserved2, long reserved3) {
		int retVal = ErrorCode.HTTP_ERR_UNKNOWN.getValue();
		HttpURLConnection connection = null;
		try {
			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setConnectTimeout(30000);

			for (String h : header) {
				String[] parts = h.split(":");
				if (parts.length == 2) {
					connection.setRequestProperty(parts[0], parts[1]);
				}
			}

			connection.setRequestProperty("Accept-Encoding", "gzip");

			long tx = TrafficStats.getUidTxBytes(Process.myUid());
			long rx = TrafficStats.getUidRxBytes(Process.myUid());

			// Output mode and method must be set before getOutputStream() starts the request.
			// Closing bos ends the body before the response is read.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
			bos.write(postFields.getBytes(Charset.forName("UTF-8")));
			bos.close();

			InputStream inputStream = new BufferedInputStream(connection.getInputStream());

			String contentEncoding = connection.getHeaderField("Content-Encoding");
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			int n;
			byte[] buf = new byte[1024];
			while (-1 != (n = inputStream.read(buf))) {
				HTTPJNI.httpResultStream(resultHandle, reserved1, buf, n);
			}

			if (rx != -1) {
				volume = TrafficStats.getUidRxBytes(Process.myUid()) - rx + (TrafficStats.getUidTxBytes(Process.myUid()) - tx);
			} else {
				volume = 0;
			}

			retVal = ErrorCode.HTTP_ERR_NONE.getValue();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return retVal;
	}

	/**
	 * The argument order differs from postHttp: postFields comes before header. Apart from that
	 * and the PUT method, the flow matches postHttp.
	 */
	public static int putHttp(String url, String postFields, String[] header, long resultHandle, long reserved1, long reserved2, long reserved3) {
		int retVal = ErrorCode.HTTP_ERR_UNKNOWN.getValue();
		HttpURLConnection connection = null;
		try {
			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setConnectTimeout(30000);

			for (String h : header) {
				String[] parts = h.split(":");
				if (parts.length == 2) {
					connection.setRequestProperty(parts[0], parts[1]);
				}
			}

			connection.setRequestProperty("Accept-Encoding", "gzip");

			long tx = TrafficStats.getUidTxBytes(Process.myUid());
			long rx = TrafficStats.getUidRxBytes(Process.myUid());

			connection.setDoOutput(true);
			connection.setRequestMethod("PUT");
			BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
			bos.write(postFields.getBytes(Charset.forName("UTF-8")));
			bos.close();

			InputStream inputStream = new BufferedInputStream(connection.getInputStream());

			String contentEncoding = connection.getHeaderField("Content-Encoding");
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			int n;
			byte[] buf = new byte[1024];
			while (-1 != (n = inputStream.read(buf))) {
				HTTPJNI.httpResultStream(resultHandle, reserved1, buf, n);
			}

			if (rx != -1) {
				volume = TrafficStats.getUidRxBytes(Process.myUid()) - rx + (TrafficStats.getUidTxBytes(Process.myUid()) - tx);
			} else {
				volume = 0;
			}

			retVal = ErrorCode.HTTP_ERR_NONE.getValue();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return retVal;
	}

	/**
	 * Same flow as getHttp, but with method DELETE and no request body.
	 */
	public static int delHttp(String url, String[] header, long resultHandle, long reserved1, long reserved2, long reserved3) {
		int retVal = ErrorCode.HTTP_ERR_UNKNOWN.getValue();
		HttpURLConnection connection = null;
		try {
			URL urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setConnectTimeout(30000);

			for (String h : header) {
				String[] parts = h.split(":");
				if (parts.length == 2) {
					connection.setRequestProperty(parts[0], parts[1]);
				}
			}

			connection.setRequestProperty("Accept-Encoding", "gzip");
			// This must happen before getInputStream() opens the connection, because the method
			// can't be changed after that.
			connection.setRequestMethod("DELETE");

			long tx = TrafficStats.getUidTxBytes(Process.myUid());
			long rx = TrafficStats.getUidRxBytes(Process.myUid());

			InputStream inputStream = new BufferedInputStream(connection.getInputStream());

			String contentEncoding = connection.getHeaderField("Content-Encoding");
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			int n;
			byte[] buf = new byte[1024];
			while (-1 != (n = inputStream.read(buf))) {
				HTTPJNI.httpResultStream(resultHandle, reserved1, buf, n);
			}

			if (rx != -1) {
				volume = TrafficStats.getUidRxBytes(Process.myUid()) - rx + (TrafficStats.getUidTxBytes(Process.myUid()) - tx);
			} else {
				volume = 0;
			}
			retVal = ErrorCode.HTTP_ERR_NONE.getValue();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return retVal;
	}

	/**
	 * Returns the byte count stored by the latest successful request, or 0 if none has completed
	 * yet or counting was unsupported.
	 */
	public static long getVolume() {
		return volume;
	}
}
