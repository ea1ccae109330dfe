package com.evdazo.android.commons.addon.rfid.v4;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told by the RFID add-on when its reader connects or disconnects, and whether it did so by
 * itself (auto reconnect). One-way calls: the add-on does not wait for the listener.
 */
public interface IReaderConnectionListenerV4 extends IInterface {
    String DESCRIPTOR = "com.evdazo.android.commons.addon.rfid.v4.IReaderConnectionListenerV4";

    void onConnect(boolean autoReconnect) throws RemoteException;

    void onDisconnect(boolean autoReconnect) throws RemoteException;

    abstract class Stub extends Binder implements IReaderConnectionListenerV4 {
        /**
         * Codes follow their position from FIRST_CALL_TRANSACTION. Both sides must agree on them,
         * so a new method has to go after these two.
         */
        static final int TRANSACTION_onConnect = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onDisconnect = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IReaderConnectionListenerV4 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IReaderConnectionListenerV4) {
                return (IReaderConnectionListenerV4) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's request for this interface's descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onConnect:
                    // Throws when the parcel's interface token is not this DESCRIPTOR. send writes
                    // that token first.
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int reads as true. send writes 1 or 0.
                    onConnect(data.readInt() != 0);
                    return true;
                case TRANSACTION_onDisconnect:
                    data.enforceInterface(DESCRIPTOR);
                    onDisconnect(data.readInt() != 0);
                    return true;
                default:
                    // Codes this interface does not know get Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IReaderConnectionListenerV4 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onConnect(boolean autoReconnect) throws RemoteException {
                send(TRANSACTION_onConnect, autoReconnect);
            }

            @Override
            public void onDisconnect(boolean autoReconnect) throws RemoteException {
                send(TRANSACTION_onDisconnect, autoReconnect);
            }

            private void send(int code, boolean autoReconnect) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(autoReconnect ? 1 : 0);
                    // FLAG_ONEWAY returns without waiting for the listener, so there is no reply
                    // parcel to read.
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
