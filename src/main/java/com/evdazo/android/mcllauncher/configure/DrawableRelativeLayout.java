package com.evdazo.android.mcllauncher.configure;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Container of the staging screen's camera frame.
 */
public class DrawableRelativeLayout extends RelativeLayout {

	/**
	 * The two-argument constructor is the one layout inflation calls.
	 */
	public DrawableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
