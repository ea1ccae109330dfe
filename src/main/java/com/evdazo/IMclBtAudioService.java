package com.evdazo;

/**
 * Volume and gain control of a Bluetooth headset.
 */
public interface IMclBtAudioService {
	long getVolume();

	boolean setVolume(long volume);

	boolean stepUpVolume();

	boolean stepDownVolume();

	/**
	 * Unlike IMclAudioHelper, the gain setter here also takes a waitForHeadset flag.
	 */
	boolean setAudioInputGainDB(double gainDB, boolean waitForHeadset);

	double getAudioInputGainDB();

	int getVolumeStep();

	boolean setVolumeStep(int volumeStep);

	int getVolumeMaxStep();
}
