package com.evdazo.android.remotescreen;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import com.evdazo.android.misc.utils.AcquisitionParameters;
import com.evdazo.remotescreen.ScreenshotUtils;

import java.io.IOException;

/**
 * Base of the remote screen services: the acquisition parameters of the session and the capture
 * loop, which takes the current activity's screen (ScreenshotUtils) and signals each new frame on
 * IMAGE_NOTIFIER.
 */
public abstract class AbstractRemoteScreenService extends Service {

    private final static String TAG = "MclRmt-Acquisition";

    /**
     * Monitor notified each time a new frame is acquired, and when the acquisition stops.
     */
    public static final Object IMAGE_NOTIFIER = new Object[0];

    private static final int DEFAULT_QUALITY = 70;
    private static final int DEFAULT_RATE = 4;

    protected String mclLauncherPackageName;
    protected String mclEnginePackageName;
    /**
     * The screen is taken from the program's own activity, which needs no capture permission: there
     * is no permission request to bind.
     */
    protected IBinder permissionRequestBinder;

    /**
     * Read by the capture loop on every pass, so a new value from setDefaultAcquisitionParameters
     * applies from the next frame.
     */
    private AcquisitionParameters defaultAcquisitionParameters = new AcquisitionParameters(1f, DEFAULT_QUALITY, DEFAULT_RATE);
    /**
     * Written by the capture thread and read by the stream and upload threads without a lock.
     */
    private volatile ImageWithId lastImage;
    private volatile Thread acquisitionThread;

    /**
     * A captured frame, numbered in the order of acquisition.
     */
    public static class ImageWithId {
        private final Bitmap image;
        private final long id;
        private final long timestamp;

        ImageWithId(Bitmap image, long id) {
            this.image = image;
            this.id = id;
            this.timestamp = System.currentTimeMillis();
        }

        public Bitmap getImage() {
            return image;
        }

        public long getId() {
            return id;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    public void setDefaultAcquisitionParameters(AcquisitionParameters acquisitionParameters) {
        this.defaultAcquisitionParameters = acquisitionParameters;
    }

    public AcquisitionParameters getDefaultAcquisitionParameters() {
        return defaultAcquisitionParameters;
    }

    /**
     * Reads the "ratio" (percent), "quality" and "rate" (frames per second) extras.
     */
    public AcquisitionParameters buildAcquisitionParameters(Intent intent) {
        // A ratio of 50 gives a scale of 0.5; a rate of 0 or below falls back to 4 frames per
        // second, which keeps the capture loop's division off zero.
        int ratio = intent.getIntExtra("ratio", 100);
        int quality = intent.getIntExtra("quality", DEFAULT_QUALITY);
        int rate = intent.getIntExtra("rate", DEFAULT_RATE);
        return new AcquisitionParameters(ratio / 100f, quality, rate > 0 ? rate : DEFAULT_RATE);
    }

    /**
     * Takes the current activity's screen, or the "No screen" picture when no activity is shown.
     */
    public Bitmap captureScreen() throws IOException {
        int[] size = new int[2];
        byte[] data = ScreenshotUtils.getImage(size);
        if (data == null) {
            data = ScreenshotUtils.getNoScreen(size);
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Starts the capture loop unless it runs already.
     */
    public synchronized void startAcquisition() {
        // Synchronized with stopAcquisition; a second start while the loop runs keeps the one
        // loop.
        if (acquisitionThread != null) {
            return;
        }
        acquisitionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long id = 0;
                // Ends once stopAcquisition clears the field or a newer start replaces it, checked
                // once per frame, so a stop takes effect after the current sleep.
                while (acquisitionThread == Thread.currentThread()) {
                    try {
                        // Ids restart at 1 with each run of the loop, leaving 0 for no frame yet.
                        lastImage = new ImageWithId(captureScreen(), ++id);
                        synchronized (IMAGE_NOTIFIER) {
                            IMAGE_NOTIFIER.notifyAll();
                        }
                        // A rate of 4 gives a 250 ms pause; a rate above 1000 divides to 0 and
                        // frames are taken back to back.
                        Thread.sleep(1000 / defaultAcquisitionParameters.getRate());
                    } catch (IOException e) {
                        // The previous frame stays in place and the loop tries again at once, with
                        // no pause.
                        Log.e(TAG, "Fail to acquire screen", e);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "RemoteScreenAcquisition");
        acquisitionThread.start();
    }

    public synchronized void stopAcquisition() {
        // Clearing the field ends the loop at its next check; the notify wakes waiters so they can
        // see the stop.
        acquisitionThread = null;
        synchronized (IMAGE_NOTIFIER) {
            IMAGE_NOTIFIER.notifyAll();
        }
    }

    public ImageWithId getLastImageWithId() {
        return lastImage;
    }

    @Override
    public void onDestroy() {
        stopAcquisition();
        super.onDestroy();
    }
}
