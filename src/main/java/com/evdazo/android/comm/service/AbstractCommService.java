package com.evdazo.android.comm.service;

import android.util.Log;

import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.common.util.InstructionException;
import com.evdazo.android.common.util.SmartCollection;

import java.util.Locale;

/**
 * A service of the CNX instruction: runs a method name as the matching run call of a client.
 */
public abstract class AbstractCommService {

    /**
     * @param method   the method name, in any case
     * @param resource the remote target of the method
     * @param args     the instruction's parameters after the resource
     */
    public abstract void runMethod(String method, CommClient client, String resource, SmartCollection args);

    /**
     * An {@link InstructionException} (a refused request, a missing file) becomes the engine error
     * with its code; anything else is thrown on to the plugin.
     */
    public void handleThrowable(Throwable t, MclEnvironment environment) {
        // Tested first: InstructionException is unchecked, so the RuntimeException branch would
        // otherwise rethrow it.
        if (t instanceof InstructionException) {
            Log.e("MclDroidJava", "CNX " + t.getMessage());
            environment.SetError(((InstructionException) t).getErrorCode(), t.getMessage());
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        } else {
            // Checked throwables are wrapped so callers need no throws clause.
            throw new RuntimeException(t);
        }
    }

    protected static String upper(String method) {
        // Null becomes "", which no service matches, so it ends in unknownMethod; Locale.ENGLISH
        // keeps the match independent of the device language.
        return method == null ? "" : method.toUpperCase(Locale.ENGLISH);
    }

    protected UnsupportedOperationException unknownMethod(String method) {
        // Returned, not thrown, so callers write "throw unknownMethod(method)".
        return new UnsupportedOperationException("Unknown method " + method + " of service " + getClass().getSimpleName());
    }
}
