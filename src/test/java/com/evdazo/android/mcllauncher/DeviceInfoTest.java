package com.evdazo.android.mcllauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.agent.BackgroundEngineService;
import com.evdazo.android.common.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the device-information screen's lines, its back button and its key scrolling.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FileUtils.clearSavedLocation();
        // where a device installed the agent's native libraries
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nativeLibraryDir =
                "/data/app/" + app.getPackageName() + "/lib/arm64";
        // the program's start: its engine service starts the engine
        Robolectric.buildService(BackgroundEngineService.class).create();
        // One second of main-thread work runs, so the engine is started before each test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        // The named variable is held by the engine across tests, so it is cleared after each one.
        MclEngineProxy.SetNamedVariable("ADM_ACCOUNT", null);
    }

    /**
     * A null functions value leaves metaData unset. Otherwise "RFID, NFC" for
     * com.evdazo.android.addon.rfid is expected to show as the label Addon "rfid" (RFID, NFC).
     */
    private void install(String packageName, String versionName, String functions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A plain label, so the package manager can give a name without resources.
        info.applicationInfo.nonLocalizedLabel = packageName;
        info.applicationInfo.nativeLibraryDir = "/data/app/" + packageName + "/lib/arm64";
        if (functions != null) {
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putString("com.evdazo.addon.functions", functions);
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static List<String> lines(DeviceInfo screen) {
        List<String> lines = new ArrayList<>();
        // Only TextViews are collected, so each label is followed by its value.
        ViewGroup list = (ViewGroup) scroll(screen).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                lines.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        return lines;
    }

    private static ScrollView scroll(DeviceInfo screen) {
        ViewGroup root = screen.findViewById(R.id.launcherroot);
        // The scroll view is the root's last child.
        return (ScrollView) root.getChildAt(root.getChildCount() - 1);
    }

    /** the value shown under a label */
    private static String value(List<String> lines, String label) {
        // A missing label gives index -1 + 1 = 0, the first line, so the comparison then fails on
        // a wrong value.
        return lines.get(lines.indexOf(label) + 1);
    }

    @Test
    public void showsIdentityNetworkAccountVersionsAndAddonsAndBackClosesIt() {
        // Shown on the screen as the device's serial.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVICE_NAME, "Dock 7");
        MclEngineProxy.SetNamedVariable("ADM_ACCOUNT", "ACME");
        // Expected below as the runtime version, with the "(ARM64)" suffix that goes with its
        // lib/arm64 directory.
        install("com.evdazo.android.engine.dev", "4.20.9", null);
        install("com.evdazo.android.addon.rfid", "2.1.0", "RFID, NFC");

        DeviceInfo screen = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        List<String> lines = lines(screen);

        assertEquals(app.getString(R.string.device_info), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("a1b2c3d4e5f60718", value(lines, app.getString(R.string.device_usn)));
        assertEquals("Dock 7", value(lines, app.getString(R.string.device_name)));
        assertTrue(lines.contains(app.getString(R.string.network).toUpperCase()));
        assertEquals("ACME", value(lines, app.getString(R.string.account_id)));
        assertEquals("4.20.10.34794 (ARM64)", value(lines, app.getString(R.string.mcl_admin_version)));
        assertEquals("4.20.9 (ARM64)", value(lines, app.getString(R.string.mcl_runtime_version)));
        assertEquals("2.1.0", value(lines, "Addon \"rfid\" (RFID, NFC)"));

        ViewGroup titleBar = screen.findViewById(R.id.titleBar);
        for (int i = 0; i < titleBar.getChildCount(); i++) {
            // The back button is found by its text, since it has no id here.
            if (titleBar.getChildAt(i) instanceof Button && app.getString(R.string.back).equals(((Button) titleBar.getChildAt(i)).getText().toString())) {
                titleBar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void proGloveConnectAbove140AsksThePgConnectAddon() {
        // With Connect at 1.4.1, the addon at 3.2.0-insightmobile is expected to be reported as
        // needing the 'PgConnect' flavor.
        install("de.proglove.connect", "1.4.1", null);
        install("com.evdazo.android.addon.proglove", "3.2.0-insightmobile", "SCANNER");

        List<String> lines = lines(Robolectric.buildActivity(DeviceInfo.class).setup().get());

        assertEquals("requires addon flavor 'PgConnect'", value(lines, "Proglove addon"));
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void aDpadPressScrollsOneFifthOfTheScreen() {
        DeviceInfo screen = Robolectric.buildActivity(DeviceInfo.class).setup().get();
        // A 300-pixel-high screen, for example, gives a step of 60.
        int step = screen.getResources().getDisplayMetrics().heightPixels / 5;

        // a key press, while the screen is drawn
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // The press lasts 100 ms. The second draw, 1000 ms later, lets the scroll animation
        // finish.
        draw(screen, 100);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        draw(screen, 1000);

        assertEquals(step, scroll(screen).getScrollY());
    }

    /** lets the time pass, then draws the screen, which runs its animations */
    private static void draw(DeviceInfo screen, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the window, so layout must have run.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
