package com.evdazo.android.common.util.crypto;

import com.evdazo.MclEngineProxy;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP credentials from the engine key chain: type HTTP, key "host:port" or "host", value
 * "normal:user:password". Credentials set at run time come first.
 */
public class NativeCredentialProvider extends BasicCredentialsProvider {

    /**
     * The user name holds no colon, and the password takes everything after it, e.g.
     * "normal:bob:a:b" gives bob with "a:b".
     */
    private static final Pattern ENTRY = Pattern.compile("^normal:([^:]*):(.*)");

    @Override
    public Credentials getCredentials(AuthScope authScope) {
        final Credentials set = super.getCredentials(authScope);
        // Credentials set at run time win. A scope with no host has nothing to look up.
        if (set != null || authScope.getHost() == null) {
            return set;
        }
        // The host:port entry is tried first, then the host alone.
        String entry = MclEngineProxy.GetKeyChainService().GetKey("HTTP", authScope.getHost() + ":" + authScope.getPort());
        if (entry == null) {
            entry = MclEngineProxy.GetKeyChainService().GetKey("HTTP", authScope.getHost());
        }
        final Matcher m = entry == null ? null : ENTRY.matcher(entry);
        // An entry of any other form gives no credentials.
        return m != null && m.matches() ? new UsernamePasswordCredentials(m.group(1), m.group(2)) : null;
    }
}
