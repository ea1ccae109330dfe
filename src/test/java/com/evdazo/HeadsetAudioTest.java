package com.evdazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.MclAndroidApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

/**
 * The headset manager the engine hands out (wired plug, Bluetooth headset, AUDIO_BTH_*, BTH:Mute)
 * and the volume helper.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsetAudioTest {

    private Application app;
    private AudioManager audioManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the audio of the context the program's app manager was made with
        audioManager = (AudioManager) AbstractAppManager.getManager().context.getSystemService(Context.AUDIO_SERVICE);
        MclEngineProxy.GetVoiceService().SetCapturing(true);
    }

    @After
    public void tearDown() {
        MclEngineProxy.GetVoiceService().SetCapturing(false);
        MclEngineProxy.SetTTSAvailable(true);
    }

    /** The engine starts once the storage is ready. */
    private void startEngine() {
        ((MclAndroidApplication) app).callbackSdCardReady();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWiredPlugChangesTheSourceOfTheHeadsetManagerTheEngineStartRegistered() {
        startEngine();
        assertTrue(MclEngineProxy.getHeadsetManager() instanceof MclBtHeadsetUtils);
        assertTrue(MclEngineProxy.IsNamedVariableRegistered("AUDIO_BTH_MUTE_KEYCODE"));

        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "h2w"));
        assertTrue(MclEngineProxy.IsHeadsetInserted());
        assertEquals(1, MclEngineProxy.GetAudioSource());
        assertEquals("_WIRED", MclEngineProxy.GetAudioSourceName());
        assertEquals(1, MclEngineProxy.getHeadsetManager().getSource());
        assertEquals("hs_type:\"W\"", MclEngineProxy.GetNamedVariable("USR_HEADSET_INFO"));
        assertEquals("", MclEngineProxy.GetNamedVariable("AUDIO_BTH_NAME"));

        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(MclEngineProxy.IsHeadsetInserted());
        assertEquals("_INTERNAL", MclEngineProxy.GetAudioSourceName());
    }

    @Test
    public void aBluetoothHeadsetConnectionFillsAudioBthAndItsMuteKeyFiresTheTrigger() throws Exception {
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        BluetoothHeadset headsetProfile = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
        startEngine();
        MclIoTriggerRecorder recorder = MclEngineProxy.ListenIoTrigger("BTH", "Mute");

        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("HS-3100 #1");
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        assertEquals("HS-3100 #1", MclEngineProxy.GetNamedVariable("AUDIO_BTH_NAME"));
        assertEquals("00:11:22:33:44:55", MclEngineProxy.GetNamedVariable("AUDIO_BTH_MAC"));

        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertEquals(2, MclEngineProxy.getHeadsetManager().getSource());
        assertEquals("HS_3100__1", MclEngineProxy.GetAudioSourceName());

        broadcast(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[]{"XHSMICMUTE", 1}));
        assertEquals("Y", MclEngineProxy.GetNamedVariable("AUDIO_BTH_MUTE"));
        assertTrue(recorder.AwaitEvents(1, 1000));
        assertEquals("BTH:Mute", recorder.GetEvents().get(0));
        assertEquals(Arrays.asList("Y"), recorder.GetParameters(0));

        // the volume now goes to the headset's stream, no longer to the speech stream
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        AbstractAppManager.getManager().getAudioHelper().setVolume(100);
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumePercentAndStepsFollowTheActiveStream() {
        startEngine();
        IMclAudioHelper helper = AbstractAppManager.getManager().getAudioHelper();
        shadowOf(audioManager).setStreamMaxVolume(30);

        assertTrue(helper.setVolume(50));
        assertEquals(15, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(50, helper.getVolume());
        assertEquals(20, helper.getVolumeMaxStep());
        assertEquals(10, helper.getVolumeStep());
        helper.stepUpVolume();
        assertEquals(17, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        helper.setVolumeStep(25);
        assertEquals(30, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // without text-to-speech the volume is the voice call's
        MclEngineProxy.SetTTSAvailable(false);
        helper.setVolume(0);
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(30, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
