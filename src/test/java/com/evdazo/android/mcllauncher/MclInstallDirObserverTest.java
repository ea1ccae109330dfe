package com.evdazo.android.mcllauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.comm.util.MclKeyStore;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.intent.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Checks what the home does with files written to the install directory.
 */
@RunWith(RobolectricTestRunner.class)
public class MclInstallDirObserverTest {

    private Application app;
    private File install;
    private DesktopActivity home;

    @Before
    public void setUp() throws Exception {
        FileUtils.clearSavedLocation();
        app = RuntimeEnvironment.getApplication();
        // the storage is ready: the engine knows the MCL directories
        ((MclAndroidApplication) app).callbackSdCardReady();
        // the apps manager of an earlier test's application is forgotten
        Field manager = MclApplicationsManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        install = FileUtils.getMCLInstallDirectory();
        // The home owns the install directory observer these tests drive.
        home = Robolectric.buildActivity(DesktopActivity.class).setup().get();
    }

    /** A PDK of the application: its _.inf, which lists the components and where they go, and its script. */
    private File pdk(String fileName, String appName) throws Exception {
        File pdk = new File(install, fileName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pdk))) {
            zip.putNextEntry(new ZipEntry("_.inf"));
            // Each [COMPONENTS] line maps a zip entry to its destination as "entry|destination".
            zip.write(("[APP_EXEC]\nName=" + appName + "\nAction=Run\n[COMPONENTS]\n"
                    + "1=_.inf|<apps>/" + appName + "/_.inf\n2=startup.mcl|<apps>/" + appName + "/startup.mcl\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("startup.mcl"));
            zip.write("AUTO".getBytes(StandardCharsets.UTF_8));
        }
        return pdk;
    }

    /** The system tells the home's observer, on its own thread, that a file was written. */
    private void written(File file) throws Exception {
        // The system calls a FileObserver on its own thread, so the event is sent from a separate
        // thread.
        Thread observerThread = new Thread(() -> home.installDirObserver.onEvent(FileObserver.CLOSE_WRITE, file.getName()));
        observerThread.start();
        // The main looper is idled while waiting, so work the observer hands to the main thread
        // runs instead of stalling it.
        while (observerThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            observerThread.join(10);
        }
        // This runs work posted just before the thread ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, String appName) {
        app.sendBroadcast(new Intent(action).putExtra(Const.MCL_APP_NAME_ATTRIBUTE, appName));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tileName(int position) {
        GridView grid = home.findViewById(R.id.gridview);
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.appName)).getText().toString();
    }

    @Test
    public void aPdkWrittenToTheInstallDirIsUnpackedIntoTheAppsAndListedByTheHome() throws Exception {
        File pdk = pdk("demo.pdk", "Demo");
        written(pdk);

        File app = new File(FileUtils.getMclAppsDirectory(), "Demo");
        assertEquals("AUTO", new String(Files.readAllBytes(new File(app, "startup.mcl").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(app, "_.inf").isFile());
        assertFalse(pdk.exists());
        // The temporary copy made while unpacking is removed too.
        assertFalse(new File(install, "demo.pdk_tmp").exists());
        assertEquals(1, ((GridView) home.findViewById(R.id.gridview)).getAdapter().getCount());
        assertEquals("Demo", tileName(0));
    }

    @Test
    public void aRunningApplicationIsInstalledWhenItTerminates() throws Exception {
        // Demo is marked as running, so its PDK is held: nothing is unpacked and the file stays.
        broadcast(Const.MCLAPP_START, "Demo");
        File pdk = pdk("demo.pdk", "Demo");
        written(pdk);
        File script = new File(FileUtils.getMclAppsDirectory(), "Demo/startup.mcl");
        assertFalse(script.exists());
        assertTrue(pdk.exists());

        broadcast(Const.MCLAPP_TERMINATE, "Demo");
        // The held PDK is installed off the main thread after termination. This polls for up to 5
        // s.
        for (int i = 0; i < 500 && pdk.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(script.isFile());
        assertFalse(pdk.exists());
    }

    @Test
    public void aPemWrittenToTheInstallDirGoesToTheKeyStore() throws Exception {
        File pem = new File(install, "client.pem");
        // The PEM is a test resource next to this class.
        try (InputStream in = getClass().getResourceAsStream("client.pem")) {
            Files.copy(in, pem.toPath());
        }
        written(pem);

        assertFalse(pem.exists());
        assertTrue(new File(MclEngineProxy.GetFileLocation("<SYS>keystore.p12")).isFile());
        assertNotNull(MclKeyStore.getInstance().configureKeyManagers());
    }
}
