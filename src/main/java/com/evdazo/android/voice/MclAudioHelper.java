/*
 * Maps engine volume requests onto Android's AudioManager for whichever stream getActiveStream
 * picks. That is the voice call stream, or the TTS service's stream type when one exists, or
 * stream 6 when the headset manager reports source 2. Volume is set either as a percentage of the
 * stream's maximum or in steps. Streams with more than MAX_STEP native levels are rescaled onto 20
 * steps; smaller ones use their native levels as steps. Input gain getters and setters are fixed
 * stubs, and the default linear gain comes from an engine parameter.
 */
package com.evdazo.android.voice;

import android.content.Context;
import android.media.AudioManager;

import com.evdazo.IMclAudioHelper;
import com.evdazo.IMclHeadsetManager;
import com.evdazo.MclEngineProxy;
import com.evdazo.MclParameterService;
import com.evdazo.android.commons.addon.voice.IMclTTSService;

public class MclAudioHelper implements IMclAudioHelper {

	protected final AudioManager mAudioManager;
	
	/**
	 * Upper bound of the step scale exposed to the engine; getVolumeStep, setVolumeStep and
	 * getVolumeMaxStep all use it to rescale.
	 */
	private final int MAX_STEP = 20;

	private final int STREAM_BLUETOOTH_SCO = 6;
	private final int STREAM_VOICE_CALL = AudioManager.STREAM_VOICE_CALL;
	
	public MclAudioHelper(Context appContext) {		
		mAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);		
	}
	
	@Override
	public double getAudioInputGainDB() {
		return 0;
	}

	@Override
	public double getAudioMaxInputGainDB() {
		return 0;
	}

	@Override
	public boolean setAudioInputGainDB(double gainDB) {
		return false;
	}

	@Override
	public long getVolume() {
		final int activeStream = getActiveStream();		
		// different devices can have a different max volume value
		float currentVolume = mAudioManager.getStreamVolume(activeStream);
		float MaxVolume = mAudioManager.getStreamMaxVolume(activeStream);
		// Example: volume 7 of max 15 gives 46.67, and the long cast truncates it to 46.
		double resultVolume = (currentVolume * 100f) / MaxVolume;
		return (long) resultVolume;
	}

	@Override
	public boolean setVolume(long percent) {
		// Out-of-range percentages are clamped to 0..100 rather than rejected.
		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}
		
		float resultVolume = (float) percent / 100;
		final int activeStream = getActiveStream();
		int MaxVolume = mAudioManager.getStreamMaxVolume(activeStream);
		resultVolume *= MaxVolume;
		// Example: 50% with max 15 gives 7.5, which rounds to 8; flag 0 shows no system volume UI.
		mAudioManager.setStreamVolume(activeStream, Math.round(resultVolume), 0);
		
		return true;
	}

	public boolean stepVolume(final int stepSign) {
		// setVolumeStep clamps the result, so stepping past either end stays at 0 or the maximum
		// step.
		return setVolumeStep(getVolumeStep() + stepSign);
	}

	@Override
	public boolean stepUpVolume() {
		return stepVolume(1);
	}

	@Override
	public boolean stepDownVolume() {
		return stepVolume(-1);
	}

	int getActiveStream() {
		int activeStream = STREAM_VOICE_CALL;
		
		// Ask MclEngineProxy for conversation mode
		IMclTTSService instance = MclEngineProxy.GetTTSService();;
		if (instance != null) {
			activeStream = instance.getStreamType();
		}
		
		// Check if a Bluetooth SCO headset is active
		IMclHeadsetManager headsetManager = MclEngineProxy.getHeadsetManager();
		if (headsetManager != null) {
			// Checked after the TTS stream, so an active source 2 overrides it.
			if (headsetManager.getSource() == 2) {
				activeStream = STREAM_BLUETOOTH_SCO;
			}
		}
		
		return activeStream;
	}
	
	@Override
	public int getVolumeStep() {
		int volume;
		
		// different devices can have a different max volume value
		int MaxVolume = mAudioManager.getStreamMaxVolume(getActiveStream());
		if (MaxVolume > MAX_STEP) {
			// Example: level 15 of max 30 gives 0.5 × 20 = 10 steps.
			volume = (int) Math.round((mAudioManager.getStreamVolume(getActiveStream()) / (double) MaxVolume)
					* MAX_STEP);
		} else {
			volume = mAudioManager.getStreamVolume(getActiveStream());
		}
		
		return volume;
	}

	@Override
	public boolean setVolumeStep(int step) {
		
		if (step > getVolumeMaxStep()) {
			step = getVolumeMaxStep();
		} else if (step < 0) {
			step = 0;
		}
		
		int MaxVolume = mAudioManager.getStreamMaxVolume(getActiveStream());
		if (MaxVolume > MAX_STEP) {
			// Reverses getVolumeStep: step 10 with max 30 gives 10 / 20 × 30 = 15.
			step = (int) Math.round((step / (double) MAX_STEP)
					* MaxVolume);
		}
		
		MclParameterService parameterService = MclEngineProxy.GetParameterService();
		
		// Show the system volume UI only for the default headset source
		int showUI = 0;
		IMclHeadsetManager headsetManager = MclEngineProxy.getHeadsetManager();
		if (headsetManager != null && parameterService != null) {
	        // The UI shows only when both services exist, the source is 1, and the parameter is
	        // true (default true).
	        if (headsetManager.getSource() == 1 &&
		        parameterService.GetAsBool("Android.Audio.ShowVolumeUI", true)) {
	        	showUI = AudioManager.FLAG_SHOW_UI;
	        }
		}
		
		mAudioManager.setStreamVolume(getActiveStream(), step, showUI);
		
		return true;
	}

	@Override
	public int getVolumeMaxStep() {
		int MaxVolume = mAudioManager.getStreamMaxVolume(getActiveStream());
		if (MaxVolume > MAX_STEP) {
			return MAX_STEP;
		} else {
			return MaxVolume;
		}
	}

	@Override
	public double getDefaultLinearGainDB() {
		
		double linearGainDB = 32.5;
		MclParameterService parameterService = MclEngineProxy.GetParameterService();
		if (parameterService != null) {
			// Falls back to 32.5 dB when the parameter service is missing or lacks the key.
			linearGainDB = parameterService.GetAsDouble("VOICE.ASR.Default.LinearGainDB", linearGainDB);
		}

		return linearGainDB;
	}

}
