package com.evdazo.android.comm.instruction;

import android.content.Context;
import android.util.Log;

import com.evdazo.MclEnvironment;
import com.evdazo.android.MclAppContext;
import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.comm.client.CommClientFactory;
import com.evdazo.android.comm.client.CommClientHttp;
import com.evdazo.android.comm.client.CommServiceType;
import com.evdazo.android.comm.service.AbstractCommService;
import com.evdazo.android.common.util.InstructionException;
import com.evdazo.android.common.util.SmartCollection;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Objective is to be able to call a Get/Put/Post/Delete method on a Rest/WebService/StringHttp service
 *
 * $CNX ($CTF), ServiceType, Method, Resource, ($paramList)
 *      where Method is for example : GET, PUT, POST, DELETE
 */
public class CNXInstruction extends AbstractNetCommInstruction
{
    private SmartCollection parameters;
    private CommServiceType commServiceType;
    private String commMethod;
    private String resourceName;

    public CNXInstruction(SmartCollection oInstructionParams, Context context)
    {
        // 0 -> CNX instruction already read ..
        // 1 -> $CTF function
        super(oInstructionParams, context);

        // 2 -> CommServiceType name
        commServiceType = CommServiceType.valueOf(oInstructionParams.getString(2).toUpperCase(Locale.ENGLISH));

        // 3 -> commServiceMethod (example: GET, PUT, POST, DELETE)
        commMethod = oInstructionParams.getString(3);

        // 4 -> Resource name (example: Resource part of an URL)
        resourceName = oInstructionParams.getString(4);

        // 5 -> parameter's list when necessary
        parameters = oInstructionParams.getSubSmartCollection(5);
    }

    @Override
    public void execute(Context callContext, MclEnvironment env)
    {
        // The host is resolved by the parent class, and an unresolved host stops the instruction
        // before any client is built.
        if (unresolvedHost)
        {
            Log.e("CNX", "HOST : " + url + " is not resolved. Missing CNA ?");
            throw new InstructionException("HOST : " + url + " is not resolved. Missing CNA ?");
        }

        if (env == null)
        {
            throw new NullPointerException("MclEnvironment cannot be null");
        }

        CommClient client = null;
        try
        {
            // The call context must be an MclAppContext, otherwise the cast throws
            // ClassCastException.
            client = CommClientFactory.getClient(protocol, host, ((MclAppContext) callContext).getMclProjectContext());
        }
        catch (UnknownHostException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }

        if (client == null)
        {
            throw new RuntimeException("Cannot instantiate a client for protocol : " + protocol);
        }


        AbstractCommService service = client.getService(commServiceType);

        if (service == null)
        {
            // The shared HTTP client is reset before the error is raised, even when the protocol
            // is not HTTP.
            CommClientHttp.resetClient();
            throw new RuntimeException("No implementation of service " + commServiceType + " on client :" + protocol);
        }

        execute(service, client, commMethod, resourceName, parameters);
    }

    /**
     * Runs the given method of the service inside a communication session.
     *
     * @param service : the main source code execution is performed by runMethod() of the service
     * @param client  : one client of expected type.
     * @param commServiceMethod : the method to run on the service
     * @param resource : the resource name
     * @param params : the parameter's list
     */
    public void execute(AbstractCommService service, CommClient client, String commServiceMethod, String resource, SmartCollection params)
    {
        try
        {
            // A session started here must always be ended by endComm, on both the success path and
            // the error path.
            startComm(client, params.getMclEnvironment());
            service.runMethod(commServiceMethod, client, resource, params);
        }
        catch (Throwable e)
        {
            try
            {
                // If the service handles the throwable, execution falls through to the endComm
                // call below and the session is ended just once.
                service.handleThrowable(e, params.getMclEnvironment());
            }
            catch (Throwable e1)
            {
                // The session is ended before the rethrow, because the endComm call below is
                // skipped once this throws.
                endComm(params.getMclEnvironment());
                throw e1;
            }
        }
        endComm(params.getMclEnvironment());
    }

    private void logMe()
    {
        Log.i("CNX", "Protocol:" + this.protocol);
        Log.i("CNX", "Host:" + this.host);
        Log.i("CNX", "Service:" + this.commServiceType);
        Log.i("CNX", "Method:" + this.commMethod);
        Log.i("CNX", "Resource:" + this.resourceName);
    }

}
