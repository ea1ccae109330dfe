package com.evdazo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the wired and Bluetooth headset state, exposes headset data as engine named variables,
 * and raises the "BTH:Mute" I/O trigger.
 */
public class MclBtHeadsetUtils implements IMclBtAudioService, IMclHeadsetManager, IMclIoTriggerProvider {

    private static final String TAG = "MclDroid-Headset";
    private static final long defaultPostDelay = 0;
    /**
     * Upper bound of the step scale used by the volume-step methods when a stream has more levels
     * than this.
     */
    private final int MAX_STEP = 20;

    private boolean mWiredHeadsetConnected = false;
    private boolean mBtHeadsetConnected = false;
    private BluetoothDevice mConnectedHeadset;
    private int mGainControlVersion = 1;
    private int mLowBatteryTreshold = 25;
    private int mBtBatteryHealth = -1;
    private int mBtBatteryLevel = -1;
    private int mBtPowerSource = 0;
    private boolean mBtEchoCancellation = false;
    private boolean mBtNoiseReduction = false;
    private Boolean mBtIsMute = null;

    private String mBtFirmwareVersion = "";
    private String mBtHardwareVersion = "";
    private String mBtSerialNumber = "";

    /**
     * -1 means no MGL reply has been parsed yet, or the last reply was malformed.
     */
    private int mBtMicGain = -1; // native value
    private int mBtCapabilities = -1; // unknown 

    /**
     * dB per native mic gain unit. It is used in both directions of the gain conversion.
     */
    private double mHS3100_GainStep = 1.25;
    private double mHS3100_GainRange = 20.0;
    private List<IMclHeadsetNotifier> mHeadsetNotifiers = new ArrayList<IMclHeadsetNotifier>(); 
    
    // please note that these constants are hidden within the sdk, so, we can't use them directly (keep the values)
    static public final int FOR_COMMUNICATION = 0;
    static public final int FOR_MEDIA = 1;
    static public final int FOR_RECORD = 2;
    static public final int FOR_DOCK = 3;
    static public final int FOR_SYSTEM = 4;
    static public final int FOR_HDMI_SYSTEM_AUDIO = 5;
    static public final int FOR_ENCODED_SURROUND = 6;

    /**
     * Configuration values for setForceUse. FORCE_NONE and FORCE_DEFAULT share 0, and
     * NUM_FORCE_CONFIG is a count, not a configuration.
     */
    public static final int FORCE_NONE = 0;
    public static final int FORCE_DEFAULT = 0;
    public static final int FORCE_SPEAKER = 1;
    public static final int FORCE_HEADPHONES = 2;
    public static final int FORCE_BT_SCO = 3;
    public static final int FORCE_BT_A2DP = 4;
    public static final int FORCE_WIRED_ACCESSORY = 5;
    public static final int FORCE_BT_CAR_DOCK = 6;
    public static final int FORCE_BT_DESK_DOCK = 7;
    public static final int FORCE_ANALOG_DOCK = 8;
    public static final int FORCE_DIGITAL_DOCK = 9;
    public static final int FORCE_NO_BT_A2DP = 10;
    public static final int FORCE_SYSTEM_ENFORCED = 11;
    public static final int FORCE_HDMI_SYSTEM_AUDIO_ENFORCED = 12;
    public static final int FORCE_ENCODED_SURROUND_NEVER = 13;
    public static final int FORCE_ENCODED_SURROUND_ALWAYS = 14;
    public static final int NUM_FORCE_CONFIG = 15;
    
    /**
     * Returns null while the headset proxy is not connected. Passing all four states asks for
     * every device the profile knows.
     */
    @Override
    public List<BluetoothDevice> getAllHeadsets(){
        if(mBluetoothHeadset == null){
            // disabled
            return null;
        }
        final int[] listOfStates = new int[] {BluetoothProfile.STATE_CONNECTED,BluetoothProfile.STATE_CONNECTING,BluetoothProfile.STATE_DISCONNECTED,BluetoothProfile.STATE_DISCONNECTING};
        return mBluetoothHeadset.getDevicesMatchingConnectionStates(listOfStates);
    }

    /**
     * While mBtCapabilities is -1 (unknown), every bit is set, so each of these capability checks
     * reports true until an XHSTCAP reply arrives.
     */
    public boolean supportMicMuted(){
        return (mBtCapabilities & 0x01) > 0;
    }
    public boolean supportReportingStateOfCharge(){
        return (mBtCapabilities & 0x02) > 0;
    }
    public boolean supportReportingStateOfHealth(){
        return (mBtCapabilities & 0x04) > 0;
    }

    public boolean supportReportingSwitchToBackupPower(){
        return (mBtCapabilities & 0x08) > 0;
    }
    public boolean supportManualGainControl(){
        return (mBtCapabilities & 0x10) > 0;
    }

    @Override
    public void addNotifier(IMclHeadsetNotifier notifier){
        mHeadsetNotifiers.add(notifier);
    }
    @Override
    public void removeNotifier(IMclHeadsetNotifier notifier){
        mHeadsetNotifiers.remove(notifier);
    }

    boolean isBtHeadsetConnected(){
        return (mConnectedHeadset != null);
    }

    private Handler mHandler = new Handler();

    // 0 = internal, 1 = wired, 2 = bluetooth headset
    private int mSource = 0;
    private String mSourceName = "_INTERNAL";
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
   

