package com.evdazo.gui;

import android.content.Context;
import android.widget.ImageView;

/**
 * Notification place of the toolbar; it holds no image of its own.
 */
public class MclNotifier extends ImageView
{
	public MclNotifier(Context context)
	{
		// No image is set here, so it stays empty until its owner gives one.
		super(context);
	}
}
