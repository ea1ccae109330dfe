package com.evdazo.android.mcllauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Each test sends an intent the way a device-management app would, and checks where the receiver
 * copied the file's content.
 */
@RunWith(RobolectricTestRunner.class)
public class DeployReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        // The MCL location saved for an earlier test's application is forgotten, so the storage
        // set-up below resolves it again for this one.
        FileUtils.clearSavedLocation();
        app = RuntimeEnvironment.getApplication();
        // the storage is ready: the engine knows the MCL directories, and the system and install
        // folders are there, as on a device where the agent has run
        ((MclAndroidApplication) app).callbackSdCardReady();
        new File(MclEngineProxy.GetFileLocation("<SYS>")).mkdirs();
        new File(MclEngineProxy.GetFileLocation("<INSTALL>")).mkdirs();
    }

    /** An MDM sends the file's content URI to the agent. */
    private void send(String action, String uri, String content, String type) {
        Uri data = Uri.parse(uri);
        // The shadow resolver serves this content for the URI. A ByteArrayInputStream can be read
        // only once, so every send registers its own.
        shadowOf(app.getContentResolver()).registerInputStream(data,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        Intent intent = new Intent(action, data);
        // The type is put only when given. Without it the file name alone decides where the file
        // goes.
        if (type != null) {
            intent.putExtra("type", type);
        }
        // delivered to the receivers that the manifest declares for it, as the system resolves
        // them (Robolectric registers manifest receivers without their data filter)
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The data filter is not applied here, so exactly one manifest receiver must match on the
        // action alone.
        assertEquals(1, receivers.size());
        // The receiver is built from the class name the manifest gives, so it needs a public
        // no-argument constructor.
        try {
            ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * The alias path, such as "<INSTALL>demo.pdk", is resolved by the engine and read as UTF-8.
     */
    private static String read(String aliasPath) throws Exception {
        return new String(Files.readAllBytes(new File(MclEngineProxy.GetFileLocation(aliasPath)).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aPdkSentAsAContentUriLandsInTheInstallDirectory() throws Exception {
        // No type is given, so the .pdk name sends the file to the install directory.
        send("com.evdazo.DEPLOY_PDK", "content://com.example.mdm/files/demo.pdk", "PK-data", null);

        assertEquals("PK-data", read("<INSTALL>demo.pdk"));
    }

    @Test
    public void settingsLandInTheSystemDirectoryByNameOrByType() throws Exception {
        send("com.evdazo.UPDATE_SETTINGS", "content://com.example.mdm/files/_.dpf", "[Kiosk]\nenabled=Y\n", null);
        // This name has no extension, so the "cpf" type names the file: "settings" lands as _.cpf.
        send("com.evdazo.UPDATE_SETTINGS", "content://com.example.mdm/files/settings", "[Engine]\nx=1\n", "cpf");

        assertEquals("[Kiosk]\nenabled=Y\n", read("<MCL>system/_.dpf"));
        assertEquals("[Engine]\nx=1\n", read("<MCL>system/_.cpf"));
    }

    @Test
    public void aNameWithAPathSeparatorOrNoNameIsRefused() {
        // %2F decodes to "/", so the last segment is "../evil.pdk". It must not land one directory
        // up.
        send("com.evdazo.DEPLOY_PDK", "content://com.example.mdm/files/..%2Fevil.pdk", "evil", null);
        // A URI with no path has no file name at all.
        send("com.evdazo.DEPLOY_PDK", "content://com.example.mdm", "nameless", null);

        File install = new File(MclEngineProxy.GetFileLocation("<INSTALL>"));
        assertFalse(new File(install.getParentFile(), "evil.pdk").exists());
        String[] files = install.list();
        // list() gives null when the directory cannot be read. Both refusals must leave the
        // install directory, made in setUp, empty.
        assertArrayEquals(new String[0], files == null ? new String[0] : files);
    }
}