    // time of the last wired headset plug/unplug
    long lastHeadsetChangeTick = System.currentTimeMillis();

    /**
     * AudioSystem is reached by reflection. Any reflective failure is logged and returns -1, which
     * callers here ignore.
     */
    @SuppressWarnings("deprecation")
    public static int setForceUse(int usage, int config) {
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            Method setForceUse = audioSystem.getMethod("setForceUse", new Class[]{int.class, int.class});
            Object retValue = setForceUse.invoke(null, usage, config);
            return (int) retValue;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same reflective access as setForceUse. It returns -1 when the call cannot be made.
     */
    @SuppressWarnings("deprecation")
    public static int getForceUse(int usage) {
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            Method getForceUse = audioSystem.getMethod("getForceUse", new Class[]{int.class});
            Object retValue = getForceUse.invoke(null, usage);
            return (int) retValue;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return -1;
    }

    Runnable onHeadsetInsertion = () -> MclEngineProxy.OnHeadsetInsertion();
    Runnable onHeadsetRemoval = () -> MclEngineProxy.OnHeadsetRemoval();
    /**
     * Reads mSource and mSourceName when it runs, not when it is posted. With a delay, listeners
     * get the state current at delivery time.
     */
    Runnable onAudioSourceChange = () -> {
        for(IMclHeadsetNotifier notifier : mHeadsetNotifiers){
            notifier.onAudioSourceChange(mSource,mSourceName);
        }
        MclEngineProxy.onAudioSourceChange(mSource, mSourceName);
    };

    private boolean bOutputToSpeaker = false;

    String onMuteKeycode = null;
    String onUnmuteKeycode = null;

    private Context mContext;
    private AudioManager mAudioManager;
    private final Handler mHeadsetEventHandler;
    
    public MclBtHeadsetUtils(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mHeadsetEventHandler = new Handler(); 
    }
    
    void onResume() {
    }
    void onPause() {
    }

    /**
     * Measured from construction until the first wired plug or unplug. Bluetooth changes do not
     * reset the tick.
     */
    @Override
    public long getHeadsetChangedElapseTime() {
        return (System.currentTimeMillis() - lastHeadsetChangeTick);
    }

    /**
     * Does nothing unless Bluetooth headset support is enabled. The headset proxy, and through it
     * the Bluetooth receiver, is requested only when SCO is available off call. The wired plug
     * receiver is always registered.
     */
    void Register() {
        if(!isSupported()){
            return;
        }
        bOutputToSpeaker  = MclEngineProxy.GetParameterService().GetAsBool("Audio.Bluetooth.SpeakerOutput", false);

        final boolean bAvail = mAudioManager.isBluetoothScoAvailableOffCall();
        Log.v(TAG, "isBluetoothScoAvailableOffCall: " + (bAvail ? "Yes" : "No"));

        if (bAvail) {
            // bluetooth sco is available off call
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothAdapter.getProfileProxy(mContext, mHeadsetProfileListener, BluetoothProfile.HEADSET);
        }

        IntentFilter audioFilter = new IntentFilter();
        audioFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        audioFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        mContext.registerReceiver(mAudioBroadcastReceiver, audioFilter, Context.RECEIVER_EXPORTED);

        // READ/WRITE MCL NAMED VARIABLES
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_NAME", this, "getAUDIO_BTH_NAME", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_MAC", this, "getAUDIO_BTH_MAC", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_BATTERY_LEVEL", this, "getAUDIO_BTH_BATTERY_LEVEL", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_BATTERY_HEALTH", this, "getAUDIO_BTH_BATTERY_HEALTH", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_POWER", this, "getAUDIO_BTH_POWER", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_MUTE", this, "getAUDIO_BTH_MUTE", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_FW_VER", this, "getAUDIO_BTH_FW_VER", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_HW_VER", this, "getAUDIO_BTH_HW_VER", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_SN", this, "getAUDIO_BTH_SN", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_ECHO_CANCELLATION", this, "getAUDIO_BTH_ECHO_CANCELLATION", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_NOISE_REDUCTION", this, "getAUDIO_BTH_NOISE_REDUCTION", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_MIC_GAIN", this, "getAUDIO_BTH_MIC_GAIN", "setAUDIO_BTH_MIC_GAIN");
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_CAPABILITIES", this, "getAUDIO_BTH_CAPABILITIES", null);
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_SPEAKER_OUTPUT", this, "getAUDIO_BTH_SPEAKER_OUTPUT", "setAUDIO_BTH_SPEAKER_OUTPUT");
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_MUTE_KEYCODE", this, "getAUDIO_BTH_MUTE_KEYCODE", "setAUDIO_BTH_MUTE_KEYCODE");
        MclEngineProxy.RegisterNamedVariable("AUDIO_BTH_UNMUTE_KEYCODE", this, "getAUDIO_BTH_UNMUTE_KEYCODE", "setAUDIO_BTH_UNMUTE_KEYCODE");
        // A null setter makes the variable read-only for the engine.
        MclEngineProxy.RegisterIoTriggerProvider(mHeadsetTriggerPrefix, this);
    }

    /**
     * -2 means audio is not being captured, or no voice service exists. This value differs from
     * the source codes 0, 1 and 2.
     */
    @Override
    public int getSource() {
        if(MclEngineProxy.GetVoiceService()==null || !MclEngineProxy.GetVoiceService().isAcquisitionCapturing()){
            return -2; // not capturing
        }

        return mSource;
    }

