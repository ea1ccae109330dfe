package com.evdazo.android.commons.addon.voice;

/**
 * Text-to-speech output.
 */
public interface IMclTTSService {
	/**
	 * @return the audio stream the speech is played on.
	 */
	int getStreamType();
}
