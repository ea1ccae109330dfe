package com.evdazo.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * CBP and CHP: the interpreter waits for discovery and bonding, which the test plays through the
 * adapter's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairingTest {

    private BluetoothAdapter adapter;
    private Thread interpreter;

    @Before
    public void setUp() {
        CommTestHost.start();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        interpreter.join(5000);
    }

    private BluetoothDevice device(String mac, String name, int deviceClass, boolean bondStarts) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(bondStarts);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    /** Runs the instruction as the interpreter does and returns once discovery started. */
    private MclEnvironment start(long pinTimeout, String name, String mac, String pattern) throws InterruptedException {
        final MclEnvironment env = new MclEnvironment(pinTimeout);
        interpreter = new Thread(() -> MclEngineProxy.RunInstruction(env, name, mac, pattern));
        interpreter.start();
        for (long end = System.currentTimeMillis() + 5000; !adapter.isDiscovering() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        return env;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private static void bonded(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
    }

    @Test
    public void cbpPairsTheDeviceOfTheAddress() throws Exception {
        BluetoothDevice printer = device("00:11:22:33:44:55", "Printer", BluetoothClass.Device.Major.IMAGING, true);
        BluetoothDevice phone = device("66:77:88:99:AA:BB", "Phone", BluetoothClass.Device.PHONE_SMART, true);
        MclEnvironment env = start(5000, "CBP", "001122334455", "");

        found(phone);
        found(printer);
        bonded(printer);
        interpreter.join(5000);
        assertEquals(env.GetErrorMessage(), 0, env.GetErrorCode());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void anotherDeviceBondingLeavesCbpWaitingUntilThePinTimeout() throws Exception {
        BluetoothDevice phone = device("66:77:88:99:AA:BB", "Phone", BluetoothClass.Device.PHONE_SMART, true);
        MclEnvironment env = start(500, "CBP", "", "Printer*");

        found(phone);
        bonded(phone);
        interpreter.join(5000);
        assertEquals("Device not paired", env.GetErrorMessage());
        // the engine hears of the timeout just after the interpreter is woken
        for (long end = System.currentTimeMillis() + 1000; !env.IsPINTimedOut() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(env.IsPINTimedOut());
    }

    @Test
    public void theAbortKeyEndsCbp() throws Exception {
        MclEnvironment env = start(0, "CBP", "", "Printer*");

        assertTrue(env.Abort());
        interpreter.join(5000);
        assertFalse(interpreter.isAlive());
        assertEquals("Device not paired", env.GetErrorMessage());
    }

    @Test
    public void chpPairsOnlyAHeadsetOfTheNamePattern() throws Exception {
        BluetoothDevice speaker = device("00:11:22:33:44:66", "HS speaker", BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER, false);
        BluetoothDevice headset = device("00:11:22:33:44:77", "HS-3100", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, true);
        MclEnvironment env = start(5000, "CHP", "", "HS*");

        // a match that cannot bond would end the pairing
        found(speaker);
        found(headset);
        bonded(headset);
        interpreter.join(5000);
        assertEquals(env.GetErrorMessage(), 0, env.GetErrorCode());
    }
}
