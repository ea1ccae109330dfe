package com.evdazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.service.MclTerminalService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MclEngineProxyHelperTest {

    private Application app;
    private File root;

    @Before
    public void setUp() {
        MclEngineProxy.Reset();
        app = RuntimeEnvironment.getApplication();
        MclAndroidApplication.applicationContext = app;
        root = app.getExternalFilesDir(null);
    }

    @Test
    public void initializeSetsMutexPathEngineAndStorageAliases() {
        File internal = app.getDir("files", 0);

        assertTrue(MclEngineProxyHelper.Initialize(app, new MclTerminalService(app), app.getAssets(),
                root.getAbsolutePath(), internal.getAbsolutePath(), 27045, true, "X", app));

        assertTrue(MclEngineProxy.isInitialized());
        assertEquals(new File(internal, "tmp").getAbsolutePath(), MclEngineProxy.GetNamedMutexPath());
        assertTrue(new File(internal, "tmp").isDirectory());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(),
                MclEngineProxy.GetAliases().get("%DCIM%"));
        assertEquals(new File(root, "tmp/ram").getAbsolutePath(), MclEngineProxyHelper.resolvePathOrAlias("<RAM>"));
        assertEquals(new File(root, "system/keystore.p12").getAbsolutePath(), MclEngineProxyHelper.resolvePathOrAlias("<SYS>keystore.p12"));
        assertEquals("/plain/path.txt", MclEngineProxyHelper.resolvePathOrAlias("/plain/path.txt"));
    }

    @Test
    public void newInstructionsWaitWhileBlockedAndBlockingWaitsForRunningOnes() throws Exception {
        MclEngineProxyHelper.preventNewInstructions(false);
        CountDownLatch started = new CountDownLatch(1);
        Thread instruction = new Thread(() -> {
            MclEngineProxyHelper.instructionStart();
            started.countDown();
        });
        instruction.start();
        assertFalse(started.await(300, TimeUnit.MILLISECONDS));

        MclEngineProxyHelper.allowNewInstructions();
        assertTrue(started.await(2, TimeUnit.SECONDS));

        AtomicBoolean blocked = new AtomicBoolean();
        Thread blocker = new Thread(() -> {
            MclEngineProxyHelper.preventNewInstructions(true);
            blocked.set(true);
        });
        blocker.start();
        blocker.join(300);
        assertFalse("waits for the running instruction", blocked.get());

        MclEngineProxyHelper.instructionFinish();
        blocker.join(2000);
        assertTrue(blocked.get());
        MclEngineProxyHelper.allowNewInstructions();
    }

    @Test
    public void lockedStreamWritesUnderTheLocationLockAndDeleteRemovesTheFile() throws Exception {
        File file = MclEngineProxyHelper.File(root.getAbsolutePath(), "out/data.txt");
        file.getParentFile().mkdirs();

        try (OutputStream out = MclEngineProxyHelper.FileOutputStream(file)) {
            out.write("hello".getBytes());
            assertTrue(MclLocationLock.IsLocked(file.getAbsolutePath()));
        }

        assertFalse(MclLocationLock.IsLocked(file.getAbsolutePath()));
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(file.toPath()));
        assertTrue(MclEngineProxyHelper.delete(file));
        assertFalse(file.exists());
    }
}
