package com.evdazo.android.comm.openid;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;

/**
 * A class that modifies the values produced by the AppAuth ClientAuthentication prior to passing
 * them to the AppAuth library.
 */
public class ClientSecretBasicNoFormUrlEncodeValue implements ClientAuthentication {

    protected ClientAuthentication mClientSecretBasic;

    /**
     * Wraps ClientSecretBasic and rewrites its Authorization header so the id and secret are sent
     * without form URL encoding.
     */
    public ClientSecretBasicNoFormUrlEncodeValue(ClientSecretBasic clientSecretBasic) {
        mClientSecretBasic = clientSecretBasic;
    }

    /**
     * Returns the request headers that need to be attached to the OAuth. A Basic
     * Authorization header is constructed using the clientId and clientSecret
     * @param clientId the client id of the Token Request to which one wishes to add the headers
     * @return A map of headers.
     */
    @Override
    public final Map<String, String> getRequestHeaders ( String clientId ) {
        // A null header map from the wrapped authentication is passed through as null.
        Map<String, String> originalHeaders = mClientSecretBasic.getRequestHeaders(clientId);
        Map<String, String> newHeaders = null;

        if (originalHeaders != null) {
            newHeaders = new HashMap<>();
            newHeaders.putAll(originalHeaders);

            String auth = newHeaders.get("Authorization");

            if( auth != null ) {
                // AppAuth URL-encodes the client_id and client_secret; this code undoes that.
                try {
                    // Drops the six-character "Basic " prefix before decoding the credentials.
                    auth = auth.substring(6);
                    auth = new String(Base64.decode(auth, Base64.NO_WRAP));

                    // Splits at the first colon, so a colon inside the secret is kept; with no
                    // colon, substring throws an unchecked exception that is not caught here.
                    final String cId = auth.substring(0,auth.indexOf(':'));
                    final String cSecret = auth.substring( auth.indexOf( ':' ) + 1 );

                    // Example: "my%20id:a%2Bb" becomes "my id:a+b".
                    auth = URLDecoder.decode( cId, "UTF-8" ) + ":" + URLDecoder.decode( cSecret, "UTF-8" );

                    auth = Base64.encodeToString( auth.getBytes( ), Base64.NO_WRAP );

                    newHeaders.put( "Authorization", "Basic " + auth );
                }
                catch( UnsupportedEncodingException e ) { /* do nothing */ }
            }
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
        return mClientSecretBasic.getRequestParameters(clientId);
    }

}
