package com.evdazo.remotescreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics really render pixels, which the colour checks below need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotUtilsTest {

    @After
    public void tearDown() {
        // The activity is held statically, so it is cleared so that it does not reach the next
        // test.
        ScreenshotUtils.setActivity(null);
    }

    /**
     * A 40 x 40 square at x = 20, so the point 20 px in from its corner is its centre.
     */
    private static View square(AppCompatActivity activity, FrameLayout content, int color, int top) {
        View view = new View(activity);
        view.setBackgroundColor(color);
        // left out of the window's own drawing: only the screenshot draws it, as it draws a dialog
        view.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(40, 40);
        params.leftMargin = 20;
        params.topMargin = top;
        content.addView(view, params);
        return view;
    }

    @Test
    public void dialogsAreAllDrawnWhenTheScreenshotGrowsToTheDisplay() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        View first = square(activity, content, Color.RED, 100);
        View second = square(activity, content, Color.BLUE, 200);
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
        ScreenshotUtils.setActivity(activity);
        ScreenshotUtils.addView(null, first);
        ScreenshotUtils.addView(null, second);
        // the window is shorter than the display, as with a navigation bar
        DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(display);
        View decor = activity.getWindow().getDecorView();
        // The decor is 60 px shorter than the display, which leaves the bottom strip outside the
        // window.
        decor.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels - 60, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, display.widthPixels, display.heightPixels - 60);

        int[] size = new int[2];
        byte[] jpeg = ScreenshotUtils.getScreenshot(activity.getWindow(), size);

        Bitmap screen = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The screenshot is as tall as the display, not as tall as the 60 px shorter window.
        assertEquals(display.heightPixels, screen.getHeight());
        assertRed(screen.getPixel(location(first)[0] + 20, location(first)[1] + 20), true);
        // The blue square is checked too: the second added view must also be drawn, and drawn
        // above nothing red.
        assertRed(screen.getPixel(location(second)[0] + 20, location(second)[1] + 20), false);
    }

    private static int[] location(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    private static void assertRed(int pixel, boolean red) {
        int expected = red ? Color.RED : Color.BLUE;
        // Each channel has 24 levels of tolerance, for JPEG compression.
        assertEquals(Color.red(expected), Color.red(pixel), 24);
        assertEquals(Color.blue(expected), Color.blue(pixel), 24);
    }
}
