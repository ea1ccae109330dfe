package com.evdazo.gui;

import android.content.Context;
import android.widget.ImageView;

import com.evdazo.android.common.util.R;

/**
 * Help icon of the toolbar; the toolbar shows it when the screen has a help and opens the help on a tap.
 */
public class MclHelpIndicator extends ImageView
{
	public MclHelpIndicator(Context context)
	{
		super(context);
		// Visibility and tap handling are set by the owner, not here.
		setImageResource(R.drawable.indicator_help);
	}
}
