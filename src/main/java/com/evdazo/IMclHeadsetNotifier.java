package com.evdazo;

/**
 * Listener of headset events.
 */
public interface IMclHeadsetNotifier {
	/**
	 * source takes the codes of IMclHeadsetManager.getSource.
	 */
	void onAudioSourceChange(int source, String name);

	/**
	 * mute is a boxed Boolean, so callers may pass null.
	 */
	void onHeadsetMute(Boolean mute, String keycode);

	void onHeadsetLowBattery(boolean low);
}
