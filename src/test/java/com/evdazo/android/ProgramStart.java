package com.evdazo.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evdazo.android.agent.BackgroundEngineService;
import com.evdazo.android.mcllauncher.DesktopActivity;
import com.evdazo.android.mcllauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the program as Android does, with Robolectric as the host: the Application named by the
 * manifest, the MAIN/LAUNCHER activity, and the service it starts. Prints what the home screen
 * shows and the service's notification, and saves the home screen to target/home.png.
 * Run it with: mvn -q -B test -Dtest=ProgramStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        System.out.println("Application: " + app.getClass().getName());

        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class, main).setup().get();
        Intent started = shadowOf(home).getNextStartedService();
        Robolectric.buildService(BackgroundEngineService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Home screen: " + ((TextView) home.findViewById(R.id.title)).getText());
        GridView grid = home.findViewById(R.id.gridview);
        System.out.println("  " + grid.getAdapter().getCount() + " application(s)");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            System.out.println("  - " + ((TextView) tile.findViewById(R.id.appName)).getText());
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : shadowOf(notifications).getActiveNotifications()) {
            System.out.println("Notification " + n.getId() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        View root = home.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen saved to " + png.getAbsolutePath());
    }
}
