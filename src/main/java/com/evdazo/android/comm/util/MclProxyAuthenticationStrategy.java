package com.evdazo.android.comm.util;

import cz.msebera.android.httpclient.impl.client.ProxyAuthenticationStrategy;

/**
 * Answers the proxy's authentication challenges (407) with the credentials of the proxy host.
 */
public class MclProxyAuthenticationStrategy extends ProxyAuthenticationStrategy {
}
