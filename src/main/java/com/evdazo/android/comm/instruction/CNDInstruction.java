package com.evdazo.android.comm.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Disconnects from the target: CND target.
 */
public class CNDInstruction extends AbstractNetCommInstruction {

    public CNDInstruction(SmartCollection smartCollection, Context context) {
        super(smartCollection, context);
    }

    @Override
    public void execute(Context context, MclEnvironment environment) {
        final CommClient client = getClient(context);
        startComm(client, environment);
        try {
            // Parameters from 2 on go to the client; endComm is in finally so the abort key is
            // released even when the disconnect throws.
            client.runNetworkDisconnect(url, smartCollection.getSubSmartCollection(2));
        } finally {
            endComm(environment);
        }
    }
}
