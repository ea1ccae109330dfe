package com.evdazo.gui.voicepanel.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar of the voice panel.
 */
public class SeekBarHint extends SeekBar {

	public SeekBarHint(Context context, AttributeSet attrs) {
		// Adds nothing to SeekBar; the attributes are passed on for inflation from XML.
		super(context, attrs);
	}
}
