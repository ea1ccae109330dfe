package com.evdazo.android.comm.service;

import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Message queue service: GET, POST, SEND, STATUS, TRANSAX.
 */
public class QueueCommService extends AbstractCommService {

    @Override
    public void runMethod(String method, CommClient client, String resource, SmartCollection args) {
        // Names match in any case; any other name, or null, throws UnsupportedOperationException
        // naming the method as given and this class.
        switch (upper(method)) {
            case "GET":
                client.runQueueGet(resource, args);
                break;
            case "POST":
                client.runQueuePost(resource, args);
                break;
            case "SEND":
                client.runQueueSend(resource, args);
                break;
            case "STATUS":
                client.runQueueStatus(resource, args);
                break;
            case "TRANSAX":
                client.runQueueTransax(resource, args);
                break;
            default:
                throw unknownMethod(method);
        }
    }
}
