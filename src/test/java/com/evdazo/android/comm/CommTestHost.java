package com.evdazo.android.comm;

import android.app.Application;
import android.content.ContextWrapper;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.MclAppContext;
import com.evdazo.android.common.util.MclContext;
import com.evdazo.android.common.util.MclProjectContext;
import com.evdazo.android.common.util.PluginLoader;
import com.evdazo.android.service.MclTerminalService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The context the program registers its plugins with (the background engine service owns the
 * project context); start() initialises the engine and registers the plugins as a project start
 * does.
 */
public class CommTestHost extends ContextWrapper implements MclAppContext {

    private MclProjectContext projectContext;

    private CommTestHost(Application app) {
        super(app);
    }

    public static CommTestHost start() {
        // Engine state from an earlier test is cleared before the engine is initialised again.
        MclEngineProxy.Reset();
        Application app = RuntimeEnvironment.getApplication();
        // The static application context is set before Initialize and registration run.
        MclAndroidApplication.applicationContext = app;
        File root = app.getExternalFilesDir(null);
        MclEngineProxyHelper.Initialize(app, new MclTerminalService(app), app.getAssets(), root.getAbsolutePath(),
                app.getDir("files", 0).getAbsolutePath(), 27045, false, "EN", app);
        CommTestHost host = new CommTestHost(app);
        // Registration is handed this host, so its project context and the global MclContext are
        // set up first.
        host.projectContext = new MclProjectContext("test");
        MclContext.setContext(host.projectContext);
        PluginLoader.performRegistration(host);
        return host;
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
