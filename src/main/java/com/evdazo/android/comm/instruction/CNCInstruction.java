package com.evdazo.android.comm.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Connects to the target: CNC target.
 */
public class CNCInstruction extends AbstractNetCommInstruction {

    public CNCInstruction(SmartCollection smartCollection, Context context) {
        super(smartCollection, context);
    }

    @Override
    public void execute(Context context, MclEnvironment environment) {
        final CommClient client = getClient(context);
        startComm(client, environment);
        try {
            // Parameters from 2 on go to the client; endComm is in finally so the abort key is
            // released even when the connect throws.
            client.runNetworkConnect(url, smartCollection.getSubSmartCollection(2));
        } finally {
            endComm(environment);
        }
    }
}
