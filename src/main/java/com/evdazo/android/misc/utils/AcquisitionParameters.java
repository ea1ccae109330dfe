package com.evdazo.android.misc.utils;

/**
 * Screen-capture settings of a remote screen session: the scale and JPEG quality of each frame
 * and the number of frames taken per second.
 */
public class AcquisitionParameters {

	/**
	 * Values are kept as given; postProcess skips scaling for a scale of 0 or below, and
	 * buildAcquisitionParameters replaces a rate of 0 or below.
	 */
	private final float scale;
	private final int quality;
	private final int rate;

	public AcquisitionParameters(float scale, int quality, int rate) {
		this.scale = scale;
		this.quality = quality;
		this.rate = rate;
	}

	public float getScale() {
		return scale;
	}

	public int getQuality() {
		return quality;
	}

	public int getRate() {
		return rate;
	}

	/**
	 * The capture is the current activity's window (ScreenshotUtils), which holds no navigation bar.
	 */
	public boolean isIncludeNavBar() {
		return false;
	}
}
