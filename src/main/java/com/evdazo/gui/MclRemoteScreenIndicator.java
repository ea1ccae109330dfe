package com.evdazo.gui;

import android.content.Context;
import android.widget.ImageView;

import com.evdazo.android.common.util.R;

/**
 * Remote screen icon of the toolbar: the toolbar shows it while the screen is observed.
 */
public class MclRemoteScreenIndicator extends ImageView
{
	public MclRemoteScreenIndicator(Context context)
	{
		super(context);
		// Stays visible unless its owner hides it; nothing here changes visibility.
		setImageResource(R.drawable.indicator_remote_screen);
	}
}
