package com.evdazo;

/**
 * Volume and gain contract the engine calls.
 */
public interface IMclAudioHelper {
	/**
	 * Gains are in decibels; volume is set in percent or moved by steps.
	 */
	double getAudioInputGainDB();

	double getAudioMaxInputGainDB();

	boolean setAudioInputGainDB(double gainDB);

	long getVolume();

	boolean setVolume(long percent);

	boolean stepUpVolume();

	boolean stepDownVolume();

	int getVolumeStep();

	boolean setVolumeStep(int step);

	int getVolumeMaxStep();

	double getDefaultLinearGainDB();
}
