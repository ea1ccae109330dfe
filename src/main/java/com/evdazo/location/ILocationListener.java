/*
 * Defines a binder interface through which a location listener reports its name and location
 * updates across processes. On the calling side, Proxy writes the interface token and arguments
 * into a Parcel and sends a numbered transaction. On the receiving side, Stub.onTransact checks
 * the token, reads the arguments back and dispatches to the matching method. _Parcel writes a 1/0
 * presence flag before each Location so that null can be passed. Default is a do-nothing
 * implementation.
 */
package com.evdazo.location;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ILocationListener extends IInterface
{
  public static abstract class Stub extends Binder implements ILocationListener
  {
    /**
     * attachInterface registers this object under DESCRIPTOR, so asInterface in the same process
     * gets the object back directly instead of a Proxy.
     */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A binder owned by this process returns its local object, so calls
     * skip marshalling. A binder from another process is wrapped in a new Proxy on each call.
     */
    public static ILocationListener asInterface(IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof ILocationListener))) {
        return ((ILocationListener)iin);
      }
      return (new com.evdazo.location.ILocationListener.Stub.Proxy(
        obj));
    }

    @Override public IBinder asBinder()
    {
      return this;
    }

    /**
     * For codes in the call range, enforceInterface checks the token that Proxy wrote with
     * writeInterfaceToken. INTERFACE_TRANSACTION is answered with the descriptor. Codes this
     * interface does not know fall through to Binder's own handling. Returning true tells the
     * caller the transaction was handled.
     */
    @Override public boolean onTransact(int code,Parcel data,Parcel reply,
      int flags) throws RemoteException
    {
      String descriptor = DESCRIPTOR;
      if (code>=IBinder.FIRST_CALL_TRANSACTION&&code<=IBinder.
        LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch(code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
      }
      switch (code)
      {
        case TRANSACTION_getName:
        {
          String _result = this.getName();
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_onLastLocationUpdate:
        {
          android.location.Location _arg0;
          // The argument is null when the sender wrote flag 0 for a null Location.
          _arg0 = _Parcel.readTypedObject(data,android.location.Location.CREATOR);
          this.onLastLocationUpdate(_arg0);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_onBestLocationUpdate:
        {
          android.location.Location _arg0;
          _arg0 = _Parcel.readTypedObject(data,android.location.Location.CREATOR);
          this.onBestLocationUpdate(_arg0);
          reply.writeNoException();
          break;
        }
        default:
        {
          return super.onTransact(code,data,reply,flags);
        }
      }
      return true;
    }

    /**
     * Each call obtains a request and a reply Parcel and transacts with flags 0, so the call waits
     * for the reply. readException rethrows an exception written by the remote side. Both parcels
     * are recycled in finally, even when the call throws.
     */
    private static class Proxy implements ILocationListener
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }

      @Override public IBinder asBinder()
      {
        return mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      @Override public String getName() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getName, _data, _reply, 0);
          // The read order mirrors the Stub side, which writes writeNoException first and then the
          // string.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public void onLastLocationUpdate(android.location.Location location) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, location, 0);
          mRemote.transact(Stub.TRANSACTION_onLastLocationUpdate, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public void onBestLocationUpdate(android.location.Location location) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, location, 0);
          mRemote.transact(Stub.TRANSACTION_onBestLocationUpdate, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Both sides must agree on these offsets from FIRST_CALL_TRANSACTION; reordering them makes a
     * peer built with the old order call the wrong method.
     */
    static final int TRANSACTION_getName = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onLastLocationUpdate = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onBestLocationUpdate = (IBinder.FIRST_CALL_TRANSACTION + 2);
  }
  public static class _Parcel {

    /**
     * Reads the int flag first: a nonzero flag means an object follows and the creator builds it,
     * while 0 means null. It must stay paired with writeTypedObject.
     */
    private static <T> T readTypedObject(
        Parcel parcel,
        Parcelable.Creator<T> c) {
      if (parcel.readInt() != 0) {
          return c.createFromParcel(parcel);
      } else {
          return null;
      }
    }

          /**
           * Writes 1 followed by the object's fields, or 0 alone for null, matching what
           * readTypedObject expects.
           */
          private static <T extends Parcelable> void writeTypedObject(
                  Parcel parcel, T value, int parcelableFlags) {
              if (value != null) {
                  parcel.writeInt(1);
                  value.writeToParcel(parcel, parcelableFlags);
              } else {
                  parcel.writeInt(0);
              }
          }
  }
  /**
   * Interface token that both the Proxy and the Stub must share; a mismatch makes enforceInterface
   * reject the call.
   */
  public static final String DESCRIPTOR = "com.evdazo.location.ILocationListener";

  /**
   * return the name of the IPC service
   */
  public String getName() throws RemoteException;

  public void onLastLocationUpdate(android.location.Location location) throws RemoteException;

  public void onBestLocationUpdate(android.location.Location location) throws RemoteException;

  /**
   * A getName call here returns null, the update calls do nothing and asBinder returns null, so
   * this object cannot be sent over binder.
   */
  public static class Default implements ILocationListener
  {
    @Override public String getName() throws RemoteException
    {
      return null;
    }

    @Override public void onLastLocationUpdate(android.location.Location location) throws RemoteException
    {
    }

    @Override public void onBestLocationUpdate(android.location.Location location) throws RemoteException
    {
    }

    @Override public IBinder asBinder() {
      return null;
    }
  }
}
