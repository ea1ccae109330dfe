package com.evdazo.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.engine.IAppLauncher;
import com.evdazo.android.rpc.IAppLauncherProvider;
import com.evdazo.intent.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedMemoryManagerTest {

    @Test
    public void aSharedVariableTheEngineBroadcastsInTheAgentReachesTheAppLauncher() {
        MclEngineProxy.Reset();
        Application app = RuntimeEnvironment.getApplication();
        MclAndroidApplication.applicationContext = app;
        // The engine app, with its App-Launcher service answering the bind.
        String enginePackage = Const.getEnginePackageName();
        // The engine package must be installed for the bind to its service to resolve.
        PackageInfo engine = new PackageInfo();
        engine.packageName = enginePackage;
        shadowOf(app.getPackageManager()).installPackage(engine);
        List<String> writes = new ArrayList<>();
        // Records every write as "slot=value", so both arguments and the number of calls are
        // checked.
        IAppLauncher.Stub launcher = new IAppLauncher.Stub() {
            @Override
            public boolean isAppLauncherUIStarted() {
                return true;
            }

            @Override
            public void writeSharedVariable(int slot, String value) {
                writes.add(slot + "=" + value);
            }
        };
        ComponentName service = new ComponentName(enginePackage, Const.MCL_ENGINE_SERVICE_CLASSNAME);
        // Robolectric answers a bind for this action and component with the stub above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Const.APPLAUNCHER_SERVICE_ACTION).setComponent(service), service, launcher);

        SharedMemoryManager.init(app);
        // Asking for the launcher starts the bind. The connection is delivered on the main looper,
        // hence the idle before broadcasting.
        IAppLauncherProvider.getIAppLauncher();
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast through the engine proxy must reach the bound launcher exactly once.
        MclEngineProxy.BroadcastSharedVariable(7, "READY");

        assertEquals(Collections.singletonList("7=READY"), writes);
    }
}
