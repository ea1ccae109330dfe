/*
 * Defines a cross-process interface for a text-to-speech add-on and the Binder code that carries
 * its calls from one process to another. A caller gets an IMclTTSAddonV1 from Stub.asInterface. In
 * the same process that is the implementing Stub itself; otherwise it is a Proxy that writes the
 * interface token and the arguments into a Parcel, sends them under a numbered transaction, and
 * reads back an exception header and then the result. On the serving side, Stub.onTransact checks
 * the token and switches on the transaction number. It reads the arguments in the order the Proxy
 * wrote them, calls the subclass's method and writes the result. Both sides share the TRANSACTION_
 * numbers, the descriptor string, the 1/0 boolean encoding and the _Parcel presence flag, so a
 * change to any of these must be made on both sides together. Default supplies a do-nothing
 * implementation whose methods return false, 0 or null.
 */
package com.evdazo.android.commons.addon.voice.tts.v1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.evdazo.android.commons.addon.common.v1.IMclFileLocationProxy;
import com.evdazo.android.commons.addon.common.v1.IMclLicenseServiceProxy;
import com.evdazo.android.commons.addon.common.v1.IMclParameterServiceProxy;
import com.evdazo.android.commons.addon.common.v1.IMclVoiceSite;
import com.evdazo.android.commons.extensions.v1.ExecutionResult;
import com.evdazo.android.commons.extensions.v1.InstructionDescriptor;
import com.evdazo.android.commons.extensions.v1.ParcelableInstruction;

/**
 * Every method declares RemoteException because a Proxy call can fail in transport; when
 * asInterface returns a local Stub, calls are plain Java calls and no Parcel is built.
 */
