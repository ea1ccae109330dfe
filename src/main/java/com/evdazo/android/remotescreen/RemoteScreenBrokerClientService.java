package com.evdazo.android.remotescreen;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evdazo.android.MclAndroidApplication;
import com.evdazo.intent.Const;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote screen in broker client mode: on start it runs the acquisition and one upload thread that
 * posts each new frame to the session's url (RemoteScreenUtils.writeImageAndWaitForNextBroker2Mode)
 * until the service is destroyed or the broker answers 410. A failed upload is logged and the next
 * frame is sent.
 */
public class RemoteScreenBrokerClientService extends AbstractRemoteScreenService {

    private final static String TAG = "MclRmt-BrokerClientService";

    private volatile Thread uploadThread;

    private final IRemoteScreenBrokerClientService.Stub binder = new IRemoteScreenBrokerClientService.Stub() {
        @Override
        public boolean isRunning() {
            return uploadThread != null && uploadThread.isAlive();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Replaced on every start, even while the upload runs, so a new intent changes the running
        // session's scale, quality and rate.
        setDefaultAcquisitionParameters(buildAcquisitionParameters(intent));
        mclLauncherPackageName = intent.getStringExtra("mclLauncherPackageName");
        mclEnginePackageName = intent.getStringExtra("mclEnginePackageName");
        // One upload thread only: a start while it is alive keeps its url and headers.
        if (uploadThread == null || !uploadThread.isAlive()) {
            final String url = intent.getStringExtra("url");
            // "Name: value" lines, as the session gives them
            final String headers = intent.getStringExtra("headers");
            // Runs of CR and LF all split, so "A: 1\r\n\r\nB: 2" gives two headers; no extra gives
            // none.
            final String[] headersParams = headers == null ? new String[0] : headers.trim().split("[\r\n]+");
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            final Map<String, Object> prParameters = new HashMap<String, Object>();
            // Short and long sides, so the values read the same in either orientation: 1920 wide
            // by 1080 high still gives 1080 and 1920.
            prParameters.put("deviceWidth", Math.min(metrics.widthPixels, metrics.heightPixels));
            prParameters.put("deviceHeight", Math.max(metrics.widthPixels, metrics.heightPixels));
            prParameters.put("deviceDpi", metrics.densityDpi);
            prParameters.put("User-Agent", Const.getUserAgent());
            prParameters.put("isNaturalPortrait", MclAndroidApplication.getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT);
            // Until the first frame is taken, the upload sends a null image with id 0.
            startAcquisition();
            uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A 410 or the service's end interrupts this thread, which ends its next wait.
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            ImageWithId image = getLastImageWithId();
                            try {
                                RemoteScreenUtils.writeImageAndWaitForNextBroker2Mode(url, image == null ? null : image.getImage(), getDefaultAcquisitionParameters(), RemoteScreenBrokerClientService.this, headersParams, prParameters, image == null ? 0 : image.getId());
                            } catch (IOException e) {
                                Log.e(TAG, "Fail to upload screen", e);
                                // the next frame is sent, not this one again
                                synchronized (IMAGE_NOTIFIER) {
                                    // An interrupt during this wait ends the thread through the
                                    // outer catch.
                                    IMAGE_NOTIFIER.wait();
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.i(TAG, "Upload to the broker ended");
                    } finally {
                        // The upload ending for any reason also stops the capture loop.
                        stopAcquisition();
                    }
                }
            }, "RemoteScreenUpload");
            uploadThread.start();
        }
        // If the process is killed, the service restarts with this same intent, so url, headers
        // and parameters come back.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (uploadThread != null) {
            // Ends the upload at its next wait or interrupt check; the capture loop stops in its
            // finally and again in super.onDestroy.
            uploadThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
