package com.evdazo.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.KeyEvent;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEventParameters;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.MclAppContext;
import com.evdazo.android.runtimecontroller.RuntimeControllerPlugin;
import com.evdazo.intent.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {

    /** A context hosting a project, as the background engine service does. */
    public static class AppContext extends ContextWrapper implements MclAppContext {
        private MclProjectContext projectContext;

        public AppContext(Context base, String appName) {
            super(base);
            projectContext = new MclProjectContext(appName);
        }

        @Override
        public MclProjectContext getMclProjectContext() {
            return projectContext;
        }

        @Override
        public void setMclProjectContext(MclProjectContext projectContext) {
            this.projectContext = projectContext;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        MclEngineProxy.Reset();
        app = RuntimeEnvironment.getApplication();
        MclAndroidApplication.applicationContext = app;
    }

    @Test
    public void pluginsAreCreatedOncePerContextAndRegisterOnEachCall() {
        AppContext first = new AppContext(app, "demo");
        PluginLoader.performRegistration(first);
        // One plugin instance is kept, bound to the context that registered it.
        RuntimeControllerPlugin plugin = RuntimeControllerPlugin.getInstance();
        assertSame(first, plugin.currentContext);
        assertSame(plugin, MclEngineProxy.GetRegisteredFunction("ZRT")[0]);

        // Reset drops the registrations but not the plugin, so registering again with the same
        // context reuses that instance.
        MclEngineProxy.Reset();
        PluginLoader.performRegistration(first);
        assertSame("kept for the same context", plugin, RuntimeControllerPlugin.getInstance());
        assertSame("registered again", plugin, MclEngineProxy.GetRegisteredFunction("ZRT")[0]);

        // A second context with the same app name is still a different object, so a new plugin is
        // created. Identity, not app name, decides.
        AppContext second = new AppContext(app, "demo");
        PluginLoader.performRegistration(second);
        assertNotSame(plugin, RuntimeControllerPlugin.getInstance());
        assertSame(second, RuntimeControllerPlugin.getInstance().currentContext);
        assertSame(RuntimeControllerPlugin.getInstance(), MclEngineProxy.GetRegisteredFunction("ZRT")[0]);
    }

    @Test
    public void initHotKeysEventsAndTerminateReachThePlugins() {
        PluginLoader.performRegistration(new AppContext(app, "demo"));
        AppContext host = new AppContext(app, "demo");

        // init rebinds the plugin to the host passed in, even though another context registered
        // it.
        PluginLoader.init(host);
        assertSame(host, RuntimeControllerPlugin.getInstance().currentContext);

        // No plugin consumes F1 or "EVT", so both calls report unhandled.
        assertFalse(PluginLoader.handleHotKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        assertFalse(PluginLoader.fireEvent(new MclEventBase("EVT"), new MclEventParameters(), "EVT"));

        // The engine must be initialized for terminate to have something to shut down.
        MclEngineProxy.Initialize(app, null, app.getAssets(), app.getFilesDir().getAbsolutePath(),
                app.getFilesDir().getAbsolutePath(), 0, false, "", app);
        // The terminate broadcast takes its app name from this project context.
        MclContext.setContext(host.getMclProjectContext());
        PluginLoader.terminate();
        assertFalse(MclEngineProxy.isInitialized());

        // Exactly this order: start first, then terminate, both naming "demo".
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Const.MCLAPP_START, sent.get(0).getAction());
        assertEquals("demo", sent.get(0).getStringExtra(Const.MCL_APP_NAME_ATTRIBUTE));
        assertEquals(Const.MCLAPP_TERMINATE, sent.get(1).getAction());
        assertEquals("demo", sent.get(1).getStringExtra(Const.MCL_APP_NAME_ATTRIBUTE));
    }
}
