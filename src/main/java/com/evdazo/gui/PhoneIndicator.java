package com.evdazo.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.evdazo.android.common.util.R;

/**
 * Phone icon of the toolbar, shown while a call rings or is going on; the toolbar registers its
 * receiver for the phone state broadcasts.
 */
public class PhoneIndicator extends ImageView
{
	/**
	 * Public so the toolbar can register it. Any state other than ringing or off-hook, including a
	 * missing one, hides the icon.
	 */
	public final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			boolean inCall = TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state);
			setVisibility(inCall ? VISIBLE : GONE);
		}
	};

	public PhoneIndicator(Context context)
	{
		super(context);
		setImageResource(R.drawable.indicator_phone);
	}
}
