/*
 * Static helpers for view hit tests, greyscale bitmaps and hiding or showing the system bars.
 * enterImmersiveMode and showNavBar share ignoreImmersive: showNavBar records when it showed the
 * navigation bar, and enterImmersiveMode does nothing for IGNORE_IMMERSIVE_MODE_TIME_WINDOW
 * milliseconds after that.
 */
package com.evdazo.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class UIUtil {

    /**
     * Measured in milliseconds and compared with System.currentTimeMillis.
     */
    private static final long IGNORE_IMMERSIVE_MODE_TIME_WINDOW = 200;
    /**
     * Stays zero until showNavBar first runs, so immersive mode is not blocked at start.
     */
    private static long ignoreImmersive = 0L;

    /**
     * Compares a point in screen coordinates with the view's on-screen bounds, and points on the
     * edges count as outside. Example: a view at (100, 200) that is 50 wide and 30 high contains x
     * strictly between 100 and 150 and y strictly between 200 and 230.
     */
    public static boolean isPointInsideView( float x1, float y1, View view ) {
        boolean inside = false;

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int x = location[0];
        int y = location[1];

        if (    x1 > x && x1 < x + view.getWidth()
                && y1 > y && y1 < y + view.getHeight()) {
            inside = true;
        }
        return inside;
    }

    /**
     * Returns a new ARGB_8888 copy drawn with zero saturation; the input bitmap is left unchanged.
     */
    public static Bitmap greyIt(Bitmap bitmap) {
        Bitmap altered = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(altered);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return altered;
    }
    /**
     * Tests whether the event lies within a square, not a circle, around (x, y). With radius 10
     * and x at 100, the event's x must be strictly between 90 and 110.
     */
    public static boolean checkIfClicked(MotionEvent event, float x, float y, int radius) {
        return x - event.getX() > -radius && x - event.getX() < radius
                && y - event.getY() > -radius && y - event.getY() < radius;
    }

    public static void enterImmersiveMode( View decorView ) {
        // If showNavBar ran at time t, calls up to t+199 return early, and from t+200 the method
        // goes ahead.
        if( System.currentTimeMillis() < ignoreImmersive + IGNORE_IMMERSIVE_MODE_TIME_WINDOW ) {
            return;
        }
        if (decorView != null) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        } else {

            if (decorView != null) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }


    public static void enterImmersiveMode2( Window window ) {
        if (window == null) {
            return;
        }
        // FLAG_NOT_FOCUSABLE stops the window from taking input focus; this method does not check
        // the ignoreImmersive window.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        window.getDecorView().setSystemUiVisibility(
                // nav bar
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // status bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showNavBar(View decorView) {
        if (decorView != null) {
            // Keeps only the status bar hidden; the hide-navigation flag is cleared, so the
            // navigation bar shows.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ignoreImmersive = System.currentTimeMillis();
        }
        else {
            if (decorView != null) {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }
}
