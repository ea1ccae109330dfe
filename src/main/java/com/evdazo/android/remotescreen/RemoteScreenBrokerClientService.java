package com.evdazo.android.remotescreen;

import android.content.Intent;
import android.os.IBinder;

/**
 * Remote screen in broker client mode. Only what RemoteScreenUtils reads of it is here so far: the
 * last frame taken, none until the remote screen issue brings in the capture.
 */
public class RemoteScreenBrokerClientService extends AbstractRemoteScreenService {

    private volatile ImageWithId lastImageWithId;

    public ImageWithId getLastImageWithId() {
        return lastImageWithId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
