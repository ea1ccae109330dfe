package com.evdazo.android.comm.openid;

import android.net.Uri;

import net.openid.appauth.connectivity.ConnectionBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Opens the HTTP connections of the OpenID flows (discovery, token, user info, revocation), for
 * http and https alike.
 */
public enum HttpUrlConnectionBuilder implements ConnectionBuilder {
    INSTANCE;

    private static final int CONNECTION_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(15);
    private static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

    @Override
    public HttpURLConnection openConnection(Uri uri) throws IOException {
        // A URI whose scheme is neither http nor https gives a ClassCastException here.
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed, so a 3xx response reaches the OpenID library as it came.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }
}
