package com.evdazo.android.comm.instruction;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.evdazo.android.common.util.SmartCollection;

/**
 * CHP pairs a headset as CBP pairs a device: the first headset found whose address (parameter 1)
 * or name pattern (parameter 2) matches.
 */
public class CHPHeadsetPairingInstruction extends CBPBluetoothPairingInstruction {

	public CHPHeadsetPairingInstruction(SmartCollection smartCollection) {
		super(smartCollection);
	}

	@Override
	protected boolean match(BluetoothDevice device) {
		BluetoothClass bluetoothClass = device.getBluetoothClass();
		// Devices that report no class never match; only wearable headsets and handsfree devices
		// go on to the address or name test of CBP.
		return bluetoothClass != null
				&& (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
				|| bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)
				&& super.match(device);
	}
}
