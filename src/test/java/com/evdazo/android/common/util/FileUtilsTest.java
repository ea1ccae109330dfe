package com.evdazo.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.exifinterface.media.ExifInterface;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.gui.AppDimension;
import com.evdazo.gui.ImageDisplayType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Native graphics mode makes Bitmap, Canvas and JPEG encoding produce real pixels, so the colour
 * checks on decoded pictures mean something.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        // Engine state, application context, storage flag and stored location are all static, so
        // each run starts them afresh; otherwise one case's stored directory would leak into the
        // next.
        MclEngineProxy.Reset();
        app = RuntimeEnvironment.getApplication();
        MclAndroidApplication.applicationContext = app;
        MclEngineProxyHelper.getInstance().terminate();
        // With the external choice, the base directory must equal getExternalFilesDir(null), as
        // the first case asserts.
        FileUtils.USE_INTERNAL_STORAGE_FOR_APP_DATA = false;
        FileUtils.clearSavedLocation();
    }

    @After
    public void tearDown() {
        // Static flags outlive the instance, so they are put back after every case as well.
        FileUtils.USE_INTERNAL_STORAGE_FOR_APP_DATA = false;
        FileUtils.clearSavedLocation();
    }

    /**
     * Writes UTF-8 text and creates the parent directories first, because the nested paths below
     * do not exist yet.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theMclDirectoriesLieUnderTheExternalFilesDirectoryWhichIsStored() throws Exception {
        File base = FileUtils.getMclBaseDirectory();

        assertEquals(app.getExternalFilesDir(null), base);
        assertEquals(base.getAbsolutePath(), FileUtils.getMclBaseDirectoryPathFromPrefs());
        assertEquals(base, FileUtils.getMCLRootDirectory());
        assertEquals(new File(base, "apps"), FileUtils.getMclAppsDirectory());
        assertTrue(FileUtils.getMclAppsDirectory().isDirectory());
        assertEquals(new File(base, "install"), FileUtils.getMCLInstallDirectory());
        assertTrue(FileUtils.getMCLInstallDirectory().isDirectory());
        assertEquals(new File(base, "apps/demo"), FileUtils.getAppDirectory("demo"));
        // Only the tmp path is built from the canonical path, so it is compared as a string rather
        // than as a File.
        assertEquals(base.getCanonicalPath() + "/tmp", FileUtils.getMclTmpDirectoryPath());
        assertEquals(app.getDir("files", 0), FileUtils.getMCLInternalDirectory());
    }

    @Test
    public void aStoredEngineDirectoryIsRecoveredIntoTheAgentDirectory() throws Exception {
        // A stored path ending in com.evdazo.engine/files is redirected to the sibling
        // com.evdazo.agent/files, and its contents are copied across.
        File engineBase = new File(folder.getRoot(), "com.evdazo.engine/files");
        write(new File(engineBase, "filebox/inbox/app1/msg.txt"), "hello");
        write(new File(engineBase, "admin/scripts/enterprise.ini"), "[ENTERPRISE]\nAccountID=A1\n");
        write(new File(engineBase, "loader.ini"), "[REGISTRATION]\n");
        write(new File(engineBase, "apps/demo/_.inf"), "[INFO]\n");
        FileUtils.storeMclBaseDirectoryToPrefs(engineBase.getPath());

        File agentBase = new File(folder.getRoot(), "com.evdazo.agent/files");
        // The agent directory exists here. The next case covers the one where it has to be
        // created.
        agentBase.mkdirs();
        assertEquals(agentBase, FileUtils.getMclBaseDirectory());
        // After recovery, the preference holds the agent path, not the engine path.
        assertEquals(agentBase.getPath(), FileUtils.getMclBaseDirectoryPathFromPrefs());
        assertEquals("hello", new String(Files.readAllBytes(new File(agentBase, "filebox/inbox/app1/msg.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(agentBase, "admin/scripts/enterprise.ini").isFile());
        assertTrue(new File(agentBase, "loader.ini").isFile());
        // filebox, admin and loader.ini are carried over, but apps is not.
        assertFalse(new File(agentBase, "apps").exists());
    }

    @Test
    public void aTopLevelEngineFileIsRecoveredIntoAnAgentDirectoryNotYetCreated() throws Exception {
        File engineBase = new File(folder.getRoot(), "com.evdazo.engine/files");
        write(new File(engineBase, "loader.ini"), "[REGISTRATION]\n");
        FileUtils.storeMclBaseDirectoryToPrefs(engineBase.getPath());

        File agentBase = new File(folder.getRoot(), "com.evdazo.agent/files");
        assertEquals(agentBase, FileUtils.getMclBaseDirectory());
        assertEquals("[REGISTRATION]\n", new String(Files.readAllBytes(new File(agentBase, "loader.ini").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void clearSavedLocationForgetsTheStoredDirectory() {
        File elsewhere = new File(folder.getRoot(), "elsewhere");
        FileUtils.storeMclBaseDirectoryToPrefs(elsewhere.getPath());
        assertEquals(elsewhere, FileUtils.getMclBaseDirectory());

        FileUtils.clearSavedLocation();

        assertEquals(app.getExternalFilesDir(null), FileUtils.getMclBaseDirectory());
    }

    @Test
    public void sharableUrisOfFilePathsKeepTheirLeadingSlash() throws Exception {
        File file = new File(FileUtils.getMclBaseDirectory(), "share/report.txt");
        write(file, "r");
        // Authority is the package name plus ".provider". The path is "root" followed by the
        // canonical path, with "/" left unencoded, so the leading slash stays, e.g. root/data/....
        Uri expected = Uri.parse("content://" + app.getPackageName() + ".provider/root"
                + Uri.encode(file.getCanonicalPath(), "/"));

        assertEquals(expected, FileUtils.getSharableUri(file.getAbsolutePath()));
        assertEquals(expected, FileUtils.getSharableUri("file:" + file.getAbsolutePath()));
        assertEquals(expected, FileUtils.getSharableUri("file://" + file.getAbsolutePath()));
        // A content URI comes back unchanged.
        assertEquals(Uri.parse("content://other/doc"), FileUtils.getSharableUri("content://other/doc"));
    }

    /** A 400x200 JPEG, red left half and blue right half, whose EXIF says "rotate 90". */
    private void writePhoto(String appName, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fill the whole picture blue, then clip to the left 200 columns and paint them red.
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 200, 200);
        canvas.drawColor(Color.RED);
        File file = new File(FileUtils.getAppDirectory(appName), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file);
        // The EXIF tag is added after compress, because the compressed JPEG carries no orientation
        // of its own.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    /** Pictures of a 480x800 application on a 960x1600 screen: twice their size. */
    private static AppDimension doubledScreen() {
        ((MclAndroidApplication) RuntimeEnvironment.getApplication()).callbackSdCardReady();
        // Screen and application ratios are both 2: 960/480, 1600/800 and 384/192 dpi.
        MclEngineProxy.GetParameterService().Set("Engine.NaturalOrientation", "P");
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 960;
        metrics.heightPixels = 1600;
        metrics.densityDpi = 384;
        AppDimension.setDeviceMetrics(metrics);
        return new AppDimension(480, 800, 192);
    }

    /**
     * Loose thresholds allow for JPEG colour drift, even at quality 100.
     */
    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 80;
    }

    private static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 80;
    }

    @Test
    public void picturesAreTurnedByTheirExifOrientationAndScaledToTheScreen() throws Exception {
        writePhoto("demo", "photo.jpg");
        AppDimension screen = doubledScreen();

        Bitmap shown = FileUtils.getAppBitmap("demo", "photo.jpg", ImageDisplayType.F, 1000, 1000, screen);
        // 400x200 turned 90 degrees gives 200x400, and doubled gives 400x800. Turning clockwise
        // puts the red left half on top.
        assertEquals(400, shown.getWidth());
        assertEquals(800, shown.getHeight());
        assertTrue(isRed(shown.getPixel(200, 100)));
        assertTrue(isBlue(shown.getPixel(200, 700)));

        // Larger than its area: decoded at a quarter (inSampleSize max(200/100, 400/100) = 4).
        Bitmap fitted = FileUtils.getAppBitmap("demo", "photo.jpg", ImageDisplayType.F, 100, 100, screen);
        // A quarter of 400x200 is 100x50. Turned, that is 50x100, and doubled it is 100x200.
        assertEquals(100, fitted.getWidth());
        assertEquals(200, fitted.getHeight());

        // With EXIF orientation ignored, 400x200 is only doubled, giving 800x400.
        MclEngineProxy.GetParameterService().Set("Engine.InterpretExifOrientation", "N");
        Bitmap unturned = FileUtils.getAppBitmap("demo", "photo.jpg", ImageDisplayType.F, 1000, 1000, screen);
        assertEquals(800, unturned.getWidth());
        assertEquals(400, unturned.getHeight());
    }

    @Test
    public void aPictureAliasLoadsItsFileWithItsFlip() throws Exception {
        writePhoto("demo", "photo.jpg");
        // The alias is registered as "<logo>" and looked up as "<LOGO>", so alias names match
        // regardless of case.
        PictureAliasManager.getInstance().addAlias(new PictureAlias("<logo>", "FILE", "photo.jpg",
                new ArrayList<>(Collections.singletonList(new PictureAlias.PictureProperties("Flip", "H")))));

        Bitmap shown = FileUtils.getAppBitmap("demo", "<LOGO>", ImageDisplayType.F, 1000, 1000, doubledScreen());

        assertNotNull(shown);
        assertEquals(400, shown.getWidth());
        assertEquals(800, shown.getHeight());
        // Flipped, then turned by the EXIF orientation: blue on top.
        assertTrue(isBlue(shown.getPixel(200, 100)));
        assertTrue(isRed(shown.getPixel(200, 700)));
    }
}
