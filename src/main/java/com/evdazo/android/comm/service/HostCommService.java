package com.evdazo.android.comm.service;

import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Host service: GETTIME, SETTIME, SYNCTIME (sets the device clock), STARTEXECUTE.
 */
public class HostCommService extends AbstractCommService {

    @Override
    public void runMethod(String method, CommClient client, String resource, SmartCollection args) {
        // Names match in any case; any other name, or null, throws UnsupportedOperationException
        // naming the method and this class.
        switch (upper(method)) {
            case "GETTIME":
                client.runGetTime(resource, args);
                break;
            case "SETTIME":
                client.runSetTime(resource, args);
                break;
            case "SYNCTIME":
                // Only SYNCTIME gets the application context, because it sets the device clock.
                client.runSyncTime(MclAndroidApplication.getAppContext(), resource, args);
                break;
            case "STARTEXECUTE":
                client.runStartExecute(resource, args);
                break;
            default:
                throw unknownMethod(method);
        }
    }
}
