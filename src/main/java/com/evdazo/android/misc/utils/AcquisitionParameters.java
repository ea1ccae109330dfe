package com.evdazo.android.misc.utils;

/**
 * Screen-capture settings of a remote screen session: the scale and JPEG quality of each frame.
 */
public class AcquisitionParameters {

	private final float scale;
	private final int quality;

	public AcquisitionParameters(float scale, int quality) {
		this.scale = scale;
		this.quality = quality;
	}

	public float getScale() {
		return scale;
	}

	public int getQuality() {
		return quality;
	}
}
