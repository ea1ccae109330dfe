package com.evdazo.android.mcllauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evdazo.android.TestApk;
import com.evdazo.android.agent.BackgroundEngineApp;
import com.evdazo.android.agent.BackgroundEngineHelper;
import com.evdazo.android.agent.BackgroundEngineService;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.intent.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallDirObserverTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FileUtils.clearSavedLocation();
        // a new process: the engine starts again, with a new observer of its APK install folder
        Field started = BackgroundEngineHelper.class.getDeclaredField("ENGINE_STARTED");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(null)).set(false);
        // Clearing INSTANCE forces a new observer, so no observer from an earlier case, watching
        // an older directory, stays in place.
        Field observer = ApkInstallDirObserver.class.getDeclaredField("INSTANCE");
        observer.setAccessible(true);
        observer.set(null, null);
        // Without this grant, notification 4 could not be posted.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // the engine app, version 1.0, is installed
        PackageInfo engine = new PackageInfo();
        engine.packageName = Const.getEnginePackageName();
        engine.versionName = "1.0";
        // Version 1 / "1.0" matches the stale APK below, which marks it as the installed version.
        engine.setLongVersionCode(1);
        engine.applicationInfo = new ApplicationInfo();
        engine.applicationInfo.packageName = engine.packageName;
        shadowOf(app.getPackageManager()).installPackage(engine);
    }

    private String notificationText() {
        // The engine offer is posted as notification id 4. Returns null when none is shown.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aNewerEngineApkMakesTheServiceOfferItAndAStaleOneIsPurged() throws Exception {
        File apkDir = new File(FileUtils.getMCLRootDirectory(), "apkinstall");
        File stale = TestApk.build(new File(apkDir, "engine-1.0.apk"), Const.getEnginePackageName(), 1, "1.0");

        Robolectric.buildService(BackgroundEngineService.class).create();
        // One second on the main looper lets the service finish creating and purge the stale APK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(apkDir, BackgroundEngineApp.APK_INSTALL_DIR);
        assertFalse("the installed version's APK is purged", stale.exists());
        String newApp = app.getString(com.evdazo.android.agent.dev.R.string.new_app_available);
        assertFalse(newApp.equals(notificationText()));

        // a newer engine is downloaded; the observer waits for the download to end
        File newer = TestApk.build(new File(apkDir, "engine-2.0.apk"), Const.getEnginePackageName(), 2, "2.0");
        // The observer reacts to a file written in real time, so this polls for up to 400 x 100 ms
        // = 40 s instead of idling the looper.
        for (int i = 0; i < 400 && !newApp.equals(notificationText()); i++) {
            Thread.sleep(100);
        }
        assertEquals(newApp, notificationText());
        // An APK newer than the installed version is kept.
        assertTrue(newer.exists());
    }
}
