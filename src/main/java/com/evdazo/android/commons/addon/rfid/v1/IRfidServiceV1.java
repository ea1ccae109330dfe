/*
 * Defines a cross-process RFID reader service contract over Android Binder, with three roles:
 * Default returns fixed empty values, Stub is the service-side base that decodes incoming
 * transactions and calls its own abstract methods, and the private Proxy is the client side that
 * packs each call into a Parcel and sends it through a remote IBinder. Every remote call takes one
 * path: Proxy writes the descriptor token, then the arguments in a fixed order, and transacts with
 * a numeric code. Stub.onTransact checks the token, reads the arguments back in that same order,
 * runs the implementation, and writes a no-exception header before any result. The _Parcel helpers
 * put a presence int in front of nullable parcelable results so both sides agree on null. Client
 * and service share the transaction codes and argument orders, and these must match exactly.
 */
package com.evdazo.android.commons.addon.rfid.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because calls made through the Proxy can fail at the
 * Binder level, for example when the remote process has died. A local Stub returned directly by
 * asInterface is called as a plain Java object, with no Binder traffic at all.
 */
public interface IRfidServiceV1 extends IInterface {
    /**
     * This string identifies the interface. Proxy writes it at the head of every request,
     * onTransact checks it with enforceInterface, the Stub constructor registers it with
     * attachInterface, and asInterface looks it up with queryLocalInterface. Client and service
     * must carry the identical string, so it cannot be renamed on one side only.
     */
    public static final String DESCRIPTOR = "com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1";

    /**
     * No arguments cross the wire and no result comes back. The reply still carries the exception
     * header, and the Proxy reads it so that a failure recorded by the service reaches the caller.
     */
    void activateBeep() throws RemoteException;

    /**
     * Sent as two strings then three ints in parameter order (tagId, password, memoryBank, offset,
     * length), and read back by onTransact in the same order. read uses the identical layout, so
     * the two differ only in their transaction code. A null result is carried as a single 0 int
     * and arrives as null.
     */
    TagDataParcelable blockErase(String tagId, String password, int memoryBank, int offset, int length) throws RemoteException;

    /**
     * Takes no arguments, so only the interface token is sent. The result travels like the other
     * tag operations: a presence int, followed by the parcelable when one is present.
     */
    TagDataParcelable blockPermaLock() throws RemoteException;

    /**
     * Uses the same layout as write: two strings, two ints, then the payload as a third string.
     * The payload is therefore sent as text, not as a byte array.
     */
    TagDataParcelable blockWrite(String tagId, String password, int memoryBank, int offset, String data) throws RemoteException;

    void deactivateBeep() throws RemoteException;

    /**
     * Returned as a raw int with no range check on either side, so the caller sees exactly what
     * the service wrote. Default gives 0.
     */
    int getBatteryLevel() throws RemoteException;

    String getBluetoothAddress() throws RemoteException;

    /**
     * A null array and an empty array stay distinct across the call, because writeStringArray
     * records a negative length for null and createStringArray turns that back into null.
     */
    String[] getConfiguredChannels() throws RemoteException;

    String getConfiguredRegulatoryRegion() throws RemoteException;

    String getFirmwareVersion() throws RemoteException;

    String getModelName() throws RemoteException;

    String getSerialNumber() throws RemoteException;

    /**
     * Uses code 1, the lowest user transaction code, so it falls inside the range where onTransact
     * enforces the token, like every other method here.
     */
    int getVersion() throws RemoteException;

    /**
     * Booleans travel as ints: onTransact writes 1 or 0, and the Proxy treats any nonzero value as
     * true.
     */
    boolean isCharging() throws RemoteException;

    boolean isReaderConnected() throws RemoteException;

    TagDataParcelable kill(String tagId, String killPassword) throws RemoteException;

    /**
     * The five permission ints follow the two strings in exactly this parameter order. Swapping
     * two of them in Proxy or onTransact would still compile and run, but each permission would be
     * applied to the wrong field.
     */
    TagDataParcelable lock(String tagId, String password, int killPasswordPermission, int accessPasswordPermission, int epcPermission, int tidPermission, int userPermission) throws RemoteException;

    TagDataParcelable read(String tagId, String password, int memoryBank, int offset, int length) throws RemoteException;

    /**
     * The region string goes before the channel array. The boolean answer comes back as an int, so
     * a service that writes 0 and the Default implementation look the same to the caller.
     */
    boolean setRegulatoryRegionAndChannels(String region, String[] channels) throws RemoteException;

