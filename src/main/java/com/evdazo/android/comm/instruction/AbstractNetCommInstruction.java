package com.evdazo.android.comm.instruction;

import android.content.Context;

import com.evdazo.IMclAbortable;
import com.evdazo.MclEnvironment;
import com.evdazo.android.MclAppContext;
import com.evdazo.android.comm.client.CommClient;
import com.evdazo.android.comm.client.CommClientFactory;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.InstructionException;
import com.evdazo.android.common.util.MclContext;
import com.evdazo.android.common.util.MclProjectContext;
import com.evdazo.android.common.util.SmartCollection;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Base of the network instructions. Parameter 1 is the target: a URL
 * (protocol://host[:port][/path]) or a host alias defined by CNA, alone or followed by a path.
 * While a request runs, the engine's abort key aborts the client.
 */
public abstract class AbstractNetCommInstruction extends AbstractInstruction {

    protected String url;
    protected String protocol;
    protected String host;
    protected boolean unresolvedHost;

    private IMclAbortable abortable;

    protected AbstractNetCommInstruction(SmartCollection smartCollection, Context context) {
        super(smartCollection);
        // Aliases are resolved here, at construction, so a CNA must have run before this
        // instruction is built.
        url = resolveAlias(smartCollection.safeGetString(1, ""), getProjectContext(context));
        final int separator = url.indexOf("://");
        // Without "://", or with nothing before it, the target stays unresolved; getClient throws
        // later, not the constructor.
        if (separator > 0) {
            protocol = url.substring(0, separator).toLowerCase(Locale.ENGLISH);
            int end = url.length();
            for (char c : new char[]{'/', '?', '#'}) {
                final int index = url.indexOf(c, separator + 3);
                if (index >= 0 && index < end) {
                    end = index;
                }
            }
            host = url.substring(separator + 3, end);
        } else {
            unresolvedHost = true;
        }
    }

    /**
     * The project context of the instruction's context, or the running one.
     */
    static MclProjectContext getProjectContext(Context context) {
        if (context instanceof MclAppContext) {
            return ((MclAppContext) context).getMclProjectContext();
        }
        // A null context, as CMQ passes to the constructor, also falls back here.
        return MclContext.getContext();
    }

    /**
     * Replaces a leading alias ("ALIAS" or "ALIAS/path") by its URL.
     */
    private static String resolveAlias(String target, MclProjectContext projectContext) {
        // A target that already carries "://" is never taken as an alias.
        if (projectContext == null || target.contains("://")) {
            return target;
        }
        final int slash = target.indexOf('/');
        final String alias = slash < 0 ? target : target.substring(0, slash);
        final String aliasUrl = projectContext.getHostRepository().getHost(alias);
        // An unknown alias leaves the target unchanged, so it stays unresolved.
        if (aliasUrl == null) {
            return target;
        }
        final String rest = slash < 0 ? "" : target.substring(slash);
        return aliasUrl.endsWith("/") && rest.startsWith("/") ? aliasUrl + rest.substring(1) : aliasUrl + rest;
    }

    /**
     * @return the client of the target's protocol and host.
     */
    protected CommClient getClient(Context context) {
        if (unresolvedHost) {
            throw new InstructionException("HOST : " + url + " is not resolved. Missing CNA ?");
        }
        final CommClient client;
        try {
            client = CommClientFactory.getClient(protocol, host, getProjectContext(context));
        } catch (UnknownHostException e) {
            // The unknown host surfaces as an unchecked exception carrying its message.
            throw new RuntimeException(e.getMessage(), e);
        }
        if (client == null) {
            throw new RuntimeException("Cannot instantiate a client for protocol : " + protocol);
        }
        return client;
    }

    protected void startComm(final CommClient client, MclEnvironment environment) {
        // The abortable is kept so that endComm stops the same one that was started.
        abortable = new IMclAbortable() {
            @Override
            public boolean Abort() {
                client.abort();
                return true;
            }
        };
        environment.StartPIN(abortable);
    }

    protected void endComm(MclEnvironment environment) {
        // A second call, or one without startComm, does nothing.
        if (abortable != null) {
            environment.StopPIN(abortable);
            abortable = null;
        }
    }
}
