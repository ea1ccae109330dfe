package com.evdazo.android.comm.util.auth;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.auth.AUTH;
import cz.msebera.android.httpclient.auth.AuthScheme;
import cz.msebera.android.httpclient.auth.AuthSchemeProvider;
import cz.msebera.android.httpclient.auth.AuthenticationException;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.impl.auth.RFC2617Scheme;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The "Bearer" authentication scheme: answers a Bearer challenge with the token, which is the
 * password of the host's credentials.
 */
public class BearerAuthSchemeFactory implements AuthSchemeProvider {

    @Override
    public AuthScheme create(HttpContext context) {
        // A new scheme per call, since each one holds its own completion state.
        return new BearerScheme();
    }

    static class BearerScheme extends RFC2617Scheme {

        private boolean complete;

        @Override
        public void processChallenge(Header header) throws cz.msebera.android.httpclient.auth.MalformedChallengeException {
            // The scheme is complete once a challenge is parsed: one token is sent, with no
            // further exchange.
            super.processChallenge(header);
            complete = true;
        }

        @Override
        public String getSchemeName() {
            return "bearer";
        }

        @Override
        public boolean isConnectionBased() {
            // Not connection-based: the header goes on every request, not once per connection.
            return false;
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        @Override
        @Deprecated
        public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
            // The token is the password and the user name is not used; without a token, this
            // challenge fails.
            if (credentials.getPassword() == null) {
                throw new AuthenticationException("No bearer token for " + getRealm());
            }
            // A proxy challenge is answered with Proxy-Authorization, a server's with
            // Authorization.
            return new BasicHeader(isProxy() ? AUTH.PROXY_AUTH_RESP : AUTH.WWW_AUTH_RESP, "Bearer " + credentials.getPassword());
        }
    }
}