    /**
     * The listener is sent as a binder, which gives the service a callback object that reaches
     * back into the client process. A null listener is sent as a null binder, and asInterface on
     * the service side turns it back into null. The three settings ints are passed through
     * unchanged.
     */
    void startInventory(IInventoryTagReadListener listener, int setting1, int setting2, int setting3) throws RemoteException;

    /**
     * Starts with the same layout as startInventory, then adds a typed array of operations. A null
     * array stays null through writeTypedArray and createTypedArray.
     */
    void startInventoryWithAccessOperations(IInventoryTagReadListener listener, int setting1, int setting2, int setting3, AccessOperationParcelable[] accessOperations) throws RemoteException;

    /**
     * Here the tag id string is written before the listener binder, the reverse of the inventory
     * calls, and onTransact reads them in that same order.
     */
    void startLocate(String tagId, ITagLocateListener listener) throws RemoteException;

    void stopInventory() throws RemoteException;

    void stopLocate() throws RemoteException;

    /**
     * Shares its argument layout with blockWrite. Only the transaction code, 3 versus 6, tells the
     * service which one to run.
     */
    TagDataParcelable write(String tagId, String password, int memoryBank, int offset, String data) throws RemoteException;

    /**
     * Static helpers that frame a nullable Parcelable with a presence marker, so the reader knows
     * whether an object body follows.
     */
    public static class _Parcel {
        /**
         * Reads the marker int first. Any nonzero value means an object body follows, and the
         * creator rebuilds it from the current position; 0 yields null and consumes nothing more.
         * The marker must be read before the body, or the creator would start reading at the
         * marker bytes.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * Writes 1 and then the object body, or a lone 0 for null, which is exactly what
         * readTypedObject expects. The flags are handed straight to writeToParcel.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    /**
     * Every call here does nothing and returns 0, false or null, and asBinder returns null. A
     * Default is therefore not backed by any Binder object and cannot be sent to another process.
     */
    public static class Default implements IRfidServiceV1 {
        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public int getVersion() throws RemoteException {
            return 0;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public void activateBeep() throws RemoteException {
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public TagDataParcelable blockErase(String tagId, String password, int memoryBank, int offset, int length) throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public TagDataParcelable blockPermaLock() throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public TagDataParcelable blockWrite(String tagId, String password, int memoryBank, int offset, String data) throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public void deactivateBeep() throws RemoteException {
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public int getBatteryLevel() throws RemoteException {
            return 0;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public String getBluetoothAddress() throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public String[] getConfiguredChannels() throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public String getConfiguredRegulatoryRegion() throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public String getFirmwareVersion() throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public String getModelName() throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public String getSerialNumber() throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public boolean isCharging() throws RemoteException {
            return false;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public boolean isReaderConnected() throws RemoteException {
            return false;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public TagDataParcelable kill(String tagId, String killPassword) throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public TagDataParcelable lock(String tagId, String password, int killPasswordPermission, int accessPasswordPermission, int epcPermission, int tidPermission, int userPermission) throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public TagDataParcelable read(String tagId, String password, int memoryBank, int offset, int length) throws RemoteException {
            return null;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public boolean setRegulatoryRegionAndChannels(String region, String[] channels) throws RemoteException {
            return false;
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public void startInventory(IInventoryTagReadListener listener, int setting1, int setting2, int setting3) throws RemoteException {
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public void startInventoryWithAccessOperations(IInventoryTagReadListener listener, int setting1, int setting2, int setting3, AccessOperationParcelable[] accessOperations) throws RemoteException {
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public void startLocate(String tagId, ITagLocateListener listener) throws RemoteException {
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public void stopInventory() throws RemoteException {
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public void stopLocate() throws RemoteException {
        }

        @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
        public TagDataParcelable write(String tagId, String password, int memoryBank, int offset, String data) throws RemoteException {
            return null;
        }

        /**
         * Returns null because Default owns no Binder, so anything that writes this object as a
         * strong interface would send a null binder.
         */
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Service-side base class. A concrete service extends Stub and implements the interface
     * methods, and the Binder framework delivers each incoming call to onTransact, which unpacks
     * it and calls those methods.
     */
    public static abstract class Stub extends Binder implements IRfidServiceV1 {
        /**
         * These codes are the wire contract between client and service, and they do not follow
         * declaration order. Each Proxy method passes its constant, and onTransact switches on the
         * same constants. Changing or reusing a number breaks calls with any peer that keeps the
         * other numbering, and nothing fails at compile time.
         */
        static final int TRANSACTION_activateBeep = 14;
        static final int TRANSACTION_blockErase = 7;
        static final int TRANSACTION_blockPermaLock = 8;
        static final int TRANSACTION_blockWrite = 6;
        static final int TRANSACTION_deactivateBeep = 15;
        static final int TRANSACTION_getBatteryLevel = 21;
        static final int TRANSACTION_getBluetoothAddress = 20;
        static final int TRANSACTION_getConfiguredChannels = 25;
        static final int TRANSACTION_getConfiguredRegulatoryRegion = 24;
        static final int TRANSACTION_getFirmwareVersion = 19;
        static final int TRANSACTION_getModelName = 18;
        static final int TRANSACTION_getSerialNumber = 17;
        /**
         * Code 1 equals IBinder.FIRST_CALL_TRANSACTION. The 25 codes cover 1 through 25 with no
         * gaps or duplicates, so all of them fall inside the range where onTransact enforces the
         * token.
         */
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_isCharging = 22;
        static final int TRANSACTION_isReaderConnected = 16;
        static final int TRANSACTION_kill = 5;
        static final int TRANSACTION_lock = 4;
        static final int TRANSACTION_read = 2;
        static final int TRANSACTION_setRegulatoryRegionAndChannels = 23;
        static final int TRANSACTION_startInventory = 9;
        static final int TRANSACTION_startInventoryWithAccessOperations = 10;
        static final int TRANSACTION_startLocate = 12;
        static final int TRANSACTION_stopInventory = 11;
        static final int TRANSACTION_stopLocate = 13;
        static final int TRANSACTION_write = 3;

        /**
         * Registering this object under the descriptor lets queryLocalInterface on the same Binder
         * return the object itself. That is what lets asInterface skip the Proxy for callers in
         * the same process.
         */
        public Stub() {
            attachInterface(this, IRfidServiceV1.DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and implements the interface, and otherwise a new Proxy that packs every call into
         * Parcels. With a local result, arguments go straight to the implementation as ordinary
         * Java references; with a Proxy, every call crosses the binder.
         */
        public static IRfidServiceV1 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(IRfidServiceV1.DESCRIPTOR);
            // The instanceof check covers a local object registered under the same descriptor that
            // does not implement this interface. Such a binder is wrapped in a Proxy instead of
            // being cast.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IRfidServiceV1)) {
                return new Proxy(binder);
            }
            return (IRfidServiceV1) queryLocalInterface;
        }

        /**
         * The Stub is its own Binder, so this returns itself; Proxy returns its remote handle
         * instead.
         */
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches one incoming call: code selects the method, data holds the token and
         * arguments, and reply receives the exception header followed by any result. Returning
         * true tells Binder the call was handled. Codes not listed here go to Binder.onTransact,
         * which returns false for codes it does not know.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry the interface token, so the check applies just to
            // that range; INTERFACE_TRANSACTION and the other system codes lie outside it.
            // Checking the token also moves the read position past it, so the first read in each
            // case lands on the first argument.
            if (code >= 1 && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(IRfidServiceV1.DESCRIPTOR);
            }
            // The interface transaction asks for the descriptor: reply with it after the switch.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                // Each case must read arguments in exactly the order the matching Proxy method
                // wrote them, since a Parcel has no field names. writeNoException must come before
                // the result, because the Proxy calls readException before it reads anything else.
                switch (code) {
                    case TRANSACTION_getVersion:
                        int version = getVersion();
                        reply.writeNoException();
                        reply.writeInt(version);
                        return true;
                    case TRANSACTION_read:
                        // Java evaluates the arguments left to right, so the five reads match
                        // tagId, password, memoryBank, offset and length as written by Proxy.read.
                        // For example, read("A", null, 1, 2, 6) arrives as the strings "A" and
                        // null, then the ints 1, 2 and 6.
                        TagDataParcelable read = read(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        // The flag 1 equals Parcelable.PARCELABLE_WRITE_RETURN_VALUE and tells
                        // writeToParcel the object is a return value. A null result is written as
                        // a single 0.
                        _Parcel.writeTypedObject(reply, read, 1);
                        return true;
                    case TRANSACTION_write:
                        TagDataParcelable write = write(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readString());
                        reply.writeNoException();
                        _Parcel.writeTypedObject(reply, write, 1);
                        return true;
                    case TRANSACTION_lock:
                        // Two strings, then five ints in the parameter order of lock. The reads
                        // carry no names, so position alone decides which permission each int
                        // becomes.
                        TagDataParcelable lock = lock(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        _Parcel.writeTypedObject(reply, lock, 1);
                        return true;
                    case TRANSACTION_kill:
                        TagDataParcelable kill = kill(data.readString(), data.readString());
                        reply.writeNoException();
                        _Parcel.writeTypedObject(reply, kill, 1);
                        return true;
                    case TRANSACTION_blockWrite:
                        TagDataParcelable blockWrite = blockWrite(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readString());
                        reply.writeNoException();
                        _Parcel.writeTypedObject(reply, blockWrite, 1);
                        return true;
                    case TRANSACTION_blockErase:
                        TagDataParcelable blockErase = blockErase(data.readString(), data.readString(), data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        _Parcel.writeTypedObject(reply, blockErase, 1);
                        return true;
                    case TRANSACTION_blockPermaLock:
                        TagDataParcelable blockPermaLock = blockPermaLock();
                        reply.writeNoException();
                        _Parcel.writeTypedObject(reply, blockPermaLock, 1);
                        return true;
                    case TRANSACTION_startInventory:
                        // readStrongBinder returns the client's callback binder, and
                        // IInventoryTagReadListener.Stub.asInterface wraps it so the service can
                        // call back into the client. The three ints after it are the settings, in
                        // order.
                        startInventory(IInventoryTagReadListener.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_startInventoryWithAccessOperations:
                        // createTypedArray rebuilds each element with
                        // AccessOperationParcelable.CREATOR, and returns null when the Proxy sent
                        // a null array.
                        startInventoryWithAccessOperations(IInventoryTagReadListener.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt(), data.readInt(), data.createTypedArray(AccessOperationParcelable.CREATOR));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_stopInventory:
                        stopInventory();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_startLocate:
                        // The string is read before the binder because Proxy.startLocate writes
                        // tagId first.
                        startLocate(data.readString(), ITagLocateListener.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_stopLocate:
                        stopLocate();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_activateBeep:
                        activateBeep();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_deactivateBeep:
                        deactivateBeep();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_isReaderConnected:
                        boolean isReaderConnected = isReaderConnected();
                        reply.writeNoException();
                        // The boolean is encoded as 1 or 0, and the Proxy treats any nonzero value
                        // as true.
                        reply.writeInt(isReaderConnected ? 1 : 0);
                        return true;
                    case TRANSACTION_getSerialNumber:
                        String serialNumber = getSerialNumber();
                        reply.writeNoException();
                        // writeString keeps null distinct from an empty string, so if the service
                        // returns null, the caller gets null.
                        reply.writeString(serialNumber);
                        return true;
                    case TRANSACTION_getModelName:
                        String modelName = getModelName();
                        reply.writeNoException();
                        reply.writeString(modelName);
                        return true;
                    case TRANSACTION_getFirmwareVersion:
                        String firmwareVersion = getFirmwareVersion();
                        reply.writeNoException();
                        reply.writeString(firmwareVersion);
                        return true;
                    case TRANSACTION_getBluetoothAddress:
                        String bluetoothAddress = getBluetoothAddress();
                        reply.writeNoException();
                        reply.writeString(bluetoothAddress);
                        return true;
                    case TRANSACTION_getBatteryLevel:
                        int batteryLevel = getBatteryLevel();
                        reply.writeNoException();
                        reply.writeInt(batteryLevel);
                        return true;
                    case TRANSACTION_isCharging:
                        boolean isCharging = isCharging();
                        reply.writeNoException();
                        reply.writeInt(isCharging ? 1 : 0);
                        return true;
                    case TRANSACTION_setRegulatoryRegionAndChannels:
                        // The channel array is rebuilt with createStringArray after the region
                        // string, matching the order the Proxy writes them.
                        boolean result = setRegulatoryRegionAndChannels(data.readString(), data.createStringArray());
                        reply.writeNoException();
                        reply.writeInt(result ? 1 : 0);
                        return true;
                    case TRANSACTION_getConfiguredRegulatoryRegion:
                        String configuredRegulatoryRegion = getConfiguredRegulatoryRegion();
                        reply.writeNoException();
                        reply.writeString(configuredRegulatoryRegion);
                        return true;
                    case TRANSACTION_getConfiguredChannels:
                        String[] configuredChannels = getConfiguredChannels();
                        reply.writeNoException();
                        // writeStringArray also handles a null array, which the Proxy's
                        // createStringArray returns as null.
                        reply.writeStringArray(configuredChannels);
                        return true;
                    default:
                        // Codes not listed above, including system transactions other than the
                        // interface query, fall through to Binder's own handling.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            // Reached only for INTERFACE_TRANSACTION. The descriptor written here is the answer a
            // remote caller gets when it asks this binder which interface it implements.
            reply.writeString(IRfidServiceV1.DESCRIPTOR);
            return true;
        }

        /**
         * Client-side implementation that asInterface returns for a binder in another process. It
         * holds no state beyond the remote handle and turns each method into one synchronous
         * transact call.
         */
        private static class Proxy implements IRfidServiceV1 {
            /**
             * The remote binder every call is sent through. It is set once in the constructor and
             * never replaced.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Not part of IRfidServiceV1. It answers locally from the constant, with no
             * transaction.
             */
            public String getInterfaceDescriptor() {
                return IRfidServiceV1.DESCRIPTOR;
            }

            /**
             * Pattern shared by every Proxy method: obtain two pooled Parcels, write the token and
             * arguments, transact with flags 0 so the call blocks until the service replies, call
             * readException, then read the result. Both Parcels are recycled in finally, so they
             * go back to the pool even when transact or readException throws. The return
             * expression inside try is evaluated before finally runs, so the result is read before
             * recycling.
             */
            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first in the request, because onTransact checks it
                    // before reading any argument.
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getVersion, data, reply, 0);
                    // If the service recorded an exception in the reply header, this rethrows it
                    // here and the int below is never read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public TagDataParcelable read(String tagId, String password, int memoryBank, int offset, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    data.writeString(tagId);
                    data.writeString(password);
                    data.writeInt(memoryBank);
                    data.writeInt(offset);
                    data.writeInt(length);
                    // Flags 0 makes this a two-way call, so the reply is filled in by the time
                    // transact returns. If the remote process has died, transact throws a
                    // RemoteException.
                    this.mRemote.transact(TRANSACTION_read, data, reply, 0);
                    reply.readException();
                    // readTypedObject returns null when the service wrote a 0 marker, so callers
                    // must handle a null tag result.
                    return (TagDataParcelable) _Parcel.readTypedObject(reply, TagDataParcelable.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public TagDataParcelable write(String tagId, String password, int memoryBank, int offset, String dataToWrite) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    data.writeString(tagId);
                    data.writeString(password);
                    data.writeInt(memoryBank);
                    data.writeInt(offset);
                    // The payload is written last, after the two ints, matching the final
                    // readString in the write case of onTransact.
                    data.writeString(dataToWrite);
                    this.mRemote.transact(TRANSACTION_write, data, reply, 0);
                    reply.readException();
                    return (TagDataParcelable) _Parcel.readTypedObject(reply, TagDataParcelable.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public TagDataParcelable lock(String tagId, String password, int killPasswordPermission, int accessPasswordPermission, int epcPermission, int tidPermission, int userPermission) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    data.writeString(tagId);
                    data.writeString(password);
                    // These five writes must stay in this order, because onTransact reads the ints
                    // by position into the matching parameters of lock.
                    data.writeInt(killPasswordPermission);
                    data.writeInt(accessPasswordPermission);
                    data.writeInt(epcPermission);
                    data.writeInt(tidPermission);
                    data.writeInt(userPermission);
                    this.mRemote.transact(TRANSACTION_lock, data, reply, 0);
                    reply.readException();
                    return (TagDataParcelable) _Parcel.readTypedObject(reply, TagDataParcelable.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public TagDataParcelable kill(String tagId, String killPassword) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    data.writeString(tagId);
                    // Only the tag id and the kill password are sent; there is no memory bank,
                    // offset or length in this request.
                    data.writeString(killPassword);
                    this.mRemote.transact(TRANSACTION_kill, data, reply, 0);
                    reply.readException();
                    return (TagDataParcelable) _Parcel.readTypedObject(reply, TagDataParcelable.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public TagDataParcelable blockWrite(String tagId, String password, int memoryBank, int offset, String dataToWrite) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    data.writeString(tagId);
                    data.writeString(password);
                    data.writeInt(memoryBank);
                    data.writeInt(offset);
                    data.writeString(dataToWrite);
                    this.mRemote.transact(TRANSACTION_blockWrite, data, reply, 0);
                    reply.readException();
                    return (TagDataParcelable) _Parcel.readTypedObject(reply, TagDataParcelable.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public TagDataParcelable blockErase(String tagId, String password, int memoryBank, int offset, int length) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    data.writeString(tagId);
                    data.writeString(password);
                    data.writeInt(memoryBank);
                    data.writeInt(offset);
                    data.writeInt(length);
                    this.mRemote.transact(TRANSACTION_blockErase, data, reply, 0);
                    reply.readException();
                    return (TagDataParcelable) _Parcel.readTypedObject(reply, TagDataParcelable.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public TagDataParcelable blockPermaLock() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    // Sends only the token, so the request carries no tag id or any other
                    // argument.
                    this.mRemote.transact(TRANSACTION_blockPermaLock, data, reply, 0);
                    reply.readException();
                    return (TagDataParcelable) _Parcel.readTypedObject(reply, TagDataParcelable.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public void startInventory(IInventoryTagReadListener listener, int setting1, int setting2, int setting3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    // writeStrongInterface sends the listener's binder, or a null binder for a
                    // null listener. Because a binder is sent, the service can keep it and call it
                    // after this method returns.
                    data.writeStrongInterface(listener);
                    data.writeInt(setting1);
                    data.writeInt(setting2);
                    data.writeInt(setting3);
                    this.mRemote.transact(TRANSACTION_startInventory, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public void startInventoryWithAccessOperations(IInventoryTagReadListener listener, int setting1, int setting2, int setting3, AccessOperationParcelable[] accessOperations) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    data.writeStrongInterface(listener);
                    data.writeInt(setting1);
                    data.writeInt(setting2);
                    data.writeInt(setting3);
                    // Flag 0 writes each element as an ordinary value. A null array is written
                    // with a negative length and comes back as null.
                    data.writeTypedArray(accessOperations, 0);
                    this.mRemote.transact(TRANSACTION_startInventoryWithAccessOperations, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public void stopInventory() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    // Blocks until the service has run stopInventory and replied, because flags 0
                    // makes the call two-way.
                    this.mRemote.transact(TRANSACTION_stopInventory, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public void startLocate(String tagId, ITagLocateListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    data.writeString(tagId);
                    // The listener goes after the tag id here. Swapping these two writes would
                    // make onTransact read a binder where it expects a string.
                    data.writeStrongInterface(listener);
                    this.mRemote.transact(TRANSACTION_startLocate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public void stopLocate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_stopLocate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public void activateBeep() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_activateBeep, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public void deactivateBeep() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_deactivateBeep, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public boolean isReaderConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    // Starts as false and becomes true only on a nonzero reply int, so any nonzero
                    // value counts as true, not just 1.
                    boolean result = false;
                    this.mRemote.transact(TRANSACTION_isReaderConnected, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public String getSerialNumber() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getSerialNumber, data, reply, 0);
                    reply.readException();
                    // May return null when the service returned null, since writeString and
                    // readString carry null through.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public String getModelName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getModelName, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public String getFirmwareVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getFirmwareVersion, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public String getBluetoothAddress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getBluetoothAddress, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public int getBatteryLevel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getBatteryLevel, data, reply, 0);
                    reply.readException();
                    // Returned unchanged; no conversion or bounds check happens on this side.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public boolean isCharging() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    boolean result = false;
                    this.mRemote.transact(TRANSACTION_isCharging, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public boolean setRegulatoryRegionAndChannels(String region, String[] channels) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    data.writeString(region);
                    // The array goes after the region string, and a null array stays null on the
                    // service side.
                    data.writeStringArray(channels);
                    boolean result = false;
                    this.mRemote.transact(TRANSACTION_setRegulatoryRegionAndChannels, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public String getConfiguredRegulatoryRegion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getConfiguredRegulatoryRegion, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.evdazo.android.commons.addon.rfid.v1.IRfidServiceV1
            public String[] getConfiguredChannels() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRfidServiceV1.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getConfiguredChannels, data, reply, 0);
                    reply.readException();
                    // createStringArray returns null when the service wrote a null array, and
                    // otherwise a new array built from the reply.
                    return reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
