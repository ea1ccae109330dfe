package com.evdazo.android.comm.instruction;

import android.content.Context;

import com.evdazo.MclEnvironment;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.MclProjectContext;
import com.evdazo.android.common.util.SmartCollection;
import com.evdazo.android.common.util.SyntaxErrorException;

/**
 * Defines a host alias of the project: CNA alias, url. The network instructions then take the
 * alias as their target.
 */
public class CNAInstruction extends AbstractInstruction {

    private final String alias;
    private final String hostUrl;

    public CNAInstruction(SmartCollection smartCollection) {
        super(smartCollection);
        alias = smartCollection.safeGetString(1, null);
        if (alias == null) {
            // Both parameters are required when the line is parsed; SyntaxErrorException names the
            // missing one.
            throw new SyntaxErrorException(1);
        }
        hostUrl = smartCollection.safeGetString(2, null);
        if (hostUrl == null) {
            throw new SyntaxErrorException(2);
        }
    }

    @Override
    public void execute(Context context, MclEnvironment environment) {
        final MclProjectContext projectContext = AbstractNetCommInstruction.getProjectContext(context);
        // Without a project the alias cannot be stored, so error 1 is set instead.
        if (projectContext == null) {
            environment.SetError(1L, "No project to define host " + alias + " in");
            return;
        }
        // Network instructions resolve aliases when they are built, so only those built after this
        // runs see the host.
        projectContext.getHostRepository().putHost(alias, hostUrl);
    }
}
