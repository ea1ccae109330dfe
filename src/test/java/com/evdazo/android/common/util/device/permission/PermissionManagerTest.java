package com.evdazo.android.common.util.device.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.ApplicationInfoFactory;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.IApplicationInfo;
import com.evdazo.android.mcllauncher.DesktopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    @Before
    public void setUp() {
        // With no stored location, the apps directory lies under the default base.
        FileUtils.clearSavedLocation();
        ((MclAndroidApplication) RuntimeEnvironment.getApplication()).callbackSdCardReady();
    }

    @After
    public void tearDown() {
        // Parameters persist across cases, so every permission switched on here is switched off
        // again.
        for (String p : new String[]{"camera", "microphone", "ext_storage"}) {
            MclEngineProxy.GetParameterService().Set("Android.permission." + p, "false");
        }
    }

    private static HashSet<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void theHomeAsksThePermissionsOfTheParametersOnceInOneRequest() {
        MclEngineProxy.GetParameterService().Set("Android.permission.camera", "true");
        MclEngineProxy.GetParameterService().Set("Android.permission.microphone", "true");
        // a group with no runtime permission is recorded but not asked
        MclEngineProxy.GetParameterService().Set("Android.permission.ext_storage", "true");

        DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(set(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), set(request.requestedPermissions));
        // Home-screen permissions use request code 101.
        assertEquals(101, request.requestCode);

        // asked once: a later start asks nothing
        DesktopActivity again = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void anApplicationsFeaturesAreAskedAndItRunsOnceGranted() throws Exception {
        File dir = new File(FileUtils.getMclAppsDirectory(), "voice");
        dir.mkdirs();
        // Feature keys match whatever their case (VOICE, gps). An unknown one such as fax asks for
        // nothing.
        Files.write(new File(dir, "_.inf").toPath(),
                "[APP_EXEC]\nName=Voice\nAction=Run\n[FEATURES]\nVOICE=Y\ngps=Y\nfax=Y\n".getBytes(StandardCharsets.UTF_8));
        IApplicationInfo app = ApplicationInfoFactory.build(dir);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger runs = new AtomicInteger();

        PermissionManager.getInstance().requestRequiredPermissionsAndRun(activity, app, runs::incrementAndGet);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // VOICE maps to RECORD_AUDIO, and gps to both fine and coarse location.
        assertEquals(set(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), set(request.requestedPermissions));
        // The run is held back until the result comes in.
        assertEquals(0, runs.get());

        // The grant goes into the shadow too, so that the later request sees the permissions as
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        PermissionManager.getInstance().onRequestPermissionResults(request.requestCode, request.requestedPermissions, results);
        assertEquals(1, runs.get());

        // once granted, the application runs at once
        runs.set(0);
        PermissionManager.getInstance().requestRequiredPermissionsAndRun(activity, app, runs::incrementAndGet);
        assertEquals(1, runs.get());
        // CAMERA was never asked for, so it stays denied.
        assertFalse(PermissionManager.checkPermission(activity, Manifest.permission.CAMERA));
    }
}
