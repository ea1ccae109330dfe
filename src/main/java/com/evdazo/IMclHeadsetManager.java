package com.evdazo;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Headset state for the voice engine.
 */
public interface IMclHeadsetManager {
	/**
	 * @return -2 when not capturing, 0 internal microphone, 1 wired headset, 2 Bluetooth headset.
	 */
	int getSource();

	/**
	 * Name of the source that getSource reports; its codes are listed above.
	 */
	String getSourceName();

	/**
	 * Each notifier added here receives the IMclHeadsetNotifier events until removeNotifier.
	 */
	void addNotifier(IMclHeadsetNotifier notifier);

	void removeNotifier(IMclHeadsetNotifier notifier);

	List<BluetoothDevice> getAllHeadsets();

	long getHeadsetChangedElapseTime();

	boolean isMute();

	boolean isBatteryLow();
}
