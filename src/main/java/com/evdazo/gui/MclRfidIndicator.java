package com.evdazo.gui;

import android.content.Context;
import android.widget.ImageView;

import com.evdazo.android.common.util.R;

/**
 * RFID icon of the toolbar.
 */
public class MclRfidIndicator extends ImageView
{
	public MclRfidIndicator(Context context)
	{
		super(context);
		setImageResource(R.drawable.indicator_rfid);
	}
}
