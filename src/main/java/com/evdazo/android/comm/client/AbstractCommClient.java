package com.evdazo.android.comm.client;

import android.content.Context;

import com.evdazo.android.comm.service.AbstractCommService;
import com.evdazo.android.common.util.SmartCollection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Protocol-independent part of the clients. An operation that a client does not override is not
 * supported by its protocol and fails with an error naming it.
 */
public abstract class AbstractCommClient implements CommClient {

    /**
     * Comes from the enum, so all clients share one service instance per type.
     */
    @Override
    public AbstractCommService getService(CommServiceType serviceType) {
        return serviceType.getService();
    }

    /**
     * Every protocol must implement these; the operations below default to unsupported.
     */
    @Override
    public abstract void abort();

    @Override
    public abstract void runAppend(String target, SmartCollection args);

    @Override
    public abstract void runDelete(String target, SmartCollection args);

    @Override
    public abstract void runRappend(String target, SmartCollection args);

    @Override
    public abstract void runReceive(String target, SmartCollection args);

    @Override
    public abstract void runRename(String target, SmartCollection args);

    @Override
    public abstract void runSend(String target, SmartCollection args);

    @Override
    public abstract void runNetworkConnect(String target, SmartCollection args);

    @Override
    public abstract void runNetworkDisconnect(String target, SmartCollection args);

    @Override
    public void runDir(String target, SmartCollection args) {
        unsupported("DIR");
    }

    @Override
    public void runRcopy(String target, SmartCollection args) {
        unsupported("RCOPY");
    }

    @Override
    public void runStatus(String target, SmartCollection args) {
        unsupported("STATUS");
    }

    @Override
    public void runWrite(String target, SmartCollection args) {
        unsupported("WRITE");
    }

    @Override
    public void runGetTime(String target, SmartCollection args) {
        unsupported("GETTIME");
    }

    @Override
    public void runSetTime(String target, SmartCollection args) {
        unsupported("SETTIME");
    }

    @Override
    public void runSyncTime(Context deviceContext, String target, SmartCollection args) {
        unsupported("SYNCTIME");
    }

    @Override
    public void runStartExecute(String target, SmartCollection args) {
        unsupported("STARTEXECUTE");
    }

    @Override
    public void runSqlExecute(String target, SmartCollection args) {
        unsupported("database EXECUTE");
    }

    @Override
    public void runSqlImport(String target, SmartCollection args) {
        unsupported("database IMPORT");
    }

    @Override
    public void runSqlExport(String target, SmartCollection args) {
        unsupported("database EXPORT");
    }

    @Override
    public void runSqlCommand(String target, SmartCollection args) {
        unsupported("database COMMAND");
    }

    @Override
    public void runQueueGet(String target, SmartCollection args) {
        unsupported("queue GET");
    }

    @Override
    public void runQueuePost(String target, SmartCollection args) {
        unsupported("queue POST");
    }

    @Override
    public void runQueueSend(String target, SmartCollection args) {
        unsupported("queue SEND");
    }

    @Override
    public void runQueueStatus(String target, SmartCollection args) {
        unsupported("queue STATUS");
    }

    @Override
    public void runQueueTransax(String target, SmartCollection args) {
        unsupported("queue TRANSAX");
    }

    @Override
    public void runBridge(String bridgeName, String bridgePath, SmartCollection args) {
        unsupported("bridge");
    }

    /**
     * The message names operation and class, e.g. "DIR is not supported by CommClientHttp".
     */
    private void unsupported(String operation) {
        throw new UnsupportedOperationException(operation + " is not supported by " + getClass().getSimpleName());
    }

    /**
     * @return the map as a JSON object of strings.
     */
    protected String buildJson(Map<String, String> values) {
        return new JSONObject(values).toString();
    }

    /**
     * @return the members of a JSON object, each value as text.
     */
    protected Map<String, String> parseJsonMap(String json) {
        try {
            final JSONObject object = new JSONObject(json);
            // LinkedHashMap keeps the keys in the order the JSONObject iterates them.
            final Map<String, String> result = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                // A JSON null stays null instead of being read through getString.
                result.put(key, object.isNull(key) ? null : object.getString(key));
            }
            return result;
        } catch (JSONException e) {
            // A malformed payload becomes an unchecked IllegalArgumentException carrying the text.
            throw new IllegalArgumentException("Not a JSON object: " + json, e);
        }
    }
}
