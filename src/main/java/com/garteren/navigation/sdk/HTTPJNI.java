package com.garteren.navigation.sdk;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class HTTPJNI {

    /**
     * These values must match the enums inside each backend, because the backend's int result is
     * passed through unchanged.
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
     * Refreshed only after getHttp, from the chosen backend's own counter.
     */
    private static long volume; /*!< volume of transferred data */

    static Class<?> cls;
    static Method getVolumeMethod;
    static Method getMethod;
    static Method postMethod;
    static Method putMethod;
    static Method delMethod;

    // Picks the first available HTTP implementation and resolves its methods by name
    static {
        // Backends are tried in order: OkHttp3, then Apache, then HttpURLConnection. Whichever
        // class loads first is used for every call.
        try {
            cls = Class.forName("com.garteren.navigation.sdk.HTTPOkHttp3Impl");
        }
        catch (final ClassNotFoundException e0) {
            try {
                cls = Class.forName("com.garteren.navigation.sdk.HTTPApacheImpl");
            }
            catch (final ClassNotFoundException e1) {
                try {
                    cls = Class.forName("com.garteren.navigation.sdk.HttpURLConnectionImpl");
                }
                catch (final ClassNotFoundException e2) {
                    // If all three lookups fail, cls stays null, and the getMethod call below then
                    // fails with a NullPointerException, which the NoSuchMethodException handler
                    // does not catch.
                    e1.printStackTrace();
                }
            }
        }

        try {
            getVolumeMethod = cls.getMethod("getVolume");

            // These parameter lists must match each backend's static signatures exactly. Note that
            // putHttp takes body before headers, while postHttp takes headers before body.
            getMethod = cls.getMethod("getHttp", new Class[]{String.class,String[].class,long.class,long.class,long.class,long.class});
            postMethod = cls.getMethod("postHttp", new Class[]{String.class,String[].class,String.class,long.class,long.class,long.class,long.class});
            putMethod = cls.getMethod("putHttp", new Class[]{String.class,String.class,String[].class,long.class,long.class,long.class,long.class});
            delMethod = cls.getMethod("delHttp", new Class[]{String.class,String[].class,long.class,long.class,long.class,long.class});
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }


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
     * Method for streaming http response into native memory
     *
     * @param context passed to native function
     * @param jsonDataHandle handle for data callback
     * @param data byte array of current stream part
     * @param bytesRead count of bytes in current stream part
     * @return function handle
     */
    static native long httpResultStream(long context, long jsonDataHandle, byte[] data, int bytesRead);

    /**
     * Method for streaming header from http response into native memory
     *
     * @param context passed to native function
     * @param headerDataHandle handle for data callback
     * @param rowData byte array of current stream part
     * @param bytesRead count of bytes in current stream part
     * @return function handle
     */
    private static native long httpHeaderStream(long context, long headerDataHandle, byte[] rowData, int bytesRead);


    public static int getHttp(String url,
                              String[] headers,
                              long context,
                              long jsonDataHandle,
                              final long b64FinishedHandle,
                              final long b64FailedHandle) {
        try {
            // invoke is given null as the receiver because the backend methods are static.
            int rc = (Integer) getMethod.invoke(null, url,headers,context,jsonDataHandle,b64FinishedHandle,b64FailedHandle);
            // Volume is copied here only after a GET finished without an exception; the other
            // verbs leave it unchanged.
            volume = (Long) getVolumeMethod.invoke(null);
            return rc;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return HTTPJNI.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
    }

    public static int postHttp(String url,
                               String[] headers,
                               String body,
                               long context,
                               long jsonDataHandle,
                               final long b64FinishedHandle,
                               final long b64FailedHandle) {
        try {
            // Exceptions thrown inside the backend arrive wrapped in InvocationTargetException and
            // are mapped to HTTP_ERR_UNKNOWN.
            return (Integer) postMethod.invoke(null, url, headers, body, context, jsonDataHandle, b64FinishedHandle, b64FailedHandle);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return HTTPJNI.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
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
    public static int putHttp(String url,
                              String body,
                              String[] headers,
                              long context,
                              long jsonDataHandle,
                              final long b64FinishedHandle,
                              final long b64FailedHandle) {
        try {
            return (Integer) putMethod.invoke(null, url, body, headers, context, jsonDataHandle, b64FinishedHandle, b64FailedHandle);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return HTTPJNI.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
    }

    public static int delHttp(String url,
                              String[] headers,
                              long context,
                              long jsonDataHandle,
                              final long b64FinishedHandle,
                              final long b64FailedHandle) {
        try {
            return (Integer) delMethod.invoke(null, url,headers,context,jsonDataHandle,b64FinishedHandle,b64FailedHandle);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return HTTPJNI.ErrorCode.HTTP_ERR_UNKNOWN.getValue();
    }

    public static long getVolume() {
        return volume;
    }
}
