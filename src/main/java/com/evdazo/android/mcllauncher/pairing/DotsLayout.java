package com.evdazo.android.mcllauncher.pairing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row under the pairing pager that holds its page dots.
 */
public class DotsLayout extends LinearLayout {

	/**
	 * The two-argument constructor is the one layout inflation calls.
	 */
	public DotsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
