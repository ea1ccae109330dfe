// Stand-in for the binder of the App-Launcher, the AppLauncherService of the engine app (another
// program of the product, not rebuilt). It answers from the calls it gets: the shared variables
// written to it, and whether its UI is started, which its host sets as the launcher's UI starts
// or stops. A test hands it to the host as that other app's bound service.
package com.evdazo.android.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLauncherBinder extends IAppLauncher.Stub {

    private final Map<Integer, String> sharedVariables = new ConcurrentHashMap<>();
    private volatile boolean uiStarted;

    @Override
    public boolean isAppLauncherUIStarted() {
        return uiStarted;
    }

    @Override
    public void writeSharedVariable(int slot, String value) {
        sharedVariables.put(slot, value);
    }

    /** The host's part: the launcher's UI has started or stopped. */
    public void setUIStarted(boolean started) {
        uiStarted = started;
    }

    public String getSharedVariable(int slot) {
        return sharedVariables.get(slot);
    }
}
