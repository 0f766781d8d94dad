package com.garteren.navigation.sdk;

import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/** Singleton class to provide the OkHttpClient. */
public class HttpClientSingleton {

    /** Holds instance */
    private static class Holder {
        /** instance for singleton */
        static final OkHttpClient INSTANCE = create();
        
        /**
         * Provides an OkHttp3
         * 
         * @return a http client for OkHttp3
         */
        @NonNull
        private static OkHttpClient create() {
            // The interceptor is optional. It exists only when its library is on the classpath,
            // and the client is built normally without it.
            final Interceptor interceptor = createInterceptor();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (null != interceptor) {
                builder.addNetworkInterceptor(interceptor);
            }

            // Connection setup times out after 500 ms; failed connections may be retried, so one
            // call can take longer than that.
            builder = builder.retryOnConnectionFailure(true)
                             .connectTimeout(500, TimeUnit.MILLISECONDS)
            ;

            return builder.build();
        }
        
        /**
         * uses debugging interceptor to inspect http stream using reflection.
         * 
         * @return interceptor which will be added to client
         */
        private static Interceptor createInterceptor() {
            try {
                // Loading by name keeps this debugging library from becoming a compile-time
                // dependency. Any failure to load or create it simply turns the interceptor off.
                return (Interceptor) Class.forName("com.facebook.stetho.okhttp3.StethoInterceptor").newInstance();
            }
            catch (final Exception ex) {
                return null;
            }
        }
    }

    /** @return okhttp3 client singleton */
    public static OkHttpClient instance() {
        // The holder class loads on first use, so the client is built lazily and exactly once
        // without explicit locking.
        return HttpClientSingleton.Holder.INSTANCE;
    }
}
