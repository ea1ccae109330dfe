package com.evdazo.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.TestApk;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.service.activitywrapper.ExternalActivityWrapper;
import com.evdazo.manager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SXA install and uninstall, run through the engine against Robolectric's package manager and
 * installer.
 */
@RunWith(RobolectricTestRunner.class)
public class SxaInstructionTest {

    private Application app;
    private File apk;
    private Field managerField;
    private Object manager;

    @Before
    public void setUp() throws Exception {
        // The saved location is cleared first, so <APKINSTALL> resolves under the default
        // directory.
        FileUtils.clearSavedLocation();
        CommTestHost.start();
        app = RuntimeEnvironment.getApplication();
        apk = new File(MclEngineProxy.GetFileLocation("<APKINSTALL>demo.apk"));
        // The singleton is kept through reflection, because one test replaces it.
        managerField = AbstractAppManager.class.getDeclaredField("INSTANCE");
        managerField.setAccessible(true);
        manager = managerField.get(null);
    }

    @After
    public void tearDown() throws Exception {
        // The original manager is restored so a replaced one does not leak into other tests.
        managerField.set(null, manager);
    }

    /** Runs SXA on its own thread, as the engine's interpreter thread does. */
    private Thread runSxa(AtomicReference<MclEnvironment> result, Object... params) {
        // SXA blocks until it gets a result, so it runs off the test thread and the test can
        // supply that result.
        Thread script = new Thread(() -> result.set(MclEngineProxy.RunInstruction("SXA", params)));
        script.start();
        return script;
    }

    @Test
    public void silentInstallCommitsAnInstallerSessionAndReportsItsResult() throws Exception {
        TestApk.build(apk, "com.example.demo", 3, "1.3");
        AtomicReference<MclEnvironment> env = new AtomicReference<>();
        Thread script = runSxa(env, "I", "<APKINSTALL>demo.apk", "10000", "Y", "Y");
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        // Polls for up to 500 × 10 ms = 5 s until a session exists and the script sits in a timed
        // wait. The status is then delivered after the script has started waiting.
        for (int i = 0; i < 500 && (sessions.isEmpty() || script.getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(10);
            sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        }

        // the installer answers the committed session with its status, as the system does, to
        // the receiver of the session's commit action (Robolectric's own answer carries none)
        assertEquals(1, sessions.size());
        // Each session has its own commit action, built from its session id.
        String commitAction = "com.evdazo.android.INTENT_PACKAGE_INSTALL_COMMIT." + sessions.get(0).getSessionId();
        BroadcastReceiver commitReceiver = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(commitAction)).findFirst().get().broadcastReceiver;
        commitReceiver.onReceive(app, new Intent(commitAction)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.demo"));
        // The 10 s cap keeps a stuck script from hanging the test.
        script.join(10000);
        // Work posted to the main looper runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(env.get().GetErrorMessage(), 0, env.get().GetErrorCode());
        assertFalse("the APK is deleted after the install", apk.exists());
    }

    @Test
    public void installThroughTheSystemInstallerWhenNotSilent() throws Exception {
        TestApk.build(apk, "com.example.demo", 3, "1.3");
        AtomicReference<MclEnvironment> env = new AtomicReference<>();
        Thread script = runSxa(env, "I", "<APKINSTALL>demo.apk", "10000", "N", "Y");

        Intent wrapper = null;
        // Polls up to 5 s for the script to start the wrapper activity.
        for (int i = 0; i < 500 && wrapper == null; i++) {
            Thread.sleep(10);
            wrapper = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(wrapper);
        assertEquals(ExternalActivityWrapper.class.getName(), wrapper.getComponent().getClassName());
        // The wrapper is built from the started intent so its own request for a result can be
        // observed.
        ExternalActivityWrapper activity = Robolectric.buildActivity(ExternalActivityWrapper.class, wrapper).create().get();
        ShadowActivity.IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, installer.intent.getAction());
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        // The APK is handed to the installer as a content URI, not a file path.
        assertEquals("content", installer.intent.getData().getScheme());
        // RESULT_OK from the installer is fed back to the wrapper.
        shadowOf(activity).receiveResult(installer.intent, Activity.RESULT_OK, null);
        script.join(10000);

        assertEquals(0, env.get().GetErrorCode());
        assertFalse(apk.exists());
    }

    @Test
    public void uninstallRemovesTheInstalledPackage() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.old";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.old";
        // The shadow package manager now reports the package as installed.
        shadowOf(app.getPackageManager()).installPackage(installed);

        AtomicReference<MclEnvironment> env = new AtomicReference<>();
        Thread script = runSxa(env, "U", "com.example.old", "10000");
        // the system removes the package once it is asked to delete it
        for (int i = 0; i < 500 && script.isAlive() && isInstalled("com.example.old"); i++) {
            Thread.sleep(10);
            try {
                shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
            } catch (NullPointerException noObserver) {
                // the request came without a delete observer
            }
        }
        script.join(10000);

        assertEquals(env.get().GetErrorMessage(), 0, env.get().GetErrorCode());
        assertFalse(isInstalled("com.example.old"));
    }

    private boolean isInstalled(String packageName) {
        try {
            app.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Test
    public void aMissingFileOrABadPackageSetsTheEngineError() throws Exception {
        MclEnvironment env = MclEngineProxy.RunInstruction("SXA", "I", "<APKINSTALL>missing.apk");
        // A missing file gives code 1.
        assertEquals(1, env.GetErrorCode());
        assertTrue(env.GetErrorMessage().endsWith("file not found"));

        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
        env = MclEngineProxy.RunInstruction("SXA", "I", "<APKINSTALL>demo.apk");
        // A file that is not a package gives code 2, and the file is kept.
        assertEquals(2, env.GetErrorCode());
        assertEquals("Manual installation required", env.GetErrorMessage());
        assertTrue("a failed install keeps the file", apk.exists());
    }

    @Test
    public void theAppManagerIsToldTheInstallRunsInTheAgent() throws Exception {
        // An array lets the anonymous class record the flag; it stays null if installApp is never
        // called.
        final Boolean[] isOpAgent = new Boolean[1];
        AppManager vendor = new AppManager() {
            @Override
            public int installApp(String apkPath, boolean opAgent) {
                isOpAgent[0] = opAgent;
                return 0;
            }
        };
        vendor.initialize(app);
        // Replaces the singleton; tearDown puts the original back.
        managerField.set(null, vendor);
        TestApk.build(apk, "com.example.demo", 3, "1.3");

        // With "N" as the last argument, the APK is kept.
        MclEnvironment env = MclEngineProxy.RunInstruction("SXA", "I", "<APKINSTALL>demo.apk", "10000", "Y", "N");

        assertEquals(0, env.GetErrorCode());
        assertEquals(Boolean.TRUE, isOpAgent[0]);
        assertTrue("kept, as asked", apk.exists());
    }
}
