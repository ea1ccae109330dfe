package com.evdazo.android.mcllauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the permission rows, their switches and the requests a tap makes.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsInfoActivityTest {

    /**
     * GROUPS and LABELS are read by the same index. Each group gets a distinct platform string, so
     * its row can be found by name.
     */
    private static final String[] GROUPS = {"CAMERA", "PHONE", "NEARBY_DEVICES", "MICROPHONE", "NOTIFICATIONS", "LOCATION"};
    private static final int[] LABELS = {android.R.string.copy, android.R.string.cut, android.R.string.paste,
            android.R.string.selectAll, android.R.string.ok, android.R.string.search_go};

    @Before
    public void setUp() {
        // the platform's permission groups, as a device declares them
        for (int i = 0; i < GROUPS.length; i++) {
            PermissionGroupInfo group = new PermissionGroupInfo();
            group.name = "android.permission-group." + GROUPS[i];
            group.packageName = "android";
            group.labelRes = LABELS[i];
            group.icon = android.R.drawable.ic_menu_info_details;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(group);
        }
    }

    private static List<View> rows(PermissionsInfoActivity screen) {
        List<View> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) scroll(screen).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row is a child that holds a permission switch.
            if (list.getChildAt(i).findViewById(R.id.switchPermissionStatus) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static ScrollView scroll(PermissionsInfoActivity screen) {
        ViewGroup root = screen.findViewById(R.id.launcherroot);
        return (ScrollView) root.getChildAt(root.getChildCount() - 1);
    }

    private static View row(PermissionsInfoActivity screen, String label) {
        for (View row : rows(screen)) {
            if (label.equals(((TextView) row.findViewById(R.id.textViewPermissionName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static String label(String group) {
        return RuntimeEnvironment.getApplication().getString(LABELS[java.util.Arrays.asList(GROUPS).indexOf(group)]);
    }

    @Test
    public void listsTheGroupsWithTheirStateAndATapRequestsTheGroup() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before start, so the camera switch starts checked.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<PermissionsInfoActivity> controller = Robolectric.buildActivity(PermissionsInfoActivity.class).setup();
        PermissionsInfoActivity screen = controller.get();

        assertEquals(6, rows(screen).size());
        assertEquals(app.getString(R.string.title_activity_permission), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        Switch camera = row(screen, label("CAMERA")).findViewById(R.id.switchPermissionStatus);
        Switch microphone = row(screen, label("MICROPHONE")).findViewById(R.id.switchPermissionStatus);
        assertTrue(camera.isChecked());
        assertFalse(microphone.isChecked());

        // The microphone group asks for RECORD_AUDIO. The switch stays off until a grant is
        // reported.
        microphone.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertFalse(microphone.isChecked());

        // The permission is granted before the result is delivered, as the system does.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(microphone.isChecked());
        // A granted row can no longer be tapped.
        assertFalse(microphone.isClickable());
    }

    @Test
    public void gpsRowAsksBackgroundLocationOnceFineLocationIsGranted() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<PermissionsInfoActivity> controller = Robolectric.buildActivity(PermissionsInfoActivity.class).setup();
        View gps = row(controller.get(), label("LOCATION"));
        View settings = gps.findViewById(R.id.buttonGoToSettings);
        // The button to ask for background location stays hidden until fine location is granted.
        assertEquals(View.GONE, settings.getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming makes the screen read the permission state again.
        controller.pause().resume();
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        controller.pause().resume();
        assertEquals(View.GONE, settings.getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void aDpadPressScrollsOneFifthOfTheScreen() {
        PermissionsInfoActivity screen = Robolectric.buildActivity(PermissionsInfoActivity.class).setup().get();
        ScrollView scroll = scroll(screen);
        // A 300-pixel-high screen, for example, gives a step of 60.
        int step = screen.getResources().getDisplayMetrics().heightPixels / 5;

        // a key press, while the screen is drawn
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        draw(screen, 100);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        draw(screen, 1000);

        assertEquals(step, scroll.getScrollY());
    }

    /** lets the time pass, then draws the screen, which runs its animations */
    private static void draw(PermissionsInfoActivity screen, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        View decor = screen.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
