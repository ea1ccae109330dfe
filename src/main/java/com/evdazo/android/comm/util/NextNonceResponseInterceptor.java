package com.evdazo.android.comm.util;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.impl.auth.DigestScheme;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Digest authentication: when the server hands the next nonce in Authentication-Info, the next
 * request is signed with it.
 */
public class NextNonceResponseInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) {
        final Header info = response.getFirstHeader("Authentication-Info");
        final AuthState authState = HttpClientContext.adapt(context).getTargetAuthState();
        // Only a Digest-authenticated target is updated; responses without the header are left
        // alone.
        if (info == null || authState == null || !(authState.getAuthScheme() instanceof DigestScheme)) {
            return;
        }
        // "nextnonce=..., qop=auth": each element is one name=value pair
        for (HeaderElement element : info.getElements()) {
            // Replacing the scheme's nonce makes the next request's digest use the server's next
            // nonce. A nextnonce without a value is ignored.
            if ("nextnonce".equalsIgnoreCase(element.getName()) && element.getValue() != null) {
                ((DigestScheme) authState.getAuthScheme()).overrideParamter("nonce", element.getValue());
            }
        }
    }
}
