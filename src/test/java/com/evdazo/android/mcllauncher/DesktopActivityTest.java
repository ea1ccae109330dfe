package com.evdazo.android.mcllauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.agent.BackgroundEngineService;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.intent.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Checks the home grid, its tiles and what a tap starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DesktopActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // the MCL directories, the engine and the app manager of an earlier test's application are forgotten
        FileUtils.clearSavedLocation();
        MclEngineProxy.Reset();
        // The app manager is a private static singleton, so it is cleared by reflection.
        // getManager then builds one for this test's application.
        Field manager = AbstractAppManager.class.getDeclaredField("INSTANCE");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    private static void install(String folder, String name) throws Exception {
        // The folder name is only where the _.inf goes. The tile shows the Name= value.
        write(new File(FileUtils.getMclAppsDirectory(), folder), "_.inf", "[APP_EXEC]\nName=" + name + "\nAction=Run\n");
    }

    private static void write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The program's start: the home from the launch intent, and the engine service that it starts, which starts the engine. */
    public static DesktopActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // The home is started from the package's launch intent, as the launcher would start it.
        DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Robolectric records the service the home started but does not run it, so the service is
        // created and started here.
        Robolectric.buildService(BackgroundEngineService.class, shadowOf(home).getNextStartedService()).create().startCommand(0, 1);
        // Two seconds of posted and delayed main-thread work run, so the engine start completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return home;
    }

    private static String tileName(GridView grid, int position) {
        // A null convertView makes the adapter inflate a fresh tile.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.appName)).getText().toString();
    }

    @Test
    public void listsTheInstalledApplicationsAndStartsTheEngineService() throws Exception {
        install("inventory", "Inventory");
        install("picking", "Picking");

        DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = home.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Inventory", tileName(grid, 0));
        assertEquals("Picking", tileName(grid, 1));
        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(BackgroundEngineService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void emptyAppsDirectoryGivesAnEmptyGridUntilARefreshIsAsked() throws Exception {
        DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = home.findViewById(R.id.gridview);
        assertEquals(0, grid.getAdapter().getCount());

        install("inventory", "Inventory");
        // The grid keeps its first, empty listing until this exact action is broadcast.
        home.sendBroadcast(new Intent("APPDESKTOP_NEED_REFRESH"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void menuOpensDeviceInfo() {
        DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class).setup().get();

        home.findViewById(R.id.menubutton).performClick();
        ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0));

        assertEquals("com.evdazo.android.mcllauncher.DeviceInfo", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedMclTileStartsTheEnginesRuntimeWithItsNameOnceTheEngineAppIsInstalled() throws Exception {
        install("inventory", "Inventory");
        install("picking", "Picking");
        // With activity checks on, starting an activity that no installed package declares fails,
        // as on a device. So this tap, made before the engine app exists, starts nothing.
        shadowOf(app).checkActivities(true);
        DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.gridview);

        grid.performItemClick(null, 0, 0);
        assertNull(shadowOf(home).getNextStartedActivity());

        // Once the engine's main activity is declared, the same tap resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(Const.getEnginePackageName(), Const.JDM_MAINACTIVITY_CLASSNAME));
        grid.performItemClick(null, 0, 0);
        Intent first = shadowOf(home).getNextStartedActivity();
        assertEquals(Const.JDM_MAINACTIVITY_CLASSNAME, first.getComponent().getClassName());
        assertEquals(Const.getEnginePackageName(), first.getComponent().getPackageName());
        assertEquals("Inventory", first.getStringExtra(Const.MCL_APP_NAME_ATTRIBUTE));
        grid.performItemClick(null, 1, 1);
        assertEquals("Picking", shadowOf(home).getNextStartedActivity().getStringExtra(Const.MCL_APP_NAME_ATTRIBUTE));
    }

    @Test
    public void aTappedExternalTileStartsItsPackage() throws Exception {
        // Action=EXE with a Package= line makes the tile start that package rather than the
        // engine.
        write(new File(FileUtils.getMclAppsDirectory(), "scanner"), "_.inf", "[APP_EXEC]\nName=Scanner\nAction=EXE\nPackage=com.example.scanner\n");
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        // The package's launch intent resolves only if it has a MAIN/LAUNCHER activity.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, launcher);
        DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class).setup().get();

        ((GridView) home.findViewById(R.id.gridview)).performItemClick(null, 0, 0);

        assertEquals(scanner, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void theHomesResumeSetsUpTheKioskOfTheDpfOnceTheEngineHasReadIt() throws Exception {
        write(new File(FileUtils.getMCLRootDirectory(), "system"), "_.dpf", "[Kiosk]\nenabled=Y\nAllowedApps=com.example.scanner\n");
        DevicePolicyManager policy = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        assertEquals("the device administrator is declared", "android.permission.BIND_DEVICE_ADMIN",
                app.getPackageManager().getReceiverInfo(admin, 0).permission);
        // Lock-task packages can be set only by the device owner.
        shadowOf(policy).setDeviceOwner(admin);

        // The full start is needed: the kiosk is set up only after the engine has read the dpf.
        DesktopActivity home = start();

        assertTrue(AbstractAppManager.getManager().isKioskMode(home));
        assertTrue(policy.isLockTaskPermitted("com.example.scanner"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, app.getSystemService(ActivityManager.class).getLockTaskModeState());
    }

    @Test
    public void aPdkWaitingInTheInstallFolderAtStartShowsOnTheGrid() throws Exception {
        // The PDK is in place before the start and no file event is sent, so the start itself must
        // find it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(FileUtils.getMCLInstallDirectory(), "gauge.pdk")))) {
            zip.putNextEntry(new ZipEntry("_.inf"));
            zip.write("[APP_EXEC]\nName=Gauge\nAction=Run\n[COMPONENTS]\n1=_.inf|<apps>/Gauge/_.inf\n".getBytes(StandardCharsets.UTF_8));
        }
        GridView grid = start().findViewById(R.id.gridview);
        // Unpacking finishes off the main thread. This polls for up to 500 × 10 ms = 5 s, idling
        // the main looper so anything it posts back can run.
        for (int i = 0; i < 500 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Gauge", tileName(grid, 0));
    }
}