public interface IMclTTSAddonV1
  extends IInterface
{
  /**
   * The token every request carries and the name the Stub registers itself under. Each literal
   * copy of this string in Stub and Proxy must match it character for character, or
   * enforceInterface on the receiving side throws SecurityException and the call fails.
   */
  public static final String DESCRIPTOR = "com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1";
  
  /**
   * Takes no arguments over the wire. Like every boolean result here, it travels as an int that
   * the Proxy turns back into true for any nonzero value and false for 0.
   */
  public abstract boolean Initialize()
    throws RemoteException;
  
  /**
   * The interpreter value crosses as a 64-bit long via writeLong and readLong and reaches the
   * implementation unchanged; the transport code never inspects it.
   */
  public abstract void OnInterpreterAttach(long interpreter)
    throws RemoteException;
  
  public abstract void OnInterpreterDetach(long interpreter)
    throws RemoteException;
  
  public abstract void OnProjectEnding()
    throws RemoteException;
  
  public abstract void OnProjectStarting()
    throws RemoteException;
  
  /**
   * Only the service's binder crosses the process boundary; the receiving Stub rebuilds a callable
   * object from it with IMclFileLocationProxy.Stub.asInterface.
   */
  public abstract void SetFileLocationService(IMclFileLocationProxy service)
    throws RemoteException;
  
  public abstract void SetLicenseService(IMclLicenseServiceProxy service)
    throws RemoteException;
  
  public abstract void SetParameterService(IMclParameterServiceProxy service)
    throws RemoteException;
  
  public abstract void SetVoiceSite(IMclVoiceSite site)
    throws RemoteException;
  
  /**
   * Both strings are written name first and value second, and the Stub reads them back in that
   * order.
   */
  public abstract boolean addStyle(String name, String value)
    throws RemoteException;
  
  public abstract boolean enable(boolean enabled)
    throws RemoteException;
  
  /**
   * A null instruction is allowed on the wire: _Parcel writes a single 0 flag for it and the
   * serving side receives null.
   */
  public abstract ExecutionResult execute(ParcelableInstruction instruction)
    throws RemoteException;
  
  public abstract String getLanguage()
    throws RemoteException;
  
  public abstract int getMclPitch()
    throws RemoteException;
  
  public abstract int getMclSpeed()
    throws RemoteException;
  
  public abstract String getName()
    throws RemoteException;
  
  /**
   * The name is sent as a Parcel string and the returned string is read back with readString, so a
   * null value passes through in either direction.
   */
  public abstract String getNamedVariable(String name)
    throws RemoteException;
  
  public abstract String getPhoneticsSubstitutionFile()
    throws RemoteException;
  
  public abstract int getPitch()
    throws RemoteException;
  
  public abstract int getRate()
    throws RemoteException;
  
  public abstract int getSpellingSilence()
    throws RemoteException;
  
  public abstract int getStreamType()
    throws RemoteException;
  
  public abstract int getTimbre()
    throws RemoteException;
  
  public abstract int getVersion()
    throws RemoteException;
  
  public abstract int getVolume()
    throws RemoteException;
  
  public abstract boolean hasPrompts()
    throws RemoteException;
  
  public abstract boolean isEnabled()
    throws RemoteException;
  
  public abstract boolean isPaused()
    throws RemoteException;
  
  public abstract boolean isValid()
    throws RemoteException;
  
  /**
   * The option int is passed through untouched; the transport attaches no meaning to its values.
   */
  public abstract boolean killOutput(int option)
    throws RemoteException;
  
  public abstract int loadPhonetics()
    throws RemoteException;
  
  public abstract void onAudioSourceChange(int audioSource)
    throws RemoteException;
  
  public abstract void pause()
    throws RemoteException;
  
  /**
   * The text goes first, then the four flags as separate 1/0 ints in parameter order, so option1
   * is always the first int after the string.
   */
  public abstract boolean promptOut(String text, boolean option1, boolean option2, boolean option3, boolean option4)
    throws RemoteException;
  
  public abstract boolean queueEcho(String text)
    throws RemoteException;
  
  /**
   * Sent with writeStringArray and rebuilt with createStringArray, so a null array comes back as
   * null and an empty array as an empty array.
   */
  public abstract String[] registeredNamedVariables()
    throws RemoteException;
  
  public abstract void resetOutput()
    throws RemoteException;
  
  public abstract void resetStyles()
    throws RemoteException;
  
  public abstract void resume()
    throws RemoteException;
  
  public abstract boolean sayAgain()
    throws RemoteException;
  
  public abstract boolean setLanguage(String language)
    throws RemoteException;
  
  public abstract boolean setMclPitch(int value)
    throws RemoteException;
  
  public abstract boolean setMclSpeed(int value)
    throws RemoteException;
  
  public abstract boolean setNamedVariable(String name, String value)
    throws RemoteException;
  
  /**
   * The callback is sent as a strong binder; on the serving side it arrives wrapped by
   * IMclTTSNotify.Stub.asInterface, so the implementation calls back through Binder when the
   * caller lives in another process.
   */
  public abstract void setNotifyCallback(IMclTTSNotify callback)
    throws RemoteException;
  
  public abstract boolean setPhoneticsSubstitutionFile(String path)
    throws RemoteException;
  
  public abstract boolean setPitch(int value)
    throws RemoteException;
  
  public abstract boolean setRate(int value)
    throws RemoteException;
  
  public abstract boolean setSpellingSilence(int value)
    throws RemoteException;
  
  public abstract boolean setTimbre(int value)
    throws RemoteException;
  
  public abstract boolean setVolume(int value)
    throws RemoteException;
  
  /**
   * The array is written with writeTypedArray and read with createTypedArray, so each element
   * keeps its own presence flag and null elements survive the round trip.
   */
  public abstract InstructionDescriptor[] supportedInstructions()
    throws RemoteException;
  
  /**
   * The receiving end: an implementation extends Stub, fills in the interface methods, and hands
   * the Stub to other processes as an IBinder. Incoming transactions reach onTransact, which maps
   * each number to one interface method.
   */
  public static abstract class Stub
    extends Binder
    implements IMclTTSAddonV1
  {
    /**
     * Wire codes for each method. Each value must be unique, between 1 and 16777215, and the same
     * as in any peer. Proxy and onTransact both use these constants, so renumbering here still
     * leaves this side out of step with peers built against the old numbers.
     */
    static final int TRANSACTION_Initialize = 6;
    static final int TRANSACTION_OnInterpreterAttach = 16;
    static final int TRANSACTION_OnInterpreterDetach = 17;
    static final int TRANSACTION_OnProjectEnding = 15;
    static final int TRANSACTION_OnProjectStarting = 14;
    static final int TRANSACTION_SetFileLocationService = 7;
    static final int TRANSACTION_SetLicenseService = 9;
    static final int TRANSACTION_SetParameterService = 8;
    static final int TRANSACTION_SetVoiceSite = 10;
    static final int TRANSACTION_addStyle = 26;
    static final int TRANSACTION_enable = 18;
    static final int TRANSACTION_execute = 3;
    static final int TRANSACTION_getLanguage = 31;
    static final int TRANSACTION_getMclPitch = 47;
    static final int TRANSACTION_getMclSpeed = 43;
    static final int TRANSACTION_getName = 2;
    static final int TRANSACTION_getNamedVariable = 11;
    static final int TRANSACTION_getPhoneticsSubstitutionFile = 34;
    static final int TRANSACTION_getPitch = 45;
    static final int TRANSACTION_getRate = 41;
    static final int TRANSACTION_getSpellingSilence = 51;
    static final int TRANSACTION_getStreamType = 38;
    static final int TRANSACTION_getTimbre = 49;
    static final int TRANSACTION_getVersion = 1;
    static final int TRANSACTION_getVolume = 39;
    static final int TRANSACTION_hasPrompts = 21;
    static final int TRANSACTION_isEnabled = 19;
    static final int TRANSACTION_isPaused = 20;
    static final int TRANSACTION_isValid = 30;
    static final int TRANSACTION_killOutput = 24;
    static final int TRANSACTION_loadPhonetics = 35;
    static final int TRANSACTION_onAudioSourceChange = 36;
    static final int TRANSACTION_pause = 28;
    static final int TRANSACTION_promptOut = 25;
    static final int TRANSACTION_queueEcho = 22;
    static final int TRANSACTION_registeredNamedVariables = 5;
    static final int TRANSACTION_resetOutput = 37;
    static final int TRANSACTION_resetStyles = 27;
    static final int TRANSACTION_resume = 29;
    static final int TRANSACTION_sayAgain = 23;
    static final int TRANSACTION_setLanguage = 32;
    static final int TRANSACTION_setMclPitch = 48;
    static final int TRANSACTION_setMclSpeed = 44;
    static final int TRANSACTION_setNamedVariable = 12;
    static final int TRANSACTION_setNotifyCallback = 13;
    static final int TRANSACTION_setPhoneticsSubstitutionFile = 33;
    static final int TRANSACTION_setPitch = 46;
    static final int TRANSACTION_setRate = 42;
    static final int TRANSACTION_setSpellingSilence = 52;
    static final int TRANSACTION_setTimbre = 50;
    static final int TRANSACTION_setVolume = 40;
    /**
     * The 52 numbers above run from 1 to 52 with each used once, so a new method can take 53
     * without renumbering anything a peer already relies on.
     */
    static final int TRANSACTION_supportedInstructions = 4;
    
    /**
     * attachInterface ties this object to the descriptor, so queryLocalInterface on this binder
     * returns the Stub itself; that is what lets asInterface skip the Proxy for callers in the
     * same process.
     */
    public Stub()
    {
      attachInterface(this, "com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
    }
    
    /**
     * Turns a raw IBinder into something callable. A null binder gives null; a binder owned by
     * this process gives back its own Stub with no marshalling; any other binder is wrapped in a
     * new Proxy.
     */
    public static IMclTTSAddonV1 asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
      // The instanceof test guards against a local object that registered the same descriptor but
      // does not implement this interface; such a binder falls through to the Proxy path.
      if ((localInterface != null) && ((localInterface instanceof IMclTTSAddonV1))) {
        return (IMclTTSAddonV1)localInterface;
      }
      // A fresh Proxy is built on every call and nothing is cached, so two calls with the same
      // binder give two Proxy objects that share one mRemote.
      return new Proxy(binder);
    }
    
    /**
     * The Stub is its own binder, so passing it through writeStrongInterface sends this object,
     * and the peer's asInterface wraps it in a Proxy.
     */
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Decodes one incoming call and returns true when the code was handled here. The reads for
     * each case must mirror, type for type and in order, the writes in the matching Proxy method;
     * a mismatch corrupts later reads rather than failing cleanly.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Only codes in the user range 1 through IBinder.LAST_CALL_TRANSACTION must carry the token.
      // System codes such as INTERFACE_TRANSACTION lie outside it, so a peer can ask for the
      // descriptor without writing one.
      if ((code >= 1) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
        data.enforceInterface("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
      }
      // The cases are matched by number, not position, so their order in the switch does not
      // matter.
      switch (code)
      {
      // Unknown numbers go to Binder.onTransact, which serves the framework's own codes and
      // returns false for anything else, so a call from a peer with a newer method list is not
      // silently dispatched to the wrong method.
      default: 
        return super.onTransact(code, data, reply, flags);
      // This reply holds only the descriptor string, with no exception header before it, because
      // framework code reads it directly rather than through a Proxy method.
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
        return true;
      case TRANSACTION_setSpellingSilence: 
      {
        // Reads the one int argument and passes it on unchanged; writeNoException is reached only
        // after the method returns, so a call that throws never writes a result int.
        boolean result = setSpellingSilence(data.readInt());
        reply.writeNoException();
        // Booleans go out as 1 or 0; the Proxy side reads any nonzero int as true.
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getSpellingSilence: 
      {
        int result = getSpellingSilence();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_setTimbre: 
      {
        boolean result = setTimbre(data.readInt());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getTimbre: 
      {
        int result = getTimbre();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_setMclPitch: 
      {
        boolean result = setMclPitch(data.readInt());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getMclPitch: 
      {
        int result = getMclPitch();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_setPitch: 
      {
        boolean result = setPitch(data.readInt());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getPitch: 
      {
        int result = getPitch();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_setMclSpeed: 
      {
        boolean result = setMclSpeed(data.readInt());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getMclSpeed: 
      {
        int result = getMclSpeed();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_setRate: 
      {
        boolean result = setRate(data.readInt());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getRate: 
      {
        int result = getRate();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_setVolume: 
      {
        boolean result = setVolume(data.readInt());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getVolume: 
      {
        int result = getVolume();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      // The stream type is forwarded as a plain int; the transport attaches no meaning to its
      // values.
      case TRANSACTION_getStreamType: 
      {
        int result = getStreamType();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      // Void methods reply with only the exception header, which matches the Proxy reading nothing
      // after readException.
      case TRANSACTION_resetOutput: 
        resetOutput();
        reply.writeNoException();
        return true;
      case TRANSACTION_onAudioSourceChange: 
        onAudioSourceChange(data.readInt());
        reply.writeNoException();
        return true;
      case TRANSACTION_loadPhonetics: 
      {
        int result = loadPhonetics();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_getPhoneticsSubstitutionFile: 
      {
        String result = getPhoneticsSubstitutionFile();
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      case TRANSACTION_setPhoneticsSubstitutionFile: 
      {
        // A null path written by the Proxy comes back from readString as null and is handed on as
        // such.
        boolean result = setPhoneticsSubstitutionFile(data.readString());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_setLanguage: 
      {
        boolean result = setLanguage(data.readString());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getLanguage: 
      {
        String result = getLanguage();
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      case TRANSACTION_isValid: 
      {
        boolean result = isValid();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_resume: 
        resume();
        reply.writeNoException();
        return true;
      case TRANSACTION_pause: 
        pause();
        reply.writeNoException();
        return true;
      case TRANSACTION_resetStyles: 
        resetStyles();
        reply.writeNoException();
        return true;
      case TRANSACTION_addStyle: 
      {
        // Java evaluates arguments from left to right, so the first readString yields the name and
        // the second the value, matching the Proxy's write order.
        boolean result = addStyle(data.readString(), data.readString());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_promptOut: 
      {
        // Left-to-right evaluation maps the four ints to option1 through option4; for example,
        // flags true, false, false, true arrive as ints 1, 0, 0, 1 and any nonzero int becomes
        // true.
        boolean result = promptOut(data.readString(), data.readInt() != 0, data.readInt() != 0, data.readInt() != 0, data.readInt() != 0);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_killOutput: 
      {
        boolean result = killOutput(data.readInt());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_sayAgain: 
      {
        boolean result = sayAgain();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_queueEcho: 
      {
        boolean result = queueEcho(data.readString());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_hasPrompts: 
      {
        boolean result = hasPrompts();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_isPaused: 
      {
        boolean result = isPaused();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_isEnabled: 
      {
        boolean result = isEnabled();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_enable: 
      {
        // The Proxy sends enabled as 1 or 0, and the comparison with 0 turns it back into a
        // boolean.
        boolean result = enable(data.readInt() != 0);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_OnInterpreterDetach: 
        // Detach and attach both read a single long, the same width the Proxy writes with
        // writeLong.
        OnInterpreterDetach(data.readLong());
        reply.writeNoException();
        return true;
      case TRANSACTION_OnInterpreterAttach: 
        OnInterpreterAttach(data.readLong());
        reply.writeNoException();
        return true;
      case TRANSACTION_OnProjectEnding: 
        OnProjectEnding();
        reply.writeNoException();
        return true;
      case TRANSACTION_OnProjectStarting: 
        OnProjectStarting();
        reply.writeNoException();
        return true;
      case TRANSACTION_setNotifyCallback: 
        // readStrongBinder yields whatever binder the caller sent, and the notify type's own
        // Stub.asInterface wraps it for use in this process.
        setNotifyCallback(IMclTTSNotify.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case TRANSACTION_setNamedVariable: 
      {
        boolean result = setNamedVariable(data.readString(), data.readString());
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getNamedVariable: 
      {
        String result = getNamedVariable(data.readString());
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      case TRANSACTION_SetVoiceSite: 
        // Each of these setters receives a binder and converts it with the asInterface of the
        // matching service type before handing it to the implementation.
        SetVoiceSite(IMclVoiceSite.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case TRANSACTION_SetLicenseService: 
        SetLicenseService(IMclLicenseServiceProxy.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case TRANSACTION_SetParameterService: 
        SetParameterService(IMclParameterServiceProxy.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case TRANSACTION_SetFileLocationService: 
        SetFileLocationService(IMclFileLocationProxy.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      case TRANSACTION_Initialize: 
      {
        boolean result = Initialize();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_registeredNamedVariables: 
      {
        String[] result = registeredNamedVariables();
        reply.writeNoException();
        // writeStringArray writes a length of -1 for a null array, which createStringArray on the
        // Proxy side turns back into null.
        reply.writeStringArray(result);
        return true;
      }
      case TRANSACTION_supportedInstructions: 
      {
        InstructionDescriptor[] result = supportedInstructions();
        reply.writeNoException();
        // The flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, telling each element that it is
        // being written as a return value.
        reply.writeTypedArray(result, 1);
        return true;
      }
      case TRANSACTION_execute: 
      {
        // The instruction is read behind its presence flag, so a 0 flag gives null without calling
        // the CREATOR; the result is written the same way, with PARCELABLE_WRITE_RETURN_VALUE.
        ExecutionResult result = execute(_Parcel.readTypedObject(data, ParcelableInstruction.CREATOR));
        reply.writeNoException();
        _Parcel.writeTypedObject(reply, result, 1);
        return true;
      }
      case TRANSACTION_getName: 
      {
        String result = getName();
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      case TRANSACTION_getVersion: 
      {
        // The version int is written as is; the Proxy reads it back with readInt and no
        // conversion.
        int result = getVersion();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      }
    }
    
    /**
     * The calling end used when the implementation lives in another process. Each method takes two
     * Parcels, writes the token and arguments, makes a blocking transact with flags 0, reads the
     * exception header and then the result, and recycles both Parcels in a finally block.
     */
    private static class Proxy
      implements IMclTTSAddonV1
    {
      /**
       * The binder of the remote Stub; every transaction goes through it, and asBinder hands it
       * back.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      /**
       * The reply parcel holds only an exception header and one int, which becomes the boolean
       * result.
       */
      public boolean Initialize()
        throws RemoteException
      {
        boolean result = false;
        // Parcels come from the platform pool and are handed back in the finally block; using
        // either after recycle is not allowed.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // The token must come first, because the Stub's enforceInterface reads it before any
          // argument.
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          // Flags 0 make this a two-way call that blocks until the remote method returns; transact
          // itself throws RemoteException if the peer process is gone.
          this.mRemote.transact(TRANSACTION_Initialize, data, reply, 0);
          // readException rethrows on this side any exception the serving side recorded in the
          // reply header, so a remote failure surfaces here before the result int is read.
          reply.readException();
          // For example, a reply int of 1 gives true, 0 gives false, and any other nonzero value
          // such as 2 also gives true.
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          // Both Parcels are recycled even when transact or readException throws, so a failed call
          // does not keep pool entries.
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Returns the remote binder, so passing this Proxy to another Binder call sends the original
       * Stub's binder rather than a wrapper.
       */
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      /**
       * Same pattern as Initialize with one long argument and no result after the exception
       * header.
       */
      public void OnInterpreterAttach(long interpreter)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          // Written as a full 64-bit long, matching readLong in onTransact.
          data.writeLong(interpreter);
          this.mRemote.transact(TRANSACTION_OnInterpreterAttach, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void OnInterpreterDetach(long interpreter)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeLong(interpreter);
          this.mRemote.transact(TRANSACTION_OnInterpreterDetach, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Sends only the token; the serving side calls OnProjectEnding and answers with an empty
       * exception header.
       */
      public void OnProjectEnding()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_OnProjectEnding, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Same shape as OnProjectEnding under its own transaction number.
       */
      public void OnProjectStarting()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_OnProjectStarting, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Sends the service as a binder, so the serving process can call back into it.
       */
      public void SetFileLocationService(IMclFileLocationProxy service)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          // writeStrongInterface writes the object's asBinder(), or a null binder when service is
          // null.
          data.writeStrongInterface(service);
          this.mRemote.transact(TRANSACTION_SetFileLocationService, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Same shape as SetFileLocationService, under the license-service transaction.
       */
      public void SetLicenseService(IMclLicenseServiceProxy service)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeStrongInterface(service);
          this.mRemote.transact(TRANSACTION_SetLicenseService, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Same shape again, for the parameter service.
       */
      public void SetParameterService(IMclParameterServiceProxy service)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeStrongInterface(service);
          this.mRemote.transact(TRANSACTION_SetParameterService, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Sends the site's binder; the serving side rebuilds it with IMclVoiceSite.Stub.asInterface.
       */
      public void SetVoiceSite(IMclVoiceSite site)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeStrongInterface(site);
          this.mRemote.transact(TRANSACTION_SetVoiceSite, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Writes name and then value; swapping these two writes would swap them on the serving side
       * as well.
       */
      public boolean addStyle(String name, String value)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeString(name);
          data.writeString(value);
          this.mRemote.transact(TRANSACTION_addStyle, data, reply, 0);
          reply.readException();
          int status = reply.readInt();
          if (status != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The flag is narrowed to 1 or 0 before sending, and the returned int is widened back to a
       * boolean.
       */
      public boolean enable(boolean enabled)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeInt(enabled ? 1 : 0);
          this.mRemote.transact(TRANSACTION_enable, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Marshals an optional Parcelable both ways through _Parcel, so a null instruction or a null
       * result crosses the wire as a lone 0 flag.
       */
      public ExecutionResult execute(ParcelableInstruction instruction)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          // Flags 0 here mean the instruction is written as an argument, not as a return value.
          _Parcel.writeTypedObject(data, instruction, 0);
          this.mRemote.transact(TRANSACTION_execute, data, reply, 0);
          reply.readException();
          // A 0 presence flag in the reply makes result null without touching the CREATOR.
          ExecutionResult result = _Parcel.readTypedObject(reply, ExecutionResult.CREATOR);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Returns the same string as DESCRIPTOR; this method is not declared by IMclTTSAddonV1, so
       * it is reachable only through a Proxy reference.
       */
      public String getInterfaceDescriptor()
      {
        return "com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1";
      }
      
      /**
       * readString returns null when the serving side wrote a null language.
       */
      public String getLanguage()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getLanguage, data, reply, 0);
          reply.readException();
          String result = reply.readString();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * A getter with no arguments: the reply is the exception header followed by one int,
       * returned as is.
       */
      public int getMclPitch()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getMclPitch, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Same getter shape as getMclPitch, under the speed transaction.
       */
      public int getMclSpeed()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getMclSpeed, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Returns the string from the reply, which may be null.
       */
      public String getName()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getName, data, reply, 0);
          reply.readException();
          String result = reply.readString();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The name is the only argument; the returned value may be null if the implementation
       * returned null.
       */
      public String getNamedVariable(String name)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeString(name);
          this.mRemote.transact(TRANSACTION_getNamedVariable, data, reply, 0);
          reply.readException();
          String result = reply.readString();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Same string-getter shape as getName, under its own number.
       */
      public String getPhoneticsSubstitutionFile()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getPhoneticsSubstitutionFile, data, reply, 0);
          reply.readException();
          String result = reply.readString();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Plain int getter; the pitch value is not checked or converted on this side.
       */
      public int getPitch()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getPitch, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getRate()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getRate, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Plain int getter, like getPitch.
       */
      public int getSpellingSilence()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getSpellingSilence, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getStreamType()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getStreamType, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getTimbre()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getTimbre, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Plain int getter under transaction 1.
       */
      public int getVersion()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getVersion, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getVolume()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_getVolume, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Boolean getter: the reply int is read and any nonzero value is reported as true.
       */
      public boolean hasPrompts()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_hasPrompts, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isEnabled()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_isEnabled, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isPaused()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_isPaused, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isValid()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_isValid, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * One int argument, one boolean result; the option is sent unchanged.
       */
      public boolean killOutput(int option)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeInt(option);
          this.mRemote.transact(TRANSACTION_killOutput, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Returns the int the implementation produced, with no status conversion on this side.
       */
      public int loadPhonetics()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_loadPhonetics, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * One int argument and no result after the exception header.
       */
      public void onAudioSourceChange(int audioSource)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeInt(audioSource);
          this.mRemote.transact(TRANSACTION_onAudioSourceChange, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void pause()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_pause, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The write order below is the only link between these parameters and the Stub's reads, so
       * it must stay in step with the promptOut case in onTransact.
       */
      public boolean promptOut(String text, boolean option1, boolean option2, boolean option3, boolean option4)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          // The text is written before the flags because the Stub reads the string first.
          data.writeString(text);
          data.writeInt(option1 ? 1 : 0);
          data.writeInt(option2 ? 1 : 0);
          data.writeInt(option3 ? 1 : 0);
          data.writeInt(option4 ? 1 : 0);
          this.mRemote.transact(TRANSACTION_promptOut, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * One string argument and a boolean result, in the same pattern as setLanguage.
       */
      public boolean queueEcho(String text)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeString(text);
          this.mRemote.transact(TRANSACTION_queueEcho, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Sends no arguments and rebuilds the array from the reply.
       */
      public String[] registeredNamedVariables()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_registeredNamedVariables, data, reply, 0);
          reply.readException();
          // createStringArray reads a length and then that many strings; a length of -1 gives
          // null.
          String[] result = reply.createStringArray();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * A void call with no arguments: only the token is sent and only the exception header is
       * read.
       */
      public void resetOutput()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_resetOutput, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void resetStyles()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_resetStyles, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void resume()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_resume, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * No arguments; the boolean result follows the usual nonzero-means-true rule.
       */
      public boolean sayAgain()
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_sayAgain, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean setLanguage(String language)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeString(language);
          this.mRemote.transact(TRANSACTION_setLanguage, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * One int argument; the returned status int becomes the boolean result.
       */
      public boolean setMclPitch(int value)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeInt(value);
          this.mRemote.transact(TRANSACTION_setMclPitch, data, reply, 0);
          reply.readException();
          int status = reply.readInt();
          if (status != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean setMclSpeed(int value)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeInt(value);
          this.mRemote.transact(TRANSACTION_setMclSpeed, data, reply, 0);
          reply.readException();
          int status = reply.readInt();
          if (status != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Writes name then value, mirroring addStyle.
       */
      public boolean setNamedVariable(String name, String value)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeString(name);
          data.writeString(value);
          this.mRemote.transact(TRANSACTION_setNamedVariable, data, reply, 0);
          reply.readException();
          int status = reply.readInt();
          if (status != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * A null callback is allowed and crosses as a null binder.
       */
      public void setNotifyCallback(IMclTTSNotify callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          // Sends the callback's binder so the serving process can make calls back into this one.
          data.writeStrongInterface(callback);
          this.mRemote.transact(TRANSACTION_setNotifyCallback, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The path is sent as a plain string; nothing here checks that it names an existing file.
       */
      public boolean setPhoneticsSubstitutionFile(String path)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeString(path);
          this.mRemote.transact(TRANSACTION_setPhoneticsSubstitutionFile, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          if (value != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * These int setters share one shape: one int out, one status int back, read as a boolean.
       */
      public boolean setPitch(int value)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeInt(value);
          this.mRemote.transact(TRANSACTION_setPitch, data, reply, 0);
          reply.readException();
          int status = reply.readInt();
          if (status != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean setRate(int value)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeInt(value);
          this.mRemote.transact(TRANSACTION_setRate, data, reply, 0);
          reply.readException();
          int status = reply.readInt();
          if (status != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean setSpellingSilence(int value)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeInt(value);
          this.mRemote.transact(TRANSACTION_setSpellingSilence, data, reply, 0);
          reply.readException();
          int status = reply.readInt();
          if (status != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean setTimbre(int value)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeInt(value);
          this.mRemote.transact(TRANSACTION_setTimbre, data, reply, 0);
          reply.readException();
          int status = reply.readInt();
          if (status != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean setVolume(int value)
        throws RemoteException
      {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          data.writeInt(value);
          this.mRemote.transact(TRANSACTION_setVolume, data, reply, 0);
          reply.readException();
          int status = reply.readInt();
          if (status != 0) {
            result = true;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * No arguments; the array is rebuilt element by element with InstructionDescriptor.CREATOR.
       */
      public InstructionDescriptor[] supportedInstructions()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.evdazo.android.commons.addon.voice.tts.v1.IMclTTSAddonV1");
          this.mRemote.transact(TRANSACTION_supportedInstructions, data, reply, 0);
          reply.readException();
          // createTypedArray reads the length, then a presence flag per element, calling the
          // CREATOR only for elements whose flag is nonzero.
          InstructionDescriptor[] result = reply.createTypedArray(InstructionDescriptor.CREATOR);
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
  
  /**
   * Helpers that frame a single nullable Parcelable with a leading int flag. Both methods are
   * private, but Stub and Proxy are nested in the same top-level interface, so they can still call
   * them.
   */
  public static class _Parcel
  {
    /**
     * Reads the flag and builds the object only when it is nonzero; for example, a flag of 0
     * returns null and leaves the parcel just past that int.
     */
    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator)
    {
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      }
      return null;
    }
    
    /**
     * The counterpart of readTypedObject. A non-null value is written as 1 followed by its own
     * writeToParcel data; null is written as a single 0.
     */
    private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags)
    {
      if (value != null)
      {
        parcel.writeInt(1);
        // flags is passed through so the object can tell an argument write (0) from a return-value
        // write (PARCELABLE_WRITE_RETURN_VALUE).
        value.writeToParcel(parcel, flags);
        return;
      }
      parcel.writeInt(0);
    }
  }
  
  /**
   * A do-nothing implementation: each void method has an empty body, and each other method returns
   * false, 0 or null without reading its arguments.
   */
  public static class Default
    implements IMclTTSAddonV1
  {
    public boolean Initialize()
      throws RemoteException
    {
      // A neutral answer of false, the same value the Proxy gives for a reply int of 0.
      return false;
    }
    
    public void OnInterpreterAttach(long interpreter)
      throws RemoteException
    {}
    
    public void OnInterpreterDetach(long interpreter)
      throws RemoteException
    {}
    
    public void OnProjectEnding()
      throws RemoteException
    {}
    
    public void OnProjectStarting()
      throws RemoteException
    {}
    
    public void SetFileLocationService(IMclFileLocationProxy service)
      throws RemoteException
    {}
    
    public void SetLicenseService(IMclLicenseServiceProxy service)
      throws RemoteException
    {}
    
    public void SetParameterService(IMclParameterServiceProxy service)
      throws RemoteException
    {}
    
    public void SetVoiceSite(IMclVoiceSite site)
      throws RemoteException
    {}
    
    public boolean addStyle(String name, String value)
      throws RemoteException
    {
      return false;
    }
    
    /**
     * Default has no binder, so sending it with writeStrongInterface writes a null binder, which
     * this interface's Stub.asInterface turns into null on the other side.
     */
    public IBinder asBinder()
    {
      return null;
    }
    
    public boolean enable(boolean enabled)
      throws RemoteException
    {
      return false;
    }
    
    public ExecutionResult execute(ParcelableInstruction instruction)
      throws RemoteException
    {
      // Returns null, which _Parcel would frame as a single 0 flag if it were sent.
      return null;
    }
    
    public String getLanguage()
      throws RemoteException
    {
      return null;
    }
    
    public int getMclPitch()
      throws RemoteException
    {
      return 0;
    }
    
    public int getMclSpeed()
      throws RemoteException
    {
      return 0;
    }
    
    public String getName()
      throws RemoteException
    {
      return null;
    }
    
    public String getNamedVariable(String name)
      throws RemoteException
    {
      return null;
    }
    
    public String getPhoneticsSubstitutionFile()
      throws RemoteException
    {
      return null;
    }
    
    public int getPitch()
      throws RemoteException
    {
      return 0;
    }
    
    public int getRate()
      throws RemoteException
    {
      return 0;
    }
    
    public int getSpellingSilence()
      throws RemoteException
    {
      return 0;
    }
    
    public int getStreamType()
      throws RemoteException
    {
      return 0;
    }
    
    public int getTimbre()
      throws RemoteException
    {
      return 0;
    }
    
    /**
     * Returns 0 as the version, indistinguishable from a real implementation that reports 0.
     */
    public int getVersion()
      throws RemoteException
    {
      return 0;
    }
    
    public int getVolume()
      throws RemoteException
    {
      return 0;
    }
    
    public boolean hasPrompts()
      throws RemoteException
    {
      return false;
    }
    
    public boolean isEnabled()
      throws RemoteException
    {
      return false;
    }
    
    public boolean isPaused()
      throws RemoteException
    {
      return false;
    }
    
    public boolean isValid()
      throws RemoteException
    {
      return false;
    }
    
    public boolean killOutput(int option)
      throws RemoteException
    {
      return false;
    }
    
    public int loadPhonetics()
      throws RemoteException
    {
      return 0;
    }
    
    public void onAudioSourceChange(int audioSource)
      throws RemoteException
    {}
    
    public void pause()
      throws RemoteException
    {}
    
    public boolean promptOut(String text, boolean option1, boolean option2, boolean option3, boolean option4)
      throws RemoteException
    {
      return false;
    }
    
    public boolean queueEcho(String text)
      throws RemoteException
    {
      return false;
    }
    
    public String[] registeredNamedVariables()
      throws RemoteException
    {
      // Returns null rather than an empty array, so callers must handle null.
      return null;
    }
    
    public void resetOutput()
      throws RemoteException
    {}
    
    public void resetStyles()
      throws RemoteException
    {}
    
    public void resume()
      throws RemoteException
    {}
    
    public boolean sayAgain()
      throws RemoteException
    {
      return false;
    }
    
    public boolean setLanguage(String language)
      throws RemoteException
    {
      return false;
    }
    
    public boolean setMclPitch(int value)
      throws RemoteException
    {
      return false;
    }
    
    public boolean setMclSpeed(int value)
      throws RemoteException
    {
      return false;
    }
    
    public boolean setNamedVariable(String name, String value)
      throws RemoteException
    {
      return false;
    }
    
    /**
     * The callback is ignored, so no notifications ever reach it through this object.
     */
    public void setNotifyCallback(IMclTTSNotify callback)
      throws RemoteException
    {}
    
    public boolean setPhoneticsSubstitutionFile(String path)
      throws RemoteException
    {
      return false;
    }
    
    public boolean setPitch(int value)
      throws RemoteException
    {
      return false;
    }
    
    public boolean setRate(int value)
      throws RemoteException
    {
      return false;
    }
    
    public boolean setSpellingSilence(int value)
      throws RemoteException
    {
      return false;
    }
    
    public boolean setTimbre(int value)
      throws RemoteException
    {
      return false;
    }
    
    public boolean setVolume(int value)
      throws RemoteException
    {
      return false;
    }
    
    public InstructionDescriptor[] supportedInstructions()
      throws RemoteException
    {
      // Returns null rather than an empty array, so code that walks the result must check for null
      // first.
      return null;
    }
  }
}
