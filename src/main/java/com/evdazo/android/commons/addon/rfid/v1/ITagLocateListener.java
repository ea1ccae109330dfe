package com.evdazo.android.commons.addon.rfid.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Told by the RFID add-on how near a located tag is. Binder contract between the host and an add-on; it carries no call of its own here,
 * only its identity, so that either side can hand it over.
 */
public interface ITagLocateListener extends IInterface {
    /**
     * Host and add-on must use this exact string, since the stub registers under it.
     */
    String DESCRIPTOR = "com.evdazo.android.commons.addon.rfid.v1.ITagLocateListener";

    abstract class Stub extends Binder implements ITagLocateListener {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the local implementation, or a proxy for a binder of another process, or null
         */
        public static ITagLocateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process gives back its own object, so calls skip parcelling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITagLocateListener) {
                return (ITagLocateListener) local;
            }
            // Any other binder is wrapped; the wrapper only holds it and checks nothing at this
            // point.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ITagLocateListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
