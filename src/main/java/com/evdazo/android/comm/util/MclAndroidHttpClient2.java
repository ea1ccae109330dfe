package com.evdazo.android.comm.util;

import android.util.Log;

import com.evdazo.android.comm.CommPlugin;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;

/**
 * The HTTP client that the network instructions share: built on first use by
 * {@link MclHttpClientFactory} with the plugin's credentials, dropped by close() and built anew by
 * the next request.
 */
public class MclAndroidHttpClient2 {

    private CloseableHttpClient client;

    public synchronized boolean hasClient() {
        return client != null;
    }

    public synchronized void close() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                Log.w("MclDroidJava", "Error while closing the HTTP client", e);
            }
            // Cleared even when closing failed, so the next request builds a fresh client.
            client = null;
        }
    }

    private synchronized CloseableHttpClient getClient() {
        if (client == null) {
            client = MclHttpClientFactory.makeFreshClient(CommPlugin.getCredentialsProvider());
        }
        return client;
    }

    public HttpResponse execute(HttpRequestBase request, HttpContext context) throws IOException {
        // Only fetching the client holds the lock; the request itself runs outside it, so requests
        // share the one client concurrently.
        return getClient().execute(request, context);
    }
}
