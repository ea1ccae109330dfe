/*
 * Defines a binder interface through which a client registers an ILocationListener with a location
 * provider in another process, unregisters it, and asks for a satellite count and location manager
 * availability. Proxy sends each method as a numbered transaction, and Stub.onTransact unpacks and
 * dispatches it. The listener travels as a binder, so the provider gets back an object it can use
 * to call the client's onLastLocationUpdate and onBestLocationUpdate. The optional configuration
 * is sent with a 1/0 presence flag through _Parcel.
 */
package com.evdazo.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ILocationProvider extends IInterface
{
  public static abstract class Stub extends Binder implements ILocationProvider
  {
    public Stub()
    {
      // attachInterface registers this object under DESCRIPTOR, so asInterface in the owning
      // process returns this object without a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null, a local binder returns its own object, and a remote binder is
     * wrapped in a new Proxy on each call.
     */
    public static ILocationProvider asInterface(IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof ILocationProvider))) {
        return ((ILocationProvider)iin);
      }
      return (new com.evdazo.location.ILocationProvider.Stub.Proxy(
        obj));
    }

    @Override public IBinder asBinder()
    {
      return this;
    }

    /**
     * Calls whose codes fall in the call range must carry DESCRIPTOR as their token, or
     * enforceInterface rejects them. INTERFACE_TRANSACTION returns the descriptor, and codes not
     * listed here go to Binder's default handling.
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
        case TRANSACTION_requestLocationUpdates:
        {
          ILocationListener _arg0;
          // The listener arrives as a binder and is turned back into an ILocationListener. In a
          // different process this is a new Proxy pointing back to the caller, so two calls for
          // one listener yield distinct objects, and only their asBinder() values identify the
          // same listener.
          _arg0 = ILocationListener.Stub.asInterface(data.readStrongBinder());
          com.evdazo.location.LocationProviderConfigParcelable _arg1;
          // config is null when the caller passed a null configuration, because the flag was
          // written as 0.
          _arg1 = _Parcel.readTypedObject(data,com.evdazo.location.LocationProviderConfigParcelable.CREATOR);
          this.requestLocationUpdates(_arg0,
            _arg1);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_removeLocationUpdates:
        {
          ILocationListener _arg0;
          _arg0 = ILocationListener.Stub.asInterface(data.readStrongBinder());
          this.removeLocationUpdates(_arg0);
          reply.writeNoException();
          break;
        }
        case TRANSACTION_getSatCount:
        {
          int _result = this.getSatCount();
          reply.writeNoException();
          reply.writeInt(_result);
          break;
        }
        case TRANSACTION_isLocationManagerAvailable:
        {
          boolean _result = this.isLocationManagerAvailable();
          reply.writeNoException();
          // The boolean travels as an int, 1 for true and 0 for false; the Proxy side treats any
          // nonzero value as true.
          reply.writeInt(((_result)?(1):(0)));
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
     * Each method obtains two Parcels, writes the token and arguments, makes a call with flags 0
     * that waits for the reply, rethrows any remote exception through readException, and recycles
     * both Parcels in finally.
     */
    private static class Proxy implements ILocationProvider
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

      @Override public void requestLocationUpdates(ILocationListener listener,
        com.evdazo.location.LocationProviderConfigParcelable
        config) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // writeStrongInterface sends the listener's binder rather than a copy, which lets the
          // provider call the listener later. A null listener is sent as a null binder and arrives
          // as null.
          _data.writeStrongInterface(listener);
          // The configuration goes after the listener, in the same order that Stub reads them.
          _Parcel.writeTypedObject(_data, config, 0);
          mRemote.transact(Stub.
            TRANSACTION_requestLocationUpdates, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public void removeLocationUpdates(ILocationListener listener) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(listener);
          mRemote.transact(Stub.
            TRANSACTION_removeLocationUpdates, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public int getSatCount() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getSatCount, _data, _reply, 0);
          _reply.readException();
          // Read only after readException, matching the Stub's writeNoException followed by
          // writeInt.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public boolean isLocationManagerAvailable() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_isLocationManagerAvailable, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * The offsets from FIRST_CALL_TRANSACTION define the wire protocol; both peers must number the
     * four methods identically.
     */
    static final int TRANSACTION_requestLocationUpdates = (IBinder.
      FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_removeLocationUpdates = (IBinder.
      FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getSatCount = (IBinder.FIRST_CALL_TRANSACTION
       + 2);
    static final int TRANSACTION_isLocationManagerAvailable = (IBinder.
      FIRST_CALL_TRANSACTION + 3);
  }

  public static class _Parcel {

    /**
     * A nonzero flag means a configuration follows and the creator builds it; a zero flag gives
     * null.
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
     * Writes 1 followed by the object, or 0 alone for null, so that readTypedObject can tell the
     * two cases apart.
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
   * Token checked by Stub.onTransact for every call from Proxy; both ends must use the same
   * string.
   */
  public static final String DESCRIPTOR = "com.evdazo.location.ILocationProvider";

  public void requestLocationUpdates(ILocationListener listener,
      LocationProviderConfigParcelable config) throws RemoteException;

  public void removeLocationUpdates(ILocationListener listener) throws RemoteException;

  public int getSatCount() throws RemoteException;

  public boolean isLocationManagerAvailable() throws RemoteException;

  /**
   * A request or removal does nothing here, the satellite count is 0, the location manager reports
   * as unavailable, and asBinder returns null.
   */
  public static class Default implements ILocationProvider
  {
    @Override public void requestLocationUpdates(ILocationListener listener,
      com.evdazo.location.LocationProviderConfigParcelable
      config) throws RemoteException
    {
    }

    @Override public void removeLocationUpdates(ILocationListener listener) throws RemoteException
    {
    }

    @Override public int getSatCount() throws RemoteException
    {
      return 0;
    }

    @Override public boolean isLocationManagerAvailable() throws RemoteException
    {
      return false;
    }

    @Override public IBinder asBinder() {
      return null;
    }
  }
}
