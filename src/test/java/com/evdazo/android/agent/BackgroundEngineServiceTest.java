package com.evdazo.android.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.common.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BackgroundEngineServiceTest {

    private Application app;
    private File adminScripts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FileUtils.clearSavedLocation();
        // a new process: a new engine and engine helper
        MclEngineProxy.Reset();
        Field helper = MclEngineProxyHelper.class.getDeclaredField("INSTANCE");
        helper.setAccessible(true);
        helper.set(null, null);
        adminScripts = new File(FileUtils.getMCLRootDirectory(), "admin/scripts");
        allowEngineStart();
    }

    /** A service of a new process starts the engine again. */
    private static void allowEngineStart() throws Exception {
        Field started = BackgroundEngineHelper.class.getDeclaredField("ENGINE_STARTED");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(null)).set(false);
    }

    private BackgroundEngineService startService() {
        BackgroundEngineService service = Robolectric.buildService(BackgroundEngineService.class).create().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return service;
    }

    @Test
    public void startsInForegroundAndLaunchesTheAdminScriptWithThePlugins() {
        BackgroundEngineService service = startService();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Installed", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(MclEngineProxy.isInitialized());
        assertTrue(new File(adminScripts, "_.inf").isFile());
        assertTrue(new File(adminScripts, "startup.mcl").isFile());
        assertEquals(adminScripts.getAbsolutePath() + "/", MclEngineProxy.GetProjectDirectory());
        assertEquals("startup.mcl", MclEngineProxy.GetStartupFile());
        assertEquals("AUTO", MclEngineProxy.GetLaunchedInstruction());
        assertNotNull("the runtime controller plugin is registered", MclEngineProxy.GetRegisteredFunction("ZRT"));
        assertNotNull("the comm plugin is registered", MclEngineProxy.GetRegisteredFunction("CNH"));
        assertTrue(BackgroundEngineApp.APK_INSTALL_DIR.isDirectory());
    }

    @Test
    public void cpdOfTheServicesPluginsCallsOrDialsTheNumberAsANewTask() {
        startService();

        assertEquals(0, MclEngineProxy.RunInstruction("CPD", "+4930123456", "Y").GetErrorCode());
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4930123456", call.getDataString());
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, MclEngineProxy.RunInstruction("CPD", "0612345678", "N").GetErrorCode());
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aShutdownBeforeTheStorageIsReadyKeepsTheEngineDown() {
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();

        startService();

        assertFalse(MclEngineProxy.isInitialized());
        assertEquals(null, MclEngineProxy.GetProjectDirectory());
    }

    @Test
    public void adminScriptIsDeployedAgainOnlyWhenItsVersionChanges() throws Exception {
        startService();
        File startup = new File(adminScripts, "startup.mcl");
        Files.write(startup.toPath(), "changed".getBytes(StandardCharsets.UTF_8));

        allowEngineStart();
        startService();
        assertEquals("changed", new String(Files.readAllBytes(startup.toPath()), StandardCharsets.UTF_8));

        Files.write(new File(adminScripts, "_.inf").toPath(), "[INFO]\nversion=0\n".getBytes(StandardCharsets.UTF_8));
        allowEngineStart();
        startService();
        assertFalse("changed".equals(new String(Files.readAllBytes(startup.toPath()), StandardCharsets.UTF_8)));
    }

    @Test
    public void binderCallsReachTheEngineAndTheFileProvider() throws Exception {
        BackgroundEngineService service = startService();
        IBackgroundEngine engine = IBackgroundEngine.Stub.asInterface(service.onBind(new Intent("com.evdazo.android.BACKGROUNDENGINE")));

        engine.writeSharedVariable(7, "value");
        assertEquals("value", MclEngineProxy.GetSharedVariableValue(7));

        assertFalse("a bad date is refused", engine.setDeviceDateTime("not a date"));

        File shared = new File(FileUtils.getMclBaseDirectory(), "share.txt");
        Files.write(shared.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Uri uri = engine.getSharableUri(shared.getAbsolutePath());
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
    }
}
