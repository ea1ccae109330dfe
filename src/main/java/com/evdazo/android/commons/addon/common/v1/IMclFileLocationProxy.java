package com.evdazo.android.commons.addon.common.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The host's file locations, handed to an add-on. Binder contract between the host and an add-on; it carries no call of its own here,
 * only its identity, so that either side can hand it over.
 */
public interface IMclFileLocationProxy extends IInterface {
    /**
     * Both sides must use this exact string, since attachInterface and queryLocalInterface match
     * on it.
     */
    String DESCRIPTOR = "com.evdazo.android.commons.addon.common.v1.IMclFileLocationProxy";

    abstract class Stub extends Binder implements IMclFileLocationProxy {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the local implementation, or a proxy for a binder of another process, or null
         */
        public static IMclFileLocationProxy asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process gives back its own object, so calls skip parcelling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMclFileLocationProxy) {
                return (IMclFileLocationProxy) local;
            }
            // Any other binder is wrapped; the wrapper only holds it and checks nothing at this
            // point.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IMclFileLocationProxy {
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