    /**
     * Returns a fixed 11.25 for a Bluetooth source and NaN for any other source.
     */
    public double getDefaultLinearGain() {
        if(mSource == 2){
            Log.e(TAG,"getDefaultLinearGain() fully implemented, only works for HS3100");
            return 11.25;
        }

        return Double.NaN;
    }

    @Override
    public String getSourceName() {
        return mSourceName;
    }

    /**
     * The delay is read on every call. A delay of 0 or less runs the event synchronously on the
     * caller's thread, with no chance of cancellation.
     */
    private void fireDelayedEvent(Runnable runnable){
        final long delayTime = MclEngineProxy.GetParameterService().GetAsLong("Voice.ASR.Headset.NotificationPostDelay", defaultPostDelay);
        Log.v(TAG,"Voice.ASR.Headset.NotificationPostDelay = " + delayTime + " ms");
        if(delayTime > 0){
            mHeadsetEventHandler.postDelayed(runnable, delayTime);
        }else{
            runnable.run();
        }
    }
    private void cancelDelayedEvents(){
        mHeadsetEventHandler.removeCallbacksAndMessages(null);
    }

    private void fire_OnHeadsetInsertion() {
        lastHeadsetChangeTick = System.currentTimeMillis();
        fireDelayedEvent(onHeadsetInsertion);
    }
    private void fire_OnHeadsetRemoval() {
        lastHeadsetChangeTick = System.currentTimeMillis();
        fireDelayedEvent(onHeadsetRemoval);
    }
    /**
     * Bluetooth audio takes priority over a wired headset, and a wired headset over the internal
     * source. Non-alphanumeric characters in the device name become '_', so "My Headset-2" becomes
     * "My_Headset_2".
     */
    private void fire_onAudioSourceChange(){
        if (mBtHeadsetConnected) {

            if (mConnectedHeadset != null && mConnectedHeadset.getName() != null) {
                mSourceName = mConnectedHeadset.getName().replaceAll("[^a-zA-Z0-9]", "_");
            }else{
                mSourceName = null;
            }
            mSource = 2; // bluetooth headset

        } else if (mWiredHeadsetConnected) {
            mSourceName = "_WIRED";
            mSource = 1; // wired
        }else{
            mSourceName = "_INTERNAL";
            mSource = 0; // internal
        }
        UpdateUserVariables();
        fireDelayedEvent(onAudioSourceChange);
    }
    IMclIoTriggerListener mHeadsetListener = null;

    public boolean getAUDIO_BTH_SPEAKER_OUTPUT(MclVariant value) {
        value.Set(bOutputToSpeaker);
        return true;
    }

    /**
     * Setting the same value again is a no-op and does not reapply the routing. When the override
     * is turned off, routing goes back to SCO only if a headset device is known.
     */
    public boolean setAUDIO_BTH_SPEAKER_OUTPUT(MclVariant value) {
        if(bOutputToSpeaker == value.GetAsBool()){
            return true;
        }

        bOutputToSpeaker = value.GetAsBool();

        // if value is true, force to use internal speaker
        if(bOutputToSpeaker){
            setForceUse(FOR_COMMUNICATION,FORCE_SPEAKER);
        }else{
            setForceUse(FOR_COMMUNICATION,isBtHeadsetConnected()?FORCE_BT_SCO:FORCE_NONE);
        }

        return true;
    }

