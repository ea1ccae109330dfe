package com.evdazo.android.comm.client;

import android.content.Context;

import com.evdazo.android.comm.service.AbstractCommService;
import com.evdazo.android.common.util.SmartCollection;

/**
 * A client of one server for the network instructions: file, host, database, queue and bridge
 * operations. Each run method takes the remote target and the instruction's remaining parameters.
 */
public interface CommClient {

    /**
     * Gives the service that runs the methods of serviceType on this client.
     */
    AbstractCommService getService(CommServiceType serviceType);

    void abort();

    void runAppend(String target, SmartCollection args);

    void runDelete(String target, SmartCollection args);

    void runRappend(String target, SmartCollection args);

    void runReceive(String target, SmartCollection args);

    void runRename(String target, SmartCollection args);

    void runSend(String target, SmartCollection args);

    void runDir(String target, SmartCollection args);

    void runRcopy(String target, SmartCollection args);

    void runStatus(String target, SmartCollection args);

    void runWrite(String target, SmartCollection args);

    void runNetworkConnect(String target, SmartCollection args);

    void runNetworkDisconnect(String target, SmartCollection args);

    void runGetTime(String target, SmartCollection args);

    void runSetTime(String target, SmartCollection args);

    /**
     * The only operation that also takes an Android Context.
     */
    void runSyncTime(Context deviceContext, String target, SmartCollection args);

    void runStartExecute(String target, SmartCollection args);

    void runSqlExecute(String target, SmartCollection args);

    void runSqlImport(String target, SmartCollection args);

    void runSqlExport(String target, SmartCollection args);

    void runSqlCommand(String target, SmartCollection args);

    void runQueueGet(String target, SmartCollection args);

    void runQueuePost(String target, SmartCollection args);

    void runQueueSend(String target, SmartCollection args);

    void runQueueStatus(String target, SmartCollection args);

    void runQueueTransax(String target, SmartCollection args);

    /**
     * Takes a bridge name and path in place of a remote target.
     */
    void runBridge(String bridgeName, String bridgePath, SmartCollection args);
}
