package com.evdazo.android.comm.service;

import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.common.util.SmartCollection;

/**
 * File service: SEND, RECEIVE, APPEND, RAPPEND, DELETE, RENAME, RCOPY, STATUS, WRITE, DIR.
 */
public class FileCommService extends AbstractCommService {

    @Override
    public void runMethod(String method, CommClient client, String resource, SmartCollection args) {
        // Names match in any case and each calls the client method of the same name. Any other
        // name, or null, throws UnsupportedOperationException naming the method as given and this
        // class.
        switch (upper(method)) {
            case "SEND":
                client.runSend(resource, args);
                break;
            case "RECEIVE":
                client.runReceive(resource, args);
                break;
            case "APPEND":
                client.runAppend(resource, args);
                break;
            case "RAPPEND":
                client.runRappend(resource, args);
                break;
            case "DELETE":
                client.runDelete(resource, args);
                break;
            case "RENAME":
                client.runRename(resource, args);
                break;
            case "RCOPY":
                client.runRcopy(resource, args);
                break;
            case "STATUS":
                client.runStatus(resource, args);
                break;
            case "WRITE":
                client.runWrite(resource, args);
                break;
            case "DIR":
                client.runDir(resource, args);
                break;
            default:
                throw unknownMethod(method);
        }
    }
}
