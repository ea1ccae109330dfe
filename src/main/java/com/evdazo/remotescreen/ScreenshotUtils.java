/*
 * Captures the foreground activity's window as compressed image bytes for a remote viewer, and
 * injects key, swipe and click input back into that activity. Static state holds the current
 * activity and two parallel lists of dialogs and views registered through addView. setActivity
 * clears those lists when a different activity arrives. Capture draws the registered views over
 * the decor view, and input goes to the most recently added one. getImage is the entry point from
 * other threads: it posts getScreenshot to the UI thread and waits on MONITOR for the bytes, and
 * failed captures yield a cached "No screen" placeholder.
 */
package com.evdazo.remotescreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.misc.utils.AcquisitionUtils;
import com.evdazo.gui.AppDimension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScreenshotUtils {

    /**
     * Current activity, or null while paused; input dispatch and getImage do nothing when it is
     * null.
     */
    private static Activity activity;
    /**
     * The activity that was current when setActivity(null) was last called, so the same activity
     * resuming keeps its registered dialogs.
     */
    private static Activity paused_activity;
    /**
     * Parallel to additionalDialogs: addView appends to both, so the last entries of the two lists
     * belong together, and dispatchClick relies on that pairing.
     */
    private static ArrayList<View> additionalViews = new ArrayList<>();
    private static ArrayList<DialogInterface> additionalDialogs = new ArrayList<>();
    /**
     * Placeholder size used only when AppDimension reports a non-positive width or height.
     */
    public static int lastKnownWidth = 480;
    public static int lastKnownHeight = 800;
    /**
     * Filled once, from the first non-null activity passed to setActivity, and never reset.
     */
    private static Point screen_size = null;
    /**
     * targetWidth 0 and orientation -1 mark "not yet initialised", which makes the first
     * getScreenshot call initVariables.
     */
    private static int targetWidth = 0;
    private static int targetHeight = 0;
    private static int orientation = -1;
    private static Paint bitmapPaint = new Paint();
    /**
     * Lazily built placeholder bytes, shared by every later failed capture.
     */
    private static byte[] NO_SCREEN;
    /**
     * Built when the class loads, so the application context must already be available by the
     * first use of this class.
     */
    private static EventInjector eventInjector = new EventInjector(MclAndroidApplication.getAppContext());
    /**
     * Hand-off slot written on the UI thread and read by the thread waiting in getImage.
     */
    private static byte[] response;
    public static final Object[] MONITOR = new Object[0];

    /**
     * Duplicates are allowed; each call appends one entry to each list.
     */
    public static void addView(DialogInterface di, View v) {
        additionalViews.add(v);
        additionalDialogs.add(di);
    }

    /**
     * Each list is searched on its own, so removing a pair that was never added changes nothing.
     */
    public static void removeView(DialogInterface di, View v){
        additionalDialogs.remove(di);
        additionalViews.remove(v);
    }

    /**
     * Example: A resumes and adds a dialog, then setActivity(null) stores A as paused. If A comes
     * back, the dialog lists are kept; if B comes back instead, they are cleared. Passing the same
     * activity again changes nothing.
     */
    public static void setActivity(Activity act) {
        if (act != null && screen_size  == null) {
            WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screen_size = size;
        }
        if (ScreenshotUtils.activity != act) {
            if (act == null) {
                ScreenshotUtils.paused_activity = ScreenshotUtils.activity;
            }
            else {
                if (ScreenshotUtils.paused_activity != act) {
                    additionalDialogs.clear();
                    additionalViews.clear();
                }
            }
            ScreenshotUtils.activity = act;
        }
    }

    /**
     * Runs on the UI thread when called through getImage. It fills out_size with the returned
     * image's pixel width and height; on any exception it returns the placeholder and reports
     * AppDimension's size instead.
     */
    public static byte[] getScreenshot(Window window, int[] out_size) {
        // Re-reads the real display size on the first call and whenever the configuration
        // orientation differs from the cached one.
        if (targetWidth == 0 || window.getDecorView().getResources().getConfiguration().orientation != orientation) {
            initVariables(window);
        }
        byte[]          dst_image = null;
        Bitmap          bitmap = null;
        long tstart = System.currentTimeMillis();
        List<Bitmap> layers = new ArrayList<>();
        View decorView = window.getDecorView();
        try {
            long tstart2 = System.currentTimeMillis();
            // If the decor view has not been laid out, a zero width or height makes createBitmap
            // throw, and the catch below returns the placeholder.
            bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decorView.draw(canvas);
            Log.v("MclRemote-Perf", "get bitmap took :" + (System.currentTimeMillis() - tstart2));
            if (bitmap == null) {
                Log.e("MclDroidJava", "Bitmap is null");
                dst_image = getNoScreen(out_size);
            } else {
                if (additionalViews.size() > 0) {
                    for (View view : additionalViews) {
                        // Offsets are measured against the decor view's on-screen origin. Example:
                        // decor at (0,0) and a dialog view at (40,300) draws that view at (40,300)
                        // in the bitmap.
                        int[] defaultLocation = getLocationOnScreen(decorView);
                        int[] location = getLocationOnScreen(view);
                        int xDelta = location[0] - defaultLocation[0];
                        int yDelta = location[1] - defaultLocation[1];
                        // A registered view whose on-screen origin equals the decor view's is not
                        // drawn over the capture.
                        if (xDelta != 0 || yDelta != 0) {
                            Bitmap b2 = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                            view.draw(new Canvas(b2));
                            layers.add(b2);
                            canvas.drawBitmap(b2, location[0] - defaultLocation[0], location[1] - defaultLocation[1], bitmapPaint);

                            int bitmapHeight = bitmap.getHeight();
                            DisplayMetrics metrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                            // When the real display is taller than the decor view, for example
                            // 1344 against 1280, the bitmap is copied into a display-sized one.
                            // The extra rows stay transparent, and later views are drawn on
                            // the larger bitmap.
                            if (metrics.heightPixels > bitmapHeight) {
                                Bitmap temp = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
                                new Canvas(temp).drawBitmap(bitmap, 0, 0, bitmapPaint);
                                bitmap = temp;
                                canvas = new Canvas(bitmap);
                            }
                        }
                    }
                }
                // Read after compositing, so the size reflects the enlarged bitmap when one was
                // made.
                out_size[0] = bitmap.getWidth();
                out_size[1] = bitmap.getHeight();
                dst_image = AcquisitionUtils.compressToByte( bitmap);
            }
        } catch (Exception e) {
            dst_image = getNoScreen(out_size);
        }
        finally {
            // Runs even after an exception, for the decor view and every registered view.
            disableDrawingCache(decorView);
            Log.v("MclRemote-Perf", "get screenshot took :" + (System.currentTimeMillis() - tstart));
       }
        return dst_image;
    }

    /**
     * With a null window, the orientation is left as it was and the size comes from the
     * application context's window manager.
     */
    private static void initVariables(Window window) {
        if (window != null) {
            orientation = window.getDecorView().getResources().getConfiguration().orientation;
        }
        WindowManager windowManager =  window != null ? window.getWindowManager() : (WindowManager) MclAndroidApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        Display display = windowManager.getDefaultDisplay();
        // getRealSize includes the area taken by system bars, unlike getSize used in setActivity.
        display.getRealSize(size);
        targetWidth = size.x;
        targetHeight = size.y;
    }

    private static void disableDrawingCache(View view) {
        if (view != null)
            view.setDrawingCacheEnabled(false);
        if (additionalViews.size() > 0) {
            for (View additionalView : additionalViews) {
                additionalView.setDrawingCacheEnabled(false);
            }
        }
    }




    @Deprecated
    public static void handleEvent (String strEvent) {
        // The raw event string is passed through unparsed.
        eventInjector.handleEvent(strEvent);
    }

    @Deprecated
    public static void dispatchButtonAction(int android_action) {
        dispatchAndroidKey(android_action, false, false, false);
    }

    @Deprecated
    public static void dispatchButtonAction(String button) {
        // Only "menu", "home" and "back" are recognised; any other string, including null, is
        // ignored.
        if ("menu".equals(button)) {
            dispatchButtonAction(KeyEvent.KEYCODE_MENU);
        } else if ("home".equals(button)) {
            dispatchButtonAction(KeyEvent.KEYCODE_HOME);
        } else if ("back".equals(button)) {
            dispatchButtonAction(KeyEvent.KEYCODE_BACK);
        }
    }

    @Deprecated
    public static void dispatchKey(int key, boolean holdShift, boolean holdCtrl, boolean holdAlt) {
        if (activity == null)
            return;
        // A translated value of zero or less means no Android key, and nothing is sent.
        int android_button = AcquisitionUtils.translateJsKeyToAndroid(key, holdShift, holdCtrl, holdAlt);
        if (android_button > 0) {
            dispatchAndroidKey(android_button, holdShift, holdCtrl, holdAlt);
        }
    }

    @Deprecated
    public static void dispatchAndroidKey(final int android_button, boolean holdShift, boolean holdCtrl, boolean holdAlt) {
        // Copied to a local so a concurrent setActivity cannot swap the activity between the null
        // check and its uses.
        final Activity activity = ScreenshotUtils.activity;
        if (activity == null)
            return;
        if (android_button == -1)
            return;
        // Home is sent as a launcher intent rather than a key event.
        if (android_button == KeyEvent.KEYCODE_HOME) {
            Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
            mHomeIntent.addCategory(Intent.CATEGORY_HOME);
            mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(mHomeIntent);
        }
        else {
            View target = null;
            try {
                // The target is the last registered view, or the decor view if none is registered;
                // an exception leaves it null, and nothing is sent.
                if (additionalViews.size() > 0) {
                    target = additionalViews.get(additionalViews.size() - 1);
                }
                if (target == null  && activity != null) {
                    target = activity.getWindow().getDecorView();
                }
            }catch (Exception e){

            }
            final View view = target;
            if (view != null){
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;

                // Modifiers are ORed together; for example, Shift and Ctrl together give
                // META_SHIFT_MASK | META_CTRL_MASK.
                int metaKeyValue = 0;
                metaKeyValue |= holdShift ? KeyEvent.META_SHIFT_MASK : 0;
                metaKeyValue |= holdCtrl ? KeyEvent.META_CTRL_MASK : 0;
                metaKeyValue |= holdAlt ? KeyEvent.META_ALT_MASK : 0;

                KeyEvent keyEvent = new KeyEvent(downTime, eventTime, KeyEvent.ACTION_DOWN, android_button, 0 , metaKeyValue);
                final KeyEvent keyEvent_d = keyEvent;
                // Down and up are posted separately to the UI thread queue, which runs them in
                // order: down stamped t/t+100, up stamped t+100/t+200.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.dispatchKeyEvent(keyEvent_d);
                    }
                });
                keyEvent = new KeyEvent(downTime + 100, eventTime + 100, KeyEvent.ACTION_UP, android_button, 0, metaKeyValue);
                final KeyEvent keyEvent_u = keyEvent;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.dispatchKeyEvent(keyEvent_u);
                    }
                });

            }
        }
    }

    @Deprecated
    public static void dispatchSwipe(int start_x, int start_y, double dx, double dy){

        // Only a down and an up event are produced, with no moves between them. The target view
        // only decides whether anything is sent; both events go to the activity itself.
        final Activity activity = ScreenshotUtils.activity;
        if (activity == null)
            return;


        View target = null;
        try {
            if (additionalViews.size() > 0) {
                target = additionalViews.get(additionalViews.size() - 1);
            }
            if (target == null  && activity != null) {
                target = activity.getWindow().getDecorView();
            }
        }catch (Exception e){

        }
        final View view = target;
        if (view != null) {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + 100;
            final MotionEvent motionEventDown = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, start_x, start_y, 0);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.dispatchTouchEvent(motionEventDown);
                }
            });
            // The end point is truncated to int. Example: start (100,500) with dx 0 and dy -300.7
            // gives an up event at (100,199).
            final MotionEvent motionEventUp = MotionEvent.obtain(downTime + 300, eventTime + 100 * 4, MotionEvent.ACTION_UP, (int)(start_x + dx), (int)(start_y + dy), 0);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.dispatchTouchEvent(motionEventUp);
                }
            });
        }
    }

    // The click position is made relative to the topmost dialog view, if any
    @Deprecated
    public static void dispatchClick(int x, int y) {
        // Coordinates arrive in screen pixels. Example: with the last registered view at (40,300),
        // a click at (140,350) is delivered as (100,50).
        Object target = null;
        int[] location = null;
        int offsetX = 0;
        int offsetY = 0;
        try {
            if (additionalDialogs.size() > 0) {
                target = additionalDialogs.get(additionalDialogs.size() - 1);
                location = getLocationOnScreen(additionalViews.get(additionalViews.size() - 1));
                offsetX = location[0];
                offsetY = location[1];
            }
            if (target == null  && activity != null) {
                target = activity.getWindow().getDecorView();
            }
        }catch (Exception e){
        }
        final Object view = target;
        final Activity activity = ScreenshotUtils.activity;
        if (view != null && activity != null) {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis() + 100;
            final MotionEvent motionEventDown = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x - offsetX, y - offsetY, 0);
            // For a dialog, both down and up are posted to the UI thread; the up event reuses the
            // first eventTime.
            if (view instanceof Dialog){
                Dialog dialog = (Dialog)view;
                dispatchTouchEvent(activity, dialog, motionEventDown );
                final MotionEvent motionEventUp = MotionEvent.obtain(SystemClock.uptimeMillis(), eventTime, MotionEvent.ACTION_UP, x - offsetX, y - offsetY, 0);
                dispatchTouchEvent(activity, dialog, motionEventUp);
            }
            else if (view instanceof FrameLayout && ((FrameLayout) view).getChildCount() > 0 ){
                final FrameLayout viewGroup = (FrameLayout) view;
                dispatchTouchEvent(activity, viewGroup, motionEventDown);
                final MotionEvent motionEventUp = MotionEvent.obtain(SystemClock.uptimeMillis(), eventTime, MotionEvent.ACTION_UP, x, y, 0);
                dispatchTouchEvent(activity, viewGroup, motionEventUp);
            }
            else {
                ((View) view).dispatchTouchEvent(motionEventDown);
            }
        }
    }

    @Deprecated
    private static void dispatchTouchEvent(final Activity activity, final FrameLayout view, final MotionEvent motionEvent) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The event is sent only to the first child, so that child must exist when the
                // posted task runs.
                view.getChildAt(0).dispatchTouchEvent(motionEvent);
            }
        });
    }

    @Deprecated
    private static void dispatchTouchEvent(final Activity activity, final Dialog dialog, final MotionEvent motionEvent) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dispatchTouchEvent(motionEvent);
            }
        });
    }


    /**
     * The text starts at one third of the width and height. For example, 1080x1920 places it at
     * (356.4, 633.6), and the 480x800 fallback at (158.4, 264).
     */
    private static byte[] makeNoScreen() {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        int width = AppDimension.deviceWidth;
        int height = AppDimension.deviceHeight;
        if (width > 0 && height > 0) {
            Bitmap bmp = Bitmap.createBitmap(width, height, conf);
            final Canvas canvas = new Canvas(bmp);
            final TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.RED);
            canvas.drawText("No screen", width * 0.33f, height * 0.33f, textPaint);
            return AcquisitionUtils.compressToByte(bmp);
        }
        else {
            Bitmap bmp = Bitmap.createBitmap(lastKnownWidth, lastKnownHeight, conf);
            final Canvas canvas = new Canvas(bmp);
            final TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.RED);
            canvas.drawText("No screen", lastKnownWidth * 0.33f, lastKnownHeight * 0.33f, textPaint);
            return AcquisitionUtils.compressToByte(bmp);
        }
    }

    /**
     * Once built, the bytes are reused even if the device size changes. The size written to the
     * array is AppDimension's, even when the image was built at the fallback size.
     */
    public static byte[] getNoScreen(int[] size) {
        size[0] = AppDimension.deviceWidth;
        size[1] = AppDimension.deviceHeight;
        if (NO_SCREEN == null) {
            NO_SCREEN = makeNoScreen();
        }
        return NO_SCREEN;
    }

    public static byte[] getImage(final int[] size) throws IOException {
        response = null;
        final Activity activity = getActivity();
        if (activity != null) {
            // The lock is held until wait() releases it, and the posted task needs the same lock,
            // so notifyAll cannot fire before this thread is waiting. When called on the UI
            // thread, runOnUiThread runs the task immediately, and the reentrant lock lets it
            // finish before the loop.
            synchronized (MONITOR) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MONITOR) {
                            response = ScreenshotUtils.getScreenshot(activity.getWindow(), size);
                            MONITOR.notifyAll();
                        }
                    }
                });
                while (response == null) {
                    try {
                        MONITOR.wait();
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the loop ends, so the result may be
                        // null.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            if (response != null) {
                Log.v("MclRemote-Perf", "RawImage lenght " + response.length);
            }
        }
        // Null when there is no current activity or the wait was interrupted before a result
        // arrived.
        return response;
    }

    public static boolean hasActivity() {
        return ScreenshotUtils.activity != null;
    }

    public static Activity getActivity() {
        return ScreenshotUtils.activity;
    }

    private static int[] getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }
}
