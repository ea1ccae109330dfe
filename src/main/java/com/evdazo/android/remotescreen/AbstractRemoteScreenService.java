package com.evdazo.android.remotescreen;

import android.app.Service;

/**
 * Base of the remote screen services. Only what RemoteScreenUtils uses is here so far (the log
 * forwarder needs RemoteScreenUtils' notification): the monitor notified on each new frame. The
 * remote screen issue brings in the capture loop.
 */
public abstract class AbstractRemoteScreenService extends Service {

    /**
     * Monitor notified each time a new frame is acquired.
     */
    public static final Object IMAGE_NOTIFIER = new Object[0];

    /**
     * A captured frame, numbered in the order of acquisition.
     */
    public static class ImageWithId {
        private final long id;

        ImageWithId(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
