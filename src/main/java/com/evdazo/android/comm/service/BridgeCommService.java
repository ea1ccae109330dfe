package com.evdazo.android.comm.service;

import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Bridge service: the method is the bridge's name and the resource its path on the server.
 */
public class BridgeCommService extends AbstractCommService {

    @Override
    public void runMethod(String method, CommClient client, String resource, SmartCollection args) {
        // The method is passed as given, not uppercased, so its case reaches the client unchanged.
        client.runBridge(method, resource, args);
    }
}
