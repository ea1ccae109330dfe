package com.evdazo.android.comm.openid;

import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.ClientAuthentication;

/**
 * A class that modifies HTTP request headers prior to passing them to the AppAuth library.
 */
public class ClientAuthenticationHeaders implements ClientAuthentication {

    protected ClientAuthentication mClientAuthentication;
    Map<String, String> mHeaders;

    public ClientAuthenticationHeaders(ClientAuthentication clientAuthentication, Map<String, String> headers) {
        mClientAuthentication = clientAuthentication;
        mHeaders = headers;
    }

    /**
     * Configured headers are added after the wrapped ones, so on a duplicate name the configured
     * value wins. Returns null only when both sources are null.
     */
    @Override
    public final Map<String, String> getRequestHeaders ( String clientId ) {
        Map<String, String> headers = mClientAuthentication.getRequestHeaders(clientId);

        Map<String, String> newHeaders = null;
        if (headers != null || mHeaders != null) {
            newHeaders = new HashMap<>();
        }
        if (headers != null) {
            newHeaders.putAll(headers);
        }

        if (mHeaders != null) {
            newHeaders.putAll(mHeaders);
        }
        return newHeaders;
    }

    /**
     * Returns the request parameters of the wrapped client authentication.
     * @param clientId the client id of the Token Request
     * @return A map of parameters.
     */
    @Override
    public final Map<String, String> getRequestParameters ( String clientId ) {
        return mClientAuthentication.getRequestParameters(clientId);
    }
}
