package com.evdazo.android.mcllauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.evdazo.android.agent.BackgroundEngineService;
import com.evdazo.android.common.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DesktopActivityTest {

    @Before
    public void setUp() {
        // the MCL directories of an earlier test's application are forgotten
        FileUtils.clearSavedLocation();
    }

    private static void install(String folder, String name) throws Exception {
        File dir = new File(FileUtils.getMclAppsDirectory(), folder);
        dir.mkdirs();
        Files.write(new File(dir, "_.inf").toPath(),
                ("[APP_EXEC]\nName=" + name + "\nAction=Run\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String tileName(GridView grid, int position) {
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
}
