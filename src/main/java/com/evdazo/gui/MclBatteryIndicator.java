package com.evdazo.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.ImageView;

import com.evdazo.android.common.util.R;

/**
 * Battery icon of the toolbar: follows the battery broadcasts while it is attached; red at 15% or
 * less, blue while charging.
 */
public class MclBatteryIndicator extends ImageView
{
	private static final int LOW_PERCENT = 15;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			update(intent);
		}
	};

	public MclBatteryIndicator(Context context)
	{
		super(context);
		setImageResource(R.drawable.battery_ok);
	}

	private void update(Intent intent)
	{
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		// The level is on the broadcast's own scale: level 30 of scale 200 is 15%, which already
		// shows red. A zero scale takes the level as a percentage.
		int percent = scale > 0 ? level * 100 / scale : level;
		// A full battery still on power counts as charging, so the charging icon wins over the low
		// one.
		boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		setImageResource(charging ? R.drawable.battery_charging : percent <= LOW_PERCENT ? R.drawable.battery_low : R.drawable.battery_ok);
		setContentDescription(percent + "%");
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// ACTION_BATTERY_CHANGED is sticky. Registering returns the last broadcast, so the icon is
		// right at once and does not wait for the next change.
		Intent sticky = getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
		if (sticky != null)
		{
			update(sticky);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		getContext().unregisterReceiver(batteryReceiver);
		super.onDetachedFromWindow();
	}
}
