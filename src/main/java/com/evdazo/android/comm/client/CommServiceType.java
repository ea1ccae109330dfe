package com.evdazo.android.comm.client;

import com.evdazo.android.comm.service.AbstractCommService;
import com.evdazo.android.comm.service.BridgeCommService;
import com.evdazo.android.comm.service.DatabaseCommService;
import com.evdazo.android.comm.service.FileCommService;
import com.evdazo.android.comm.service.HostCommService;
import com.evdazo.android.comm.service.QueueCommService;

/**
 * The services a CNX instruction names, each with the service that runs its methods on a client.
 */
public enum CommServiceType {
    /**
     * Each constant holds one service, built when the enum loads and shared by every client.
     */
    FILE(new FileCommService()),
    HOST(new HostCommService()),
    DATABASE(new DatabaseCommService()),
    QUEUE(new QueueCommService()),
    BRIDGE(new BridgeCommService());

    private final AbstractCommService service;

    CommServiceType(AbstractCommService service) {
        this.service = service;
    }

    public AbstractCommService getService() {
        return service;
    }
}
