/*
 * Holds the process-wide instance that forwards shared-variable writes to the other side of the
 * app. On the agent side they go to the app launcher, otherwise to the background engine. init
 * must run before broadcastSharedVariable, since it registers the instance with MclEngineProxy and
 * stores the context the engine lookup needs.
 */
package com.evdazo.android.common.util;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.agent.IBackgroundEngine;
import com.evdazo.android.engine.IAppLauncher;
import com.evdazo.android.rpc.IAppLauncherProvider;
import com.evdazo.android.rpc.IBackgroundEngineProvider;
import com.evdazo.intent.Const;

public class SharedMemoryManager {

    /**
     * Guards registration, so repeated init calls register with the engine proxy and store the
     * context only once.
     */
    private boolean isRegistred = false;
    private static SharedMemoryManager INSTANCE = new SharedMemoryManager();
    private boolean isRunningOnAdminSide = false;
    private Context applicationContext;

    public static void init(Context ctx) {
        if (!INSTANCE.isRegistred) {
            MclEngineProxy.RegisterSharedMemoryManager(INSTANCE);
            INSTANCE.isRegistred = true;
            INSTANCE.applicationContext = ctx;
        }
        // Sits outside the guard, so every init call re-reads which side this process runs on.
        INSTANCE.isRunningOnAdminSide = Const.isAgentContext();
    }

    public static SharedMemoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * A missing remote only logs and drops the value; a RemoteException is printed, not rethrown.
     */
    public void broadcastSharedVariable(int slotid, String val) {
        try {
            if (isRunningOnAdminSide) {
                IAppLauncher launcher = IAppLauncherProvider.getIAppLauncher();
                if (launcher != null) {
                    launcher.writeSharedVariable(slotid, val);
                } else {
                    Log.d("MclDroidJava","SHARED_MEM - AdminSide | Skipping broadcast of " + slotid + "=" + val + " (iAppLauncher not available)");
                }
            } else {
                IBackgroundEngine launcher = IBackgroundEngineProvider.getIBackgroundEngine(applicationContext);
                if (launcher != null) {
                    launcher.writeSharedVariable(slotid, val);
                } else {
                    Log.d("MclDroidJava","SHARED_MEM - MclApp Side | Skipping broadcast of " + slotid + "=" + val + " (iBackgroundEngine not available)");
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
