package com.evdazo.android.mcllauncher.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.mcllauncher.DesktopActivity;
import com.evdazo.manager.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each test puts a file into the install directory, then checks whether the observer deletes or
 * keeps it, and which toast it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFileObserverTest {

    private Application app;
    private File install;
    private Field managerField;
    private Object manager;

    @Before
    public void setUp() throws Exception {
        // The saved location is cleared first, so the install directory is worked out again for
        // this test's application.
        FileUtils.clearSavedLocation();
        app = RuntimeEnvironment.getApplication();
        ((MclAndroidApplication) app).callbackSdCardReady();
        install = FileUtils.getMCLInstallDirectory();
        // The app manager singleton is reached by reflection so a test can put its own AppManager
        // in place; tearDown restores the saved one, or the stub would stay for later tests in the
        // same process.
        managerField = AbstractAppManager.class.getDeclaredField("INSTANCE");
        managerField.setAccessible(true);
        manager = managerField.get(null);
    }

    @After
    public void tearDown() throws Exception {
        managerField.set(null, manager);
    }

    /**
     * Writes UTF-8 content into the install directory, replacing any file of the same name.
     */
    private File write(String name, String content) throws Exception {
        File file = new File(install, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The launcher home comes to the front, which wakes its configuration-file observer. */
    private void showHomeUntilGone(File file) throws Exception {
        Robolectric.buildActivity(DesktopActivity.class).setup();
        // The observer deletes the file on another thread, so this polls up to 500 times every 10
        // ms (about 5 s) and stops as soon as the file is gone.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
        }
        // The toasts are posted to the main looper; idling it lets showedToast see them.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.getName() + " is deleted", file.exists());
    }

    @Test
    public void aProfileIsAppliedThroughTheAppManager() throws Exception {
        File profile = write("wifi.mprf", "profile");
        showHomeUntilGone(profile);

        // this build's app manager applies no vendor profile
        assertTrue(ShadowToast.showedToast("Error:ZCG not implemented on this device"));
    }

    @Test
    public void anExpiredConfigurationIsRefused() throws Exception {
        // expired 100 days after 1 January 2017
        File config = write("staging.mcfg", "MCFG|N|64\rU0VUVVB8MQ==");
        showHomeUntilGone(config);

        assertTrue(ShadowToast.showedToast("Configuration is expired. (Ignoring)"));
    }

    @Test
    public void aProfileAskingForARetryIsKeptForTheNextScan() throws Exception {
        final File[] applied = new File[1];
        AppManager vendor = new AppManager() {
            @Override
            public OperationResult applyConfigurationProfile(File mbn) {
                applied[0] = mbn;
                return new OperationResult(true, "device busy", false);
            }
        };
        managerField.set(null, vendor);
        File profile = write("wifi.mprf", "profile");

        // Calling scanInstallDir directly skips the activity. It returns false when the profile
        // asks for a retry, and the file stays for the next scan.
        assertFalse(ConfigFileObserver.scanInstallDir(app, new AtomicBoolean(false)));
        assertEquals(profile, applied[0]);
        assertTrue(profile.exists());
    }

    @Test
    public void aConfigurationWithoutHeaderOrNeedingAPinIsIgnoredAndDeleted() throws Exception {
        File noHeader = write("a.mcfg", "no header");
        File pin = write("b.mcfg", "MCFG|Y|\rU0VUVVB8MQ==");

        // Unlike the retry case this returns true: both bad configurations are deleted rather than
        // kept.
        assertTrue(ConfigFileObserver.scanInstallDir(app, new AtomicBoolean(false)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(noHeader.exists());
        assertFalse(pin.exists());
        assertTrue(ShadowToast.showedToast("Configuration file cannot be read. (Ignoring)"));
        assertTrue(ShadowToast.showedToast("Invalid configuration file detected. (Ignoring)"));
    }
}
