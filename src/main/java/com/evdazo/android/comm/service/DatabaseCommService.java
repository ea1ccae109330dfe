package com.evdazo.android.comm.service;

import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Database service: EXECUTE, IMPORT, EXPORT, COMMAND.
 */
public class DatabaseCommService extends AbstractCommService {

    @Override
    public void runMethod(String method, CommClient client, String resource, SmartCollection args) {
        // Names match in any case; any other name, or null, throws UnsupportedOperationException
        // naming the method as given and this class.
        switch (upper(method)) {
            case "EXECUTE":
                client.runSqlExecute(resource, args);
                break;
            case "IMPORT":
                client.runSqlImport(resource, args);
                break;
            case "EXPORT":
                client.runSqlExport(resource, args);
                break;
            case "COMMAND":
                client.runSqlCommand(resource, args);
                break;
            default:
                throw unknownMethod(method);
        }
    }
}
