package com.evdazo.gui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.evdazo.android.common.util.R;

/**
 * RFID icon of the toolbar; a tap opens the RFID reader dialog.
 */
public class MclRfidIndicator extends ImageView
{
	public MclRfidIndicator(Context context)
	{
		super(context);
		setImageResource(R.drawable.indicator_rfid);
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog needs a FragmentManager. In any other context, such as a wrapped one,
				// the tap does nothing.
				if (getContext() instanceof FragmentActivity)
				{
					new RfidConnectionStatusDialog().show(((FragmentActivity) getContext()).getSupportFragmentManager(), "rfid_connection_status");
				}
			}
		});
	}
}
