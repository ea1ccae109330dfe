package com.evdazo.android.comm.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.comm.client.CommServiceType;
import com.evdazo.android.common.util.SmartCollection;

/**
 * Message queue instruction: CMQ target, method (GET, POST, SEND, STATUS, TRANSAX), queue,
 * ticket variable, parameters. GET fills the ticket and the value variables from the message;
 * POST and SEND send the parameters after the first one, joined by '|', and fill the ticket.
 */
public class MessageQueueInstructionCMQ extends AbstractNetCommInstruction {

    private final String method;
    private final String queue;

    public MessageQueueInstructionCMQ(SmartCollection smartCollection) {
        // No context is given, so alias resolution falls back to the running project context.
        super(smartCollection, null);
        // The method defaults to GET and is passed on in the case given.
        method = smartCollection.safeGetString(2, "GET");
        queue = smartCollection.safeGetString(3, "");
    }

    @Override
    public void execute(Context context, MclEnvironment environment) {
        final CommClient client = getClient(context);
        startComm(client, environment);
        try {
            // Parameters from 4 on, the ticket variable first, go to the queue service with the
            // client itself.
            client.getService(CommServiceType.QUEUE).runMethod(method, client, queue, smartCollection.getSubSmartCollection(4));
        } finally {
            endComm(environment);
        }
    }
}
