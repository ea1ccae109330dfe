package com.evdazo.android.comm.util;

import cz.msebera.android.httpclient.conn.SchemePortResolver;
import cz.msebera.android.httpclient.impl.conn.SystemDefaultRoutePlanner;

import java.net.ProxySelector;

/**
 * Routes requests through the proxy the device is set to use (the system proxy selector), or
 * directly when there is none.
 */
public class MclProxyRoutePlanner extends SystemDefaultRoutePlanner {

    /**
     * @param schemePortResolver the default port of a scheme; null for the standard ports.
     */
    public MclProxyRoutePlanner(SchemePortResolver schemePortResolver) {
        // ProxySelector.getDefault() is read here, once for each planner built.
        super(schemePortResolver, ProxySelector.getDefault());
    }
}
