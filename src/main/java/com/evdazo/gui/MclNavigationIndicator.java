package com.evdazo.gui;

import android.content.Context;
import android.widget.ImageView;

import com.evdazo.android.common.util.R;

/**
 * Navigation icon of the toolbar, hidden until the toolbar shows it: green while the navigation
 * app is connected, grey otherwise.
 */
public class MclNavigationIndicator extends ImageView
{
	public MclNavigationIndicator(Context context)
	{
		super(context);
		// Starts grey and GONE. setConnected only swaps the image and never changes visibility.
		setConnected(false);
		setVisibility(GONE);
	}

	public void setConnected(boolean connected)
	{
		setImageResource(connected ? R.drawable.navigation_connected : R.drawable.navigation_disconnected);
	}
}