    /**
     * An empty string means no headset, and "!" means a headset is present but its capabilities
     * are still unknown.
     */
    public boolean getAUDIO_BTH_CAPABILITIES(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected()) {
                value.Set("");
            } else {
                if (mBtCapabilities != -1) {
                    value.Set(mBtCapabilities);
                } else {
                    value.Set("!");
                }
            }
            return true;
        }
    }

    public boolean getAUDIO_BTH_MIC_GAIN(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected()) {
                value.Set("");
            } else {
                value.Set(getAudioInputGainDB());
            }
            return true;
        }
    }

    public boolean setAUDIO_BTH_MIC_GAIN(MclVariant value) {
        return setAudioInputGainDB(value.GetAsDouble(), false);
    }

    public boolean getAUDIO_BTH_NAME(MclVariant value) {
        synchronized (this){
            if (mConnectedHeadset == null) {
                value.Set("");
            } else {
                value.Set(mConnectedHeadset.getName());
            }
            return true;
        }
    }

    public boolean getAUDIO_BTH_MAC(MclVariant value) {
        synchronized (this){
            if (mConnectedHeadset == null) {
                value.Set("");
            } else {
                value.Set(mConnectedHeadset.getAddress());
            }
            return true;
        }
    }

    /**
     * Percent of the stream maximum, truncated. For example, 7 of 15 gives 46.
     */
    @Override
    public long getVolume() {
        return (long) ((mAudioManager.getStreamVolume(getOutputStream()) * 100.0f) / mAudioManager.getStreamMaxVolume(getOutputStream()));
    }

    /**
     * An empty string covers both "no headset" and "level not reported yet".
     */
    public boolean getAUDIO_BTH_BATTERY_LEVEL(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected() || mBtBatteryLevel == -1) {
                value.Set("");
            } else {
                value.Set(mBtBatteryLevel);
            }
            return true;
        }
    }
    public boolean getAUDIO_BTH_BATTERY_HEALTH(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected() || mBtBatteryHealth == -1) {
                value.Set("");
            } else {
                value.Set(mBtBatteryHealth);
            }
            return true;
        }
    }

    /**
     * 0 maps to MAIN and 1 to BACKUP. Anything else, including -1 after a malformed reply, reads
     * as "!".
     */
    public boolean getAUDIO_BTH_POWER(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected()) {
                value.Set("");
            } else {
                switch (mBtPowerSource) {
                    case 0:
                        value.Set("MAIN");
                        break;
                    case 1:
                        value.Set("BACKUP");
                        break;
                    default:
                        value.Set("!");
                        break;
                }
            }
            return true;
        }
    }

    public boolean getAUDIO_BTH_MUTE(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected() || mBtIsMute == null) {
                value.Set("");
            } else {
                value.Set(mBtIsMute.booleanValue());
            }
            return true;
        }
    }

    public boolean getAUDIO_BTH_FW_VER(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected()) {
                value.Set("");
            } else {
                value.Set(mBtFirmwareVersion);
            }
            return true;
        }
    }

    public boolean getAUDIO_BTH_HW_VER(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected()) {
                value.Set("");
            } else {
                value.Set(mBtHardwareVersion);
            }
            return true;
        }
    }
    public boolean getAUDIO_BTH_SN(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected()) {
                value.Set("");
            } else {
                value.Set(mBtSerialNumber);
            }
            return true;
        }
    }

    public boolean getAUDIO_BTH_ECHO_CANCELLATION(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected()) {
                value.Set("");
            } else {
                value.Set(mBtEchoCancellation);
            }
            return true;
        }
    }

    public boolean getAUDIO_BTH_NOISE_REDUCTION(MclVariant value) {
        synchronized (this){
            if (!isBtHeadsetConnected()) {
                value.Set("");
            } else {
                value.Set(mBtNoiseReduction);
            }
            return true;
        }
    }

    public boolean getAUDIO_BTH_MUTE_KEYCODE(MclVariant value) {
        return value.Set(onMuteKeycode);
    }
    /**
     * Blank or whitespace-only input is stored as null, so a mute notification then carries no
     * keycode.
     */
    public boolean setAUDIO_BTH_MUTE_KEYCODE(MclVariant value) {
        String str = value.GetAsIMclString();
        if(str != null){
            str = str.trim();
            if(str.isEmpty()){
                str = null;
            }
        }
        onMuteKeycode = str;
        return true;
    }

    public boolean getAUDIO_BTH_UNMUTE_KEYCODE(MclVariant value) {
        return value.Set(onUnmuteKeycode);
    }
    public boolean setAUDIO_BTH_UNMUTE_KEYCODE(MclVariant value) {
        String str = value.GetAsIMclString();
        if(str != null){
            str = str.trim();
            if(str.isEmpty()){
                str = null;
            }
        }
        onUnmuteKeycode = str;
        return true;
    }

    @Override
    public boolean isMute() {
        return (mBtIsMute == null ? false : mBtIsMute);
    }

    /**
     * An unknown level (-1) never counts as low. With the threshold of 25, a level of 24 is low
     * and 25 is not.
     */
    @Override
    public boolean isBatteryLow() {
        return (mBtBatteryLevel >= 0 && mBtBatteryLevel < mLowBatteryTreshold);
    }

    private boolean shouldAutoconnect(){
        // Autoconnect to SCO as soon as a headset is connected
        final boolean bAutoConnect = MclEngineProxy.GetParameterService().GetAsBool("Bluetooth.Headset.EnableScoOnConnect", true);
        Log.d(TAG, "onBtHeadsetConnected-->AutoConnect = " + bAutoConnect);
        return bAutoConnect;
    }
    /**
     * Unless the parameter overrides it, support defaults to whether a voice service exists.
     */
    private boolean isSupported(){
        // Bluetooth support (for headset)
        final boolean bIsSupported = MclEngineProxy.GetParameterService().GetAsBool("Bluetooth.Headset.Supported", MclEngineProxy.GetVoiceService()!=null);
        Log.d(TAG, "MclBtHeadsetUtils-->Supported = " + bIsSupported);
        return bIsSupported;
    }
    /**
     * The default delay before starting SCO is 2500 ms. A delay of 0 starts it at once on the
     * receiver's thread.
     */
    protected void onBtHeadsetConnected() {
        if(!shouldAutoconnect()){
            return;
        }

        long delay = MclEngineProxy.GetParameterService().GetAsLong("Bluetooth.Headset.ScoDelay", 2500);
        Log.v(TAG, "Bluetooth.Headset.ScoDelay = " + delay + "ms");
        if(delay == 0){
            setScoOn();
        }else{

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setScoOn();
                }
            }, delay);
        }
    }

    private boolean sendVendorSpecificResultCode(final String command) {
        // Every vendor command, including queries, is blocked unless the gain control version is
        // 1.
        if(mGainControlVersion != 1){
            return false;
        }

        if(mBluetoothHeadset == null || mConnectedHeadset == null){
            return false;
        }
        Log.v("TAG","Sending command " + command);
        return mBluetoothHeadset.sendVendorSpecificResultCode(mConnectedHeadset,"+ANDROID",command);
    }

    private void setScoOn(){
        Log.d(TAG, "setBluetoothScoOn");
        mAudioManager.setBluetoothScoOn(true);

        Log.d(TAG, "startBluetoothSco");
        mAudioManager.startBluetoothSco();
    }
    private void onHeadsetPlugged(boolean hasMicrophone, String deviceName){
        Log.d(TAG, "onHeadsetPlugged " + deviceName);
        mWiredHeadsetConnected = true;
        // Drops every pending insertion, removal and source-change event before queuing new ones.
        // With a posting delay, a quick plug/unplug then delivers only the latest state. SCO start
        // uses mHandler, so it is not cancelled here.
        cancelDelayedEvents();
        fire_OnHeadsetInsertion();
        fire_onAudioSourceChange();

    }

    private void onHeadsetUnplugged(String deviceName){
        Log.d(TAG, "onHeadsetUnplugged: " + deviceName);
        mWiredHeadsetConnected = false;
        cancelDelayedEvents();
        fire_OnHeadsetRemoval();
        fire_onAudioSourceChange();

    }

    protected void onBtHeadsetDisconnected() {
        Log.d(TAG, "onBtHeadsetDisconnected");
    }

    /**
     * The speaker override wins over SCO routing even when the headset audio is connected.
     */
    protected void onScoAudioConnected() {
        mBtHeadsetConnected = true;
        if(bOutputToSpeaker){
            setForceUse(FOR_COMMUNICATION, FORCE_SPEAKER);
        }else {
            setForceUse(FOR_COMMUNICATION, FORCE_BT_SCO);
        }
        fire_onAudioSourceChange();

        MclAudioProfile profile = MclEngineProxy.GetCurrentProfile();
        // Reset before the queries below because sendVendorSpecificResultCode sends only when this
        // is 1. A profile with any other version suppresses both queries, and the cached
        // capabilities and gain keep their old values.
        mGainControlVersion = 1;

        if (profile != null) {
            mGainControlVersion = profile.getGainControlVersion();
            if (mGainControlVersion == 0) {
                Log.v(TAG, "using profile \"" + profile.getName() + "\" without gain control");
            } else {
                Log.v(TAG, "using profile \"" + profile.getName() + "\" with gain control version " + mGainControlVersion);
            }
        }

        // Query the headset capabilities
        sendVendorSpecificResultCode("XHSTCAP");
        // Query the current mic gain
        sendVendorSpecificResultCode("MGL");
    }

    protected int getOutputStream(){
        if(bOutputToSpeaker)return AudioManager.STREAM_VOICE_CALL;
        return STREAM_BLUETOOTH_SCO;
    }
    /**
     * Passed as a stream type to AudioManager while the speaker override is off.
     */
    final private int STREAM_BLUETOOTH_SCO =  6;

    protected void onScoAudioDisconnected() {
        mBtHeadsetConnected = false;
        fire_onAudioSourceChange();
    }

    Object synchroSetGain = new Object();
    /**
     * The keyword is matched by prefix after upper-casing, so "xhstpower" and "XHSTPOWER" are
     * handled alike. Every reply, known or not, ends with a refresh of the user variable.
     */
    protected void onATCommand(Object[] args) {

        // An empty argument array carries no keyword and is ignored without refreshing anything.
        if (args.length == 0) return;

        String atCommand;
        if(args[0] instanceof String){
            atCommand = (String)args[0];
        }else{
            if( args[0] == null){
                Log.d(TAG, "received AT command that can't be understood: no args ???");
                return;
            }
            atCommand = args[0].toString();
        }

        atCommand = atCommand.toUpperCase();

        synchronized (this) {
            if (atCommand.startsWith("XHSTCAP")) {
                // Pre-set to "!" so that a reply too short to fill a field leaves that field
                // marked as unknown. An exception keeps whatever was parsed before it.
                mBtFirmwareVersion = "!";
                mBtHardwareVersion = "!";
                mBtSerialNumber = "!";
                try {
                    mBtFirmwareVersion = (String) args[1];
                    mBtHardwareVersion = (String) args[2];
                    mBtSerialNumber = (String) args[3];
                    final int capabilities;
                    Object param = args[4];
                    // A string argument contributes the code of its first byte, so a one-character
                    // string with code 0x1F gives 31, which sets all five capability flags.
                    if(param instanceof String){
                        capabilities = ((String) param).getBytes()[0];
                    }else{
                        capabilities = (int)param;
                    }

                    Log.w(TAG, "capabilities = " + capabilities);

                    mBtCapabilities = capabilities;

                    Log.w(TAG, "supportManualGainControl = " + supportManualGainControl());
                }catch (Exception e){
                    // malformed reply: keep what was parsed so far
                }
            }
            else if (atCommand.startsWith("XHSTBATSOH")) {
                try{
                    mBtBatteryHealth = (int) args[1];
                }catch(Exception e){
                    mBtBatteryHealth = -1;
                }
            } else if (atCommand.startsWith("XHSTPOWER")) {
                try{
                    mBtPowerSource = (int) args[1];
                }catch(Exception e){
                    mBtPowerSource = -1;
                }
            } else if (atCommand.startsWith("XHSMICMUTE")) {
                try{
                    // Only 1 means muted. Notifiers get the keycode configured for the new state,
                    // which is null when none is set. A bad argument makes the state unknown and
                    // sends no notifications.
                    mBtIsMute = (int) args[1] == 1;
                    for(IMclHeadsetNotifier notifier : mHeadsetNotifiers){
                        notifier.onHeadsetMute(mBtIsMute, mBtIsMute?onMuteKeycode:onUnmuteKeycode);
                    }
                    fireHeadsetMuteEvent();
                }catch(Exception e){
                    mBtIsMute = null;
                }
            } else if (atCommand.startsWith("XHSTBATSOC")) {
                // Every battery report re-notifies listeners with the low-battery flag, even when
                // it has not changed.
                try {
                    mBtBatteryLevel = (int) args[1];

                    for(IMclHeadsetNotifier notifier : mHeadsetNotifiers){
                        notifier.onHeadsetLowBattery(isBatteryLow());
                    }

                } catch (Exception e) {
                    mBtBatteryLevel = -1;
                }
            } else if (atCommand.startsWith("XHSTECNR")) {
                int ecnr;
                try{
                    ecnr = (int) args[1];
                }catch(Exception e){
                    ecnr = 0;
                }
                // Bit 0 is echo cancellation and bit 1 is noise reduction, so 3 enables both and 2
                // enables only noise reduction. A missing or non-int argument clears both.
                mBtEchoCancellation = ((ecnr & (1<<0)) != 0);
                mBtNoiseReduction = ((ecnr & (1<<1)) != 0);
            } else if (atCommand.startsWith("MGL")) {
                try {
                    Log.w("MCL-DEBUG", "AT MGL");
                    // Nested inside synchronized(this). The gain caller holds only synchroSetGain,
                    // never this, so this order of locks cannot deadlock against it.
                    synchronized (synchroSetGain)
                    {
                        mBtMicGain = (int)args[1];
                        // wake up a caller waiting in setAudioInputGainDB
                        synchroSetGain.notify();
                    }
                } catch (Exception e) {
                    mBtMicGain = -1;
                }
            } else {
                String unknownCommand = "";
                for (Object obj : args) {
                    unknownCommand = unknownCommand + (obj instanceof String ? (String) obj : obj.toString());
                    unknownCommand += " ,";
                }
                Log.w(TAG, "Unknown AT command  (" + unknownCommand + ")");
            }
        }
        UpdateUserVariables();
    }

    /**
     * Fires only with a registered listener and a known mute state. The state is sent as "Y" or
     * "N" under the trigger name "BTH:Mute".
     */
    private void fireHeadsetMuteEvent() {
        if(mHeadsetListener !=null  && mBtIsMute != null){
            MclVariantVectorMutable params = MclVariantVectorMutable.Create();
            MclReleasableVariant param1 = MclReleasableVariant.Create();
            param1.Set( mBtIsMute ? "Y" : "N");
            params.Append(param1);
            mHeadsetListener.OnIoTrigger(mHeadsetTriggerPrefix + ":" + mHeadsetTriggerName,params,null);
        }
    }

    /**
     * Only the "Mute" setting is accepted, ignoring case. A new listener replaces the previous one
     * and immediately receives the current mute state.
     */
    @Override
    public boolean StartListener(String setting,IMclIoTriggerListener listener) {
        if(!setting.equalsIgnoreCase(mHeadsetTriggerName)){
            return false;
        }

        mHeadsetListener = listener;
        fireHeadsetMuteEvent();

        return true;
    }

    /**
     * Clears the listener only if it is the registered one, and reports success either way.
     */
    @Override
    public boolean StopListener(IMclIoTriggerListener listener) {
        if(mHeadsetListener!=null && mHeadsetListener.areSame(listener)){
            mHeadsetListener = null;
        }
        return true;
    }

    final String mHeadsetTriggerPrefix = "BTH";
    final String mHeadsetTriggerName = "Mute";


    /**
     * Builds a string such as hs_type:"B";hs_name:"X";hs_mac:"Y". The name, MAC, battery level and
     * serial number are added only for a Bluetooth source with a known device.
     */
    void UpdateUserVariables() {

        final String user_variable_info = MclEngineProxy.GetNamedVariable("USR_HEADSET_INFO");
        StringBuilder newValue = new StringBuilder();

        if (mSource == 0) {
            newValue.append("hs_type:\"" + "I" + "\";");
        } else if (mSource == 1) {
            newValue.append("hs_type:\"" + "W" + "\";");
        } else if (mSource == 2) {
            newValue.append("hs_type:\"" + "B" + "\";");
        } else {
            newValue.append("hs_type:\"?;");
        }

        BluetoothDevice btHeadset = mConnectedHeadset;
        if (btHeadset != null) {
            if (mSource == 2) {
                newValue.append("hs_name:\"" + btHeadset.getName() + "\";");
                newValue.append("hs_mac:\"" + btHeadset.getAddress() + "\";");
                if (mBtBatteryLevel != -1) {
                    newValue.append("hs_batlevel:\"" + mBtBatteryLevel + "\";");
                }
                // The serial number reads "!" after a malformed XHSTCAP reply, and it is cleaned
                // to "_" here.
                if (!mBtSerialNumber.isEmpty()) {
                    final String cleanedSerialNumbers = mBtSerialNumber.replaceAll("[^a-zA-Z0-9]", "_");
                    newValue.append("hs_sn:\"" + cleanedSerialNumbers + "\";");
                }
            }
        }

        // drop the trailing ';'
        newValue.setLength(newValue.length() - 1);
        // The engine variable is rewritten only when the text differs ignoring case, so repeated
        // calls with an unchanged state do not write it again.
        final String headsetInfo = newValue.toString();
        if (!headsetInfo.equalsIgnoreCase(user_variable_info)) {
            MclEngineProxy.SetNamedVariable("USR_HEADSET_INFO", headsetInfo);
        }
    }

    /**
     * Clamped to 0..100 and then rounded to a stream index. For example, 50% of a maximum of 15
     * gives 7.5, which rounds to 8.
     */
    @Override
    public boolean setVolume(long percent) {
        if(percent > 100){
            percent = 100;
        }
        if(percent < 0){
            percent = 0;
        }

        float fraction = (float) percent / 100;

        int newVolume = Math.round(mAudioManager.getStreamMaxVolume(getOutputStream()) * fraction);
        mAudioManager.setStreamVolume(getOutputStream(), newVolume, 0);
        return true;
    }

    /**
     * The result is clamped to the stream maximum before it is applied.
     */
    public boolean stepVolume(int delta){
        int volume = mAudioManager.getStreamVolume(getOutputStream()) + delta;
        if(volume > mAudioManager.getStreamMaxVolume(getOutputStream())){
            volume = mAudioManager.getStreamMaxVolume(getOutputStream());
        }
        mAudioManager.setStreamVolume(getOutputStream(),volume,0);
        return true;
    }

    @Override
    public boolean stepUpVolume() {
        return stepVolume(1);
    }

    @Override
    public boolean stepDownVolume() {
        return stepVolume(-1);
    }


    @Override
    public boolean setAudioInputGainDB(double gainDB, boolean waitForHeadset){
        if(!isBtHeadsetConnected() || !supportManualGainControl()){
                return false;
        }
        // Negative gains are refused without sending anything.
        if(gainDB < 0){
            return false;
        }
        // The native gain unit is 1.25 dB. 11.25 dB rounds to 9 and sends "MGL,9". 30 dB gives 24,
        // which is capped to 15, so the highest gain is 18.75 dB.
        long newGain = Math.round(gainDB/mHS3100_GainStep);
        if (newGain > 15) {
            newGain = 15;
        }

        final String command = "MGL," + newGain;
        final boolean ret = sendVendorSpecificResultCode(command);
        if(ret){
            Log.w("MCL-DEBUG", "setMicGain(" + gainDB + "): \"" + command + "\"");
            // The lock is taken before the read-back query is sent, so the reply's notify in
            // onATCommand cannot run until wait() below has released the monitor. Sending the
            // query outside the lock could let the reply arrive before anyone waits, and the
            // wake-up would be lost.
            synchronized (synchroSetGain) {
                // read the gain back; the reply arrives through onATCommand
                sendVendorSpecificResultCode("MGL");
                if (waitForHeadset) {
                    try {
                        Log.w("MCL-DEBUG", "setMicGain wait");
                        // Waits at most 1500 ms. A timeout, an interruption or a reply that never
                        // comes all end the same way, and the caller cannot tell which happened.
                        synchroSetGain.wait(1500);
                        Log.w("MCL-DEBUG", "setMicGain done waiting");
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        // True only means the set command was handed to the headset proxy. It does not confirm
        // that the headset applied the gain.
        return ret;
	}

    @Override
    public double getAudioInputGainDB() {
        if(mBtMicGain == -1){
            return 0;
        }
        // Converts native units back to dB, so 9 gives 11.25 dB. An unknown gain (-1) reads as 0
        // dB.
        return ((double)mBtMicGain*mHS3100_GainStep);
    }

    /**
     * Streams with at most MAX_STEP levels report their raw index. Larger streams are scaled to
     * 0..20, so index 15 of 30 gives step 10.
     */
    @Override
    public int getVolumeStep() {
        final int maxStreamVolume = mAudioManager.getStreamMaxVolume(getOutputStream());
        if(maxStreamVolume<=MAX_STEP){
            return mAudioManager.getStreamVolume(getOutputStream());
        }
        return (int)Math.round((double)mAudioManager.getStreamVolume(getOutputStream())/maxStreamVolume*MAX_STEP);
    }
    /**
     * Inverse of getVolumeStep. On a 30-level stream, step 10 gives index 15. Steps above the
     * maximum step are capped.
     */
    @Override
    public boolean setVolumeStep(final int volumeStep){
        int step = volumeStep;
        if(step > getVolumeMaxStep()){
           step = getVolumeMaxStep();
        }

        final int maxStreamVolume = mAudioManager.getStreamMaxVolume(getOutputStream());
       int volume = step;
       if(maxStreamVolume > MAX_STEP){
           volume = (int)Math.round((double)step/MAX_STEP*maxStreamVolume);
       }

        mAudioManager.setStreamVolume(getOutputStream(), volume, 0);
        return true;
    }
    @Override
    public int getVolumeMaxStep(){
        final int maxStreamVolume = mAudioManager.getStreamMaxVolume(getOutputStream());
        if(maxStreamVolume<=MAX_STEP){
            return maxStreamVolume;
        }
        return MAX_STEP;
    }

    @Override
    public boolean Setup(long id,final String name,final String config){
        return true;
    }
    @Override
    public void OnInterpreterDetach(long id) {
    }



    /**
     * The Bluetooth receiver is registered only here, so connection, SCO and vendor events arrive
     * only after the headset proxy connects.
     */
    private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d("MclDroid-Headset", "Profile HEADSET connected");
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> headsetName = mBluetoothHeadset.getConnectedDevices();
            // Only the first connected device is adopted. Others are ignored until a
            // connection-state broadcast names them.
            if (headsetName.size() > 0) {
                final BluetoothDevice headset = headsetName.get(0);
                mConnectedHeadset = headset;
                onBtHeadsetConnected();
            }

            final int[] listOfStates = new int[] {BluetoothProfile.STATE_DISCONNECTED};
            mBluetoothHeadset.getDevicesMatchingConnectionStates(listOfStates);

            // Vendor-specific headset events are delivered only to receivers that register this
            // company-ID category.
            IntentFilter filter = new IntentFilter();
            filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "."
                    + BluetoothAssignedNumbers.GOOGLE);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
            filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            mContext.registerReceiver(mHeadsetBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.d("MclDroid-Headset", "Profile HEADSET disconnected");
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            mBluetoothHeadset = null;
        }
    };

    private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {
        private String BluetoothHeadsetState(int state) {
            switch (state) {
                case BluetoothHeadset.STATE_CONNECTED:
                    return "STATE_CONNECTED";
                case BluetoothHeadset.STATE_CONNECTING:
                    return "STATE_CONNECTING";
                case BluetoothHeadset.STATE_DISCONNECTED:
                    return "STATE_DISCONNECTED";
                case BluetoothHeadset.STATE_DISCONNECTING:
                    return "STATE_DISCONNECTING";
            }
            return null;
        }

        private String BluetoothHeadsetStateAudio(int state) {
            switch (state) {
                case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                    return "STATE_AUDIO_CONNECTED";
                case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                    return "STATE_AUDIO_CONNECTING";
                case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                    return "STATE_AUDIO_DISCONNECTED";
            }
            return null;
        }

        private String AudioManagerSCOState(int state) {
            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    return "SCO_AUDIO_STATE_CONNECTING";
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    return "SCO_AUDIO_STATE_CONNECTED";
                case AudioManager.SCO_AUDIO_STATE_ERROR:
                    return "SCO_AUDIO_STATE_ERROR";
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    return "STATE_DISCONNECTING";
            }
            return null;
        }

        private void onActionConnectionStateChanged(Intent intent){
            final int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            final int prev_ConnectionState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
            BluetoothDevice mNewConnectedBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            Log.v(TAG, "ACTION_CONNECTION_STATE_CHANGED (" + BluetoothHeadsetState(prev_ConnectionState) + " -> "
                    + BluetoothHeadsetState(connectionState) + ")");


            // Connecting and disconnecting states leave mConnectedHeadset unchanged.
            switch (connectionState){
                case BluetoothProfile.STATE_CONNECTED:
                    mConnectedHeadset = mNewConnectedBluetoothDevice;
                    onBtHeadsetConnected();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    mConnectedHeadset = null;
                    onBtHeadsetDisconnected();
                    break;
            };
        }

        private void onActionSCOAudioStateUpdated(Intent intent){

            int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);

            Log.v(TAG, "ACTION_SCO_AUDIO_STATE_UPDATED (" + AudioManagerSCOState(prevState) + " -> "
                    + AudioManagerSCOState(scoState) + ")");

            switch (scoState){
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    onScoAudioConnected();
                    break;
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    // SCO is stopped before the source is recomputed, so listeners see the
                    // internal or wired source only after the SCO stop has been requested.
                    mAudioManager.stopBluetoothSco();
                    onScoAudioDisconnected();
                    break;
            };

        }

        private void onActionAudioStateChanged(Intent intent){
            int AudioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
            BluetoothDevice mNewConnectedBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            Log.v(TAG, "ACTION_AUDIO_STATE_CHANGED (" + BluetoothHeadsetStateAudio(prevState) + " -> "
                    + BluetoothHeadsetStateAudio(AudioState) + ")");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                onActionConnectionStateChanged(intent);
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                onActionSCOAudioStateUpdated(intent);
            } else if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                BluetoothDevice mNewConnectedBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Bundle extras = intent.getExtras();
                String receivedCommand = extras.getString("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_CMD");
                int paramCommand =  extras.getInt("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE");
                Object[] recievedArgument = (Object[]) extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");

                // Only the argument array is passed. onATCommand takes the command keyword from
                // its first element.
                onATCommand(recievedArgument);

            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                onActionAudioStateChanged(intent);
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                Log.v(TAG, "ACTION_AUDIO_BECOMING_NOISY");
            } else {
                Log.e(TAG, "Unknown action " + action);
            }
        }
    };

    private BroadcastReceiver mAudioBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {

                int state = intent.getIntExtra("state", -1);
                int microphone = intent.getIntExtra("microphone", -1);
                String name = intent.getStringExtra("name");
                // State 1 means plugged and 0 means unplugged. Other values, including a missing
                // extra, are ignored.
                if (state == 1) {
                    onHeadsetPlugged(microphone == 1, name);
                } else if (state == 0) {
                    onHeadsetUnplugged(name);
                }
            } else {
                Log.w(TAG, "Unknown action " + action);
            }
        }
    };
}
