package com.evdazo.android.runtimecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.Notifier;
import com.evdazo.android.common.util.PluginLoader;
import com.evdazo.android.common.util.PluginLoaderTest;
import com.evdazo.android.engine.AppLauncherBinder;
import com.evdazo.android.rpc.IAppLauncherProvider;
import com.evdazo.intent.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RuntimeControllerPluginTest {

    private Application app;
    private String engine;

    @Before
    public void setUp() throws Exception {
        MclEngineProxy.Reset();
        app = RuntimeEnvironment.getApplication();
        // Each Robolectric test has a new Application, so the static context is set again.
        MclAndroidApplication.applicationContext = app;
        engine = Const.getEnginePackageName();
        // Registering null means no notifier from an earlier test is left in place.
        Notifier.NotifierHolder.registerNotifier(null);
        // The App-Launcher's process of an earlier test is gone: the provider binds anew.
        Field connector = IAppLauncherProvider.class.getDeclaredField("connector");
        connector.setAccessible(true);
        ((ServiceConnection) connector.get(null)).onBindingDied(null);

        PluginLoader.performRegistration(new PluginLoaderTest.AppContext(app, "demo"));
    }

    /** Installs the engine app, whose App-Launcher service answers with the given binder. */
    private void installEngine(AppLauncherBinder launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = engine;
        info.versionName = "4.20.10";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = engine;
        // ZCC's ARCH is taken from this path: its last segment "arm64" is read back as "ARM64".
        info.applicationInfo.nativeLibraryDir = "/data/app/" + engine + "/lib/arm64";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName service = new ComponentName(engine, Const.MCL_ENGINE_SERVICE_CLASSNAME);
        // Binding an intent with this action and component answers with the given binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Const.APPLAUNCHER_SERVICE_ACTION).setComponent(service), service, launcher);
    }

    @Test
    public void zrtAsksTheBoundAppLauncher() {
        AppLauncherBinder launcher = new AppLauncherBinder();
        // This flag is what makes ZRT report "Y".
        launcher.setUIStarted(true);
        installEngine(launcher);
        // the program connects early, as the background engine service does when it starts
        IAppLauncherProvider.getIAppLauncher();
        // Idling completes the bind on the main looper, so the provider holds the binder before
        // ZRT runs.
        shadowOf(Looper.getMainLooper()).idle();

        MclEnvironment env = MclEngineProxy.RunInstruction("ZRT", "MCL", "", "", "&STATE");

        assertEquals(0, env.GetErrorCode());
        assertEquals("Y", env.GetVariableValue("STATE"));
    }

    @Test
    public void zrtWithoutTheEngineReportsTheLauncherUnreachableButRunsForTheAppLauncher() {
        MclEnvironment env = MclEngineProxy.RunInstruction("ZRT", "MCL", "", "", "&STATE");
        assertEquals(1, env.GetErrorCode());
        assertEquals("AppLauncher not reachable", env.GetErrorMessage());
        // Without the engine, the MCL target fails with error 1 and leaves "!". The APL target
        // below succeeds and reports "N".
        assertEquals("!", env.GetVariableValue("STATE"));

        env = MclEngineProxy.RunInstruction("ZRT", "APL", "", "", "&STATE");
        assertEquals(0, env.GetErrorCode());
        assertEquals("N", env.GetVariableValue("STATE"));
    }

    @Test
    public void zccPutsTheEngineInformationIntoItsVariables() {
        installEngine(new AppLauncherBinder());

        MclEnvironment env = MclEngineProxy.RunInstruction("ZCC", "&PKG", "&VERSION", "&ARCH");

        assertEquals(0, env.GetErrorCode());
        assertEquals(engine, env.GetVariableValue("PKG"));
        assertEquals("4.20.10", env.GetVariableValue("VERSION"));
        assertEquals("ARM64", env.GetVariableValue("ARCH"));
    }

    @Test
    public void swpAndSkgAreNotAvailable() {
        for (String name : new String[]{"SWP", "SKG"}) {
            // Each is run with one argument and must fail with error 1 and a "not available"
            // message.
            MclEnvironment env = MclEngineProxy.RunInstruction(name, "X");
            assertEquals(name, 1, env.GetErrorCode());
            assertTrue(env.GetErrorMessage(), env.GetErrorMessage().contains("not available"));
        }
    }
}
