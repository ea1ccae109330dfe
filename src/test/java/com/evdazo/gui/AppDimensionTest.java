package com.evdazo.gui;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDimensionTest {

    @Before
    public void setUp() {
        // The engine state is static, so it is reset before every test to keep values set by one
        // test from leaking into the next.
        MclEngineProxy.Reset();
        MclAndroidApplication.applicationContext = RuntimeEnvironment.getApplication();
        ((MclAndroidApplication) RuntimeEnvironment.getApplication()).callbackSdCardReady();
        // The app's natural orientation is portrait, so its reference size is 480x800 and the two
        // screen orientations below scale it differently.
        MclEngineProxy.GetParameterService().Set("Engine.NaturalOrientation", "P");
        DisplayMetrics metrics = new DisplayMetrics();
        // A 1080x1920 portrait screen at 480 dpi; the expected values in the tests are worked out
        // from these three numbers.
        metrics.widthPixels = 1080;
        metrics.heightPixels = 1920;
        metrics.densityDpi = 480;
        AppDimension.setDeviceMetrics(metrics);
    }

    @Test
    public void portraitAppIsScaledAndCentredOnAPortraitScreen() {
        AppDimension.changeOrientation(RuntimeEnvironment.getApplication(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppDimension app = AppDimension.DEFAULT;

        // 480x800 fits 1080x1920 with factor 2.25: no side margin, 120 px left over in height
        assertEquals(0, app.getScaledX(0, 0));
        assertEquals(1080, app.getScaledX(480, 480));
        // 800 * 2.25 = 1800, so 120 px are left over and half of them, 60, go above the app area.
        assertEquals(60, app.getScaledY(0, 0));
        // 60 px top margin + 1800 px of scaled height = 1860.
        assertEquals(1860, app.getScaledY(800, 800));
        // 100 * 2.25 = 225; widths get no margin offset.
        assertEquals(225, app.getScaledWidth(100, 100));
        // -1 is returned unchanged instead of being scaled and offset.
        assertEquals(-1, app.getScaledX(-1, -1));

        // 12 pt at 192 dpi is 32 px, times 2.25
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        app.applyMclTextSize(12, text);
        assertEquals(72f, text.getTextSize(), 0.01f);
        // The toolbar height is expected in screen pixels, i.e. already multiplied by the same
        // factor.
        assertEquals(90, app.getToolbarHeight());
    }

    @Test
    public void portraitAppIsCentredOnALandscapeScreen() {
        AppDimension.changeOrientation(RuntimeEnvironment.getApplication(), ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        AppDimension app = AppDimension.DEFAULT;

        // only portrait values: 480x800 fits 1920x1080 with factor 1.35, 1272 px left over in width
        assertEquals(636, app.getScaledX(null, 0));
        assertEquals(0, app.getScaledY(null, 0));
        // 800 * 1.35 = 1080, so the app fills the full screen height with no top margin.
        assertEquals(1080, app.getScaledY(null, 800));
    }

    @Test
    public void orientationChangeSwapsTheNativeSizeOnlyWhenItTurns() {
        AppDimension.changeOrientation(RuntimeEnvironment.getApplication(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(1080, AppDimension.nativeSystemWidth);
        assertEquals(1920, AppDimension.nativeSystemHeight);

        // Turning from portrait to landscape swaps width and height.
        AppDimension.changeOrientation(RuntimeEnvironment.getApplication(), ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(1920, AppDimension.nativeSystemWidth);
        assertEquals(1080, AppDimension.nativeSystemHeight);

        // Asking for the orientation already in force must not swap the sizes back.
        AppDimension.changeOrientation(RuntimeEnvironment.getApplication(), ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(1920, AppDimension.nativeSystemWidth);
        assertEquals("N", AppDimension.nativeSystemOrientation);
    }

    @Test
    public void aOnePixelWideBitmapStaysOnePixelWideOnASmallerScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 240;
        metrics.heightPixels = 400;
        metrics.densityDpi = 120;
        AppDimension.setDeviceMetrics(metrics);
        // The orientation change comes after the new metrics, so the 0.5 factor (240/480) is in
        // force when the bitmap is scaled.
        AppDimension.changeOrientation(RuntimeEnvironment.getApplication(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // factor 0.5: the width 0.5 rounds down to 0, the bitmap keeps at least 1 px
        Bitmap scaled = AppDimension.DEFAULT.scaleBitmapToScreen(Bitmap.createBitmap(1, 10, Bitmap.Config.ARGB_8888));
        assertEquals(1, scaled.getWidth());
        assertEquals(5, scaled.getHeight());
    }
}
