package com.evdazo.gui;

/**
 * How a picture larger than its area is shown: F fit, S stretch, C crop centred, ONE crop from
 * the corner, T tile, NINE a nine-patch.
 */
public enum ImageDisplayType {
	/**
	 * The order sets each ordinal(); a constant added anywhere but the end shifts the later ones.
	 */
	F, S, C, ONE, T, NINE
}
