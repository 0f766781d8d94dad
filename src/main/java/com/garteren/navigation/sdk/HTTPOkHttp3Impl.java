/*
 * Performs GET, POST, PUT and DELETE requests with OkHttp and passes each response body to native
 * code through HTTPJNI.httpResultStream. HTTPJNI tries to load this class before the others and
 * calls its static methods by reflection, matching name and exact parameter list, so these
 * signatures must stay as they are. Each method builds a request with the caller's headers plus a
 * gzip request header and runs it synchronously on the shared client from HttpClientSingleton.
 * streamBody then checks the status, inflates the body and hands it over. Only getHttp updates the
 * volume field that getVolume returns.
 */
package com.garteren.navigation.sdk;

import android.net.TrafficStats;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HTTPOkHttp3Impl {
    
    /**
     * Returned to native code as ints. Only HTTP_ERR_NONE (0) and HTTP_ERR_UNKNOWN (1) are
     * produced here, the latter for any IOException, including a non-2xx status raised by
     * streamBody.
     */
    enum ErrorCode {
        HTTP_ERR_NONE (0),
        HTTP_ERR_UNKNOWN (1),
        HTTP_ERR_INIT_FAILED (-100),
        HTTP_ERR_ESCAPE_FAILED (-101),
        HTTP_ERR_OPT_FAILED (-102),
        HTTP_ERR_PERFORM_FAILED (-103),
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
     * Bytes sent plus received by this process across the last getHttp that finished without an
     * exception; 0 when traffic counting is unsupported.
     */
    private static long volume; /*!< volume of transferred data */

    /**
     * Form-encodes text as UTF-8, turning a space into "+". Returns an empty string if UTF-8 is
     * unavailable.
     */
    public static String escapeHttp(String text) {

        try {
            String utf8String = URLEncoder.encode(text, "UTF-8");
            return utf8String;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return "";
        }
    }


    /**
     * Header entries are split on every colon and kept only when exactly two parts result, so
     * "Accept:json" is added and "X-Range:1:2" is dropped.
     */
    public static int getHttp(String url, String[] headers, long context, long jsonDataHandle, final long b64FinishedHandle, final long b64FailedHandle) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        for (String header : headers) {
            String[] s = header.split(":");
            if (s.length == 2) {
                builder.addHeader(s[0], s[1]);
            }
        }
        builder.addHeader("Accept-Encoding", "gzip");

        try {
            // The counters are sampled before execute so the upload is counted too. A failed call
            // or non-2xx status throws before the volume update, which keeps the previous value.
            long txStart = TrafficStats.getUidTxBytes(Process.myUid());
            long rxStart = TrafficStats.getUidRxBytes(Process.myUid());

            // Blocks the calling thread until the response headers arrive or the connection fails.
            Response response = HttpClientSingleton.instance().newCall(builder.build()).execute();

            streamBody(response, context, jsonDataHandle);

            if (rxStart != TrafficStats.UNSUPPORTED) {
                volume = TrafficStats.getUidRxBytes(Process.myUid()) - rxStart;
                volume += TrafficStats.getUidTxBytes(Process.myUid()) - txStart;
            }
            else { // volume is set to zero if unsupported
                volume = 0;
            }

            return HTTPOkHttp3Impl.ErrorCode.HTTP_ERR_NONE.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return HTTPOkHttp3Impl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
    }

    public static int postHttp(String url, String[] headers, String body, long context,
                               long jsonDataHandle, final long b64FinishedHandle,
                               final long b64FailedHandle) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        for (String r : headers) {
            String[] s = r.split(":");
            if (s.length == 2) {
                builder.addHeader(s[0], s[1]);
            }
        }
        builder.addHeader("Accept-Encoding", "gzip");
        // The body is always sent as UTF-8 JSON, whatever the caller passes.
        builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));

        try {
            Response response = HttpClientSingleton.instance().newCall(builder.build()).execute();
            System.out.println("Response Code : " + response.code());

            streamBody(response, context, jsonDataHandle);

            return HTTPOkHttp3Impl.ErrorCode.HTTP_ERR_NONE.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return HTTPOkHttp3Impl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
    }

    /**
     * Write data to specified URL through HTTP protocol
     *
     * @param url
     *            to write to
     * @param body
     *            to write
     * @param headers
     *            for HTTP communication
     * @param jsonDataHandle
     *            handle receiving the returned data
     * @return error code
     */
    public static int putHttp(String url, String body,String[] headers, long context, long jsonDataHandle, final long b64FinishedHandle,
                              final long b64FailedHandle) {

        // In this signature body comes before headers, unlike postHttp, because HTTPJNI looks
        // putHttp up with that parameter order.
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        for (String r : headers) {
            String[] s = r.split(":");
            if (s.length == 2) {
                builder.addHeader(s[0], s[1]);
            }
        }
        builder.addHeader("Accept-Encoding", "gzip");
        builder.put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));

        try {

            Response response = HttpClientSingleton.instance().newCall(builder.build()).execute();
            System.out.println("Response Code : " + response.code());

            streamBody(response, context, jsonDataHandle);

            return HTTPOkHttp3Impl.ErrorCode.HTTP_ERR_NONE.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return HTTPOkHttp3Impl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
    }

    public static int delHttp(String url, String[] headers, long context, long jsonDataHandle, final long b64FinishedHandle,
                              final long b64FailedHandle) {

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // Sends a DELETE without a request body.
        builder.delete();

        for (String r : headers) {
            String[] s = r.split(":");
            if (s.length == 2) {
                builder.addHeader(s[0], s[1]);
            }
        }
        builder.addHeader("Accept-Encoding", "gzip");


        try {
            Response response = HttpClientSingleton.instance().newCall(builder.build()).execute();
            // No volume measurement happens for DELETE.
            streamBody(response, context, jsonDataHandle);

            return HTTPOkHttp3Impl.ErrorCode.HTTP_ERR_NONE.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return HTTPOkHttp3Impl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
    }

    /**
     * Hands the response body to the native side in chunks of up to 1024 bytes. gzip was requested
     * by hand, so OkHttp does not inflate the body itself; this does it. The body is closed once it
     * has been read, so the connection is returned to the pool. A status other than 2xx streams
     * nothing and throws, so the request reports HTTP_ERR_UNKNOWN, as HttpURLConnectionImpl does.
     */
    private static void streamBody(Response response, long context, long jsonDataHandle) throws IOException {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP status " + response.code());
            }
            InputStream input = response.body().byteStream();
            String contentEncoding = response.header("Content-Encoding");
            if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
                input = new GZIPInputStream(input);
            }
            byte[] data = new byte[1024];
            while (true) {
                int bytesRead = input.read(data);
                if (bytesRead == -1) break; // -1 represent end of stream
                HTTPJNI.httpResultStream(context, jsonDataHandle, data, bytesRead);
            }
        } finally {
            response.body().close();
        }
    }

    /**
     * HTTPJNI calls this right after each GET it dispatches, so the value is normally the one from
     * that call.
     */
    public static long getVolume() {
        return volume;
    }
}
