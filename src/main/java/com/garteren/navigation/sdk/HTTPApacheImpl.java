/*
 * Performs GET, POST, PUT and DELETE requests with the Apache HttpClient and passes each response
 * body to native code through HTTPJNI.httpResultStream. HTTPJNI loads this class by name when
 * HTTPOkHttp3Impl cannot be found. It then calls these static methods by reflection, matching each
 * by name and exact parameter list, so renaming one or reordering its parameters breaks that
 * lookup. Every request method builds a new client with a 30-second connect timeout, copies the
 * caller's headers, asks for gzip, and returns an int code. Only getHttp updates the shared volume
 * field that getVolume returns.
 */
package com.garteren.navigation.sdk;

import android.net.TrafficStats;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HTTPApacheImpl {
    /**
     * Codes go back to native code as plain ints through getValue. The methods of this class
     * return only HTTP_ERR_NONE (0) and HTTP_ERR_UNKNOWN (1), so every failure reaches the caller
     * as 1, from a refused connection to a 404.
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
     * Bytes sent plus received by this process during the last getHttp that read its body to the
     * end, or 0 when the platform cannot count traffic. postHttp, putHttp and delHttp never change
     * it.
     */
    private static long volume; /*!< volume of transferred data */

    /**
     * Form-encodes text as UTF-8 for use in a URL, e.g. "a b&c" becomes "a+b%26c". Returns an
     * empty string if the UTF-8 charset is unavailable.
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
     * Sends a GET, streams the decoded body to native code in chunks, then records the traffic
     * volume. Each header entry is split on every colon and added only when that yields exactly
     * two parts, so "Accept:json" is added while "X-Range:1:2" or an entry without a colon is
     * skipped.
     */
    public static int getHttp(String url, String[] headers, long context, long jsonDataHandle, final long b64FinishedHandle, final long b64FailedHandle) {
        HttpParams httpParameters = new BasicHttpParams();

        // Limits only how long connecting may take; reading the response is not bounded by this
        // value.
        int timeoutConnection = 30000;
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet request = new HttpGet(url);

        for (String header : headers) {
            String[] s = header.split(":");
            if (s.length == 2) {
                request.addHeader(s[0], s[1]);                            
            }
        }
        // Added after the caller's headers. Because the body may then arrive compressed, the
        // Content-Encoding check below is required.
        request.addHeader("Accept-Encoding", "gzip");
        
        try {
            // Both counters cover the whole process and are sampled before execute, so the later
            // difference includes the request upload as well as the download.
            long txStart = TrafficStats.getUidTxBytes(Process.myUid());
            long rxStart = TrafficStats.getUidRxBytes(Process.myUid());
            HttpResponse response = client.execute(request);
            
            // A status other than 2xx is a failure, as in HttpURLConnectionImpl; its body is not
            // streamed.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                return HTTPApacheImpl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
            }
            // A 2xx response without an entity, for example a 204 reply, counts as success with
            // nothing streamed and leaves volume at its previous value.
            if (response.getEntity() == null) {
                return HTTPApacheImpl.ErrorCode.HTTP_ERR_NONE.getValue();
            }
            InputStream input = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The header value is compared ignoring case, so "GZIP" also triggers decompression;
            // any other encoding is passed on as received.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                input = new GZIPInputStream(input);
            }
            // The same 1024-byte buffer is refilled on each pass, so only the first bytesRead
            // bytes of each callback are new. A 2500-byte body can arrive as 1024, 1024 and 452
            // bytes, or in smaller reads.
            byte[] data = new byte[1024];
            while (true) {
                int bytesRead = input.read(data);
                if (bytesRead == -1) break; // -1 represent end of stream
                HTTPJNI.httpResultStream(context, jsonDataHandle, data, bytesRead);
            }
            
            // Only the start value of the receive counter is checked for UNSUPPORTED. Otherwise
            // the result is received plus sent bytes, e.g. 5000 received and 300 sent gives 5300.
            if (rxStart != TrafficStats.UNSUPPORTED) {
                volume = TrafficStats.getUidRxBytes(Process.myUid()) - rxStart;
                volume += TrafficStats.getUidTxBytes(Process.myUid()) - txStart;
            }
            else { // volume is set to zero if unsupported
                volume = 0;
            }
            return HTTPApacheImpl.ErrorCode.HTTP_ERR_NONE.getValue();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return HTTPApacheImpl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
    }

    /**
     * Same flow as getHttp with a string body attached, but no traffic volume is measured.
     */
    public static int postHttp(String url, String[] headers, String body, long context,
            long jsonDataHandle, final long b64FinishedHandle,
            final long b64FailedHandle) {
        HttpParams httpParameters = new BasicHttpParams();

        int timeoutConnection = 30000;
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        HttpPost request = new HttpPost(url);

        for (String r : headers) {
            String[] s = r.split(":");
            if (s.length == 2) {
                request.addHeader(s[0], s[1]);                            
            }
        }
        request.addHeader("Accept-Encoding", "gzip");
        try {
            StringEntity stringEntity = new StringEntity(body);
            request.setEntity(stringEntity);
        } catch (Exception e1) {
        } 

        try {
            HttpResponse response = client.execute(request);
            System.out.println("Response Code : " + response.getStatusLine().getStatusCode());
            
            // The status class is code / 100, so 201 passes, while 302 or 500 fails before any
            // body is read.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                return HTTPApacheImpl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
            }
            if (response.getEntity() == null) {
                return HTTPApacheImpl.ErrorCode.HTTP_ERR_NONE.getValue();
            }
            InputStream input = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                input = new GZIPInputStream(input);
            }
            
            byte[] data = new byte[1024];
            while (true) {
                int bytesRead = input.read(data);
                if (bytesRead == -1) break; // -1 represent end of stream
                HTTPJNI.httpResultStream(context, jsonDataHandle, data, bytesRead);
            }         

            return HTTPApacheImpl.ErrorCode.HTTP_ERR_NONE.getValue();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return HTTPApacheImpl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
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
        // putHttp up with that parameter order. Otherwise it mirrors postHttp using HttpPut.
        HttpParams httpParameters = new BasicHttpParams();

        int timeoutConnection = 30000;
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        HttpPut request = new HttpPut(url);

        for (String r : headers) {
            String[] s = r.split(":");
            if (s.length == 2) {
                request.addHeader(s[0], s[1]);                            
            }
        }
        request.addHeader("Accept-Encoding", "gzip");
        try {
            StringEntity stringEntity = new StringEntity(body);
            request.setEntity(stringEntity);
        } catch (Exception e1) {
        } 

        try {
            HttpResponse response = client.execute(request);
            System.out.println("Response Code : " + response.getStatusLine().getStatusCode());
            
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                return HTTPApacheImpl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
            }
            if (response.getEntity() == null) {
                return HTTPApacheImpl.ErrorCode.HTTP_ERR_NONE.getValue();
            }
            InputStream input = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                input = new GZIPInputStream(input);
            }
            
            byte[] data = new byte[1024];
            while (true) {
                int bytesRead = input.read(data);
                if (bytesRead == -1) break; // -1 represent end of stream
                HTTPJNI.httpResultStream(context, jsonDataHandle, data, bytesRead);
            }         

            return HTTPApacheImpl.ErrorCode.HTTP_ERR_NONE.getValue();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return HTTPApacheImpl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
    }
    
    /**
     * Same as getHttp but with HttpDelete and no volume measurement.
     */
    public static int delHttp(String url, String[] headers, long context, long jsonDataHandle, final long b64FinishedHandle,
            final long b64FailedHandle) {
        
        HttpParams httpParameters = new BasicHttpParams();

        int timeoutConnection = 30000;
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        HttpDelete request = new HttpDelete(url);

        for (String r : headers) {
            String[] s = r.split(":");
            if (s.length == 2) {
                request.addHeader(s[0], s[1]);                            
            }
        }
        request.addHeader("Accept-Encoding", "gzip");

        try {
            HttpResponse response = client.execute(request);
            System.out.println("Response Code : " + response.getStatusLine().getStatusCode());
            
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                return HTTPApacheImpl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
            }
            if (response.getEntity() == null) {
                return HTTPApacheImpl.ErrorCode.HTTP_ERR_NONE.getValue();
            }
            InputStream input = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                input = new GZIPInputStream(input);
            }
            
            byte[] data = new byte[1024];
            while (true) {
                int bytesRead = input.read(data);
                if (bytesRead == -1) break; // -1 represent end of stream
                HTTPJNI.httpResultStream(context, jsonDataHandle, data, bytesRead);
            }         

            return HTTPApacheImpl.ErrorCode.HTTP_ERR_NONE.getValue();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return HTTPApacheImpl.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
    }

    /**
     * HTTPJNI reads this right after each GET it dispatches, so the value usually reflects that
     * call.
     */
    public static long getVolume() {
        return volume;
    }
}
