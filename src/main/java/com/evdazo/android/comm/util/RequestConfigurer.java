package com.evdazo.android.comm.util;

import com.evdazo.MclEnvironment;

import cz.msebera.android.httpclient.client.config.AuthSchemes;
import cz.msebera.android.httpclient.client.config.RequestConfig;

import java.util.Arrays;

/**
 * Request settings of an instruction: with a PIN timeout the connection and each read wait that
 * long, without one the client's defaults apply. A server's challenges are answered in the
 * client's default order, then Bearer.
 */
public class RequestConfigurer {

    public static RequestConfig configure(MclEnvironment environment) {
        // This is the order of preference when a server offers several schemes, so Bearer is used
        // only when none of the others is offered.
        final RequestConfig.Builder builder = RequestConfig.custom()
                .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.SPNEGO, AuthSchemes.KERBEROS,
                        AuthSchemes.NTLM, AuthSchemes.DIGEST, AuthSchemes.BASIC, "Bearer"));
        // No environment counts as no timeout. The value goes unchanged to setters that take
        // milliseconds.
        final long timeout = environment == null ? 0 : environment.GetPINTimeout();
        if (timeout > 0) {
            builder.setConnectTimeout((int) timeout).setSocketTimeout((int) timeout);
        }
        return builder.build();
    }
}
