package com.evdazo.android.remotescreen;

import android.content.Intent;
import android.os.IBinder;

/**
 * Remote screen in broker client mode, as far as the control service starts it: it takes the
 * session's acquisition parameters and reports itself running. Uploading frames to the broker
 * (RemoteScreenUtils.writeImageAndWaitForNextBroker2Mode) is not started here.
 */
public class RemoteScreenBrokerClientService extends AbstractRemoteScreenService {

    private boolean running = false;

    private final IRemoteScreenBrokerClientService.Stub binder = new IRemoteScreenBrokerClientService.Stub() {
        @Override
        public boolean isRunning() {
            return running;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setDefaultAcquisitionParameters(buildAcquisitionParameters(intent));
        mclLauncherPackageName = intent.getStringExtra("mclLauncherPackageName");
        mclEnginePackageName = intent.getStringExtra("mclEnginePackageName");
        running = true;
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
