package com.evdazo.android.comm.util;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.AuthCache;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * When the server refuses the authentication (401), the scheme cached for it is forgotten, so the
 * next request is not sent pre-emptively with credentials that no longer work.
 */
public class ServerAuthenticationResponseInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) {
        // Only 401 from the target; a proxy's 407 leaves the cache as it is.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED) {
            return;
        }
        final HttpClientContext clientContext = HttpClientContext.adapt(context);
        final AuthCache authCache = clientContext.getAuthCache();
        final HttpHost target = clientContext.getTargetHost();
        // Without a cache or a target host in the context, there is nothing to forget.
        if (authCache != null && target != null) {
            authCache.remove(target);
        }
    }
}
