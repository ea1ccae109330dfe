package com.evdazo.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Digital clock of the toolbar: shows the time in its format, in the current time zone, and
 * follows the time broadcasts while it is attached.
 */
public class MclClock extends TextView
{
	private DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);

	private final BroadcastReceiver timeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			refresh();
		}
	};

	public MclClock(Context context)
	{
		super(context);
		setSingleLine();
		refresh();
	}

	public void setFormat(DateFormat format)
	{
		if (format != null)
		{
			this.format = format;
		}
		refresh();
	}

	private void refresh()
	{
		// The zone is set again on every refresh because a DateFormat keeps the zone it was built
		// with. Without this it would miss ACTION_TIMEZONE_CHANGED.
		format.setTimeZone(TimeZone.getDefault());
		setText(format.format(new Date()));
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// TIME_TICK comes once a minute and reaches only receivers registered in code. The other
		// two actions catch manual clock and zone changes.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		getContext().registerReceiver(timeReceiver, filter, Context.RECEIVER_EXPORTED);
		refresh();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		getContext().unregisterReceiver(timeReceiver);
		super.onDetachedFromWindow();
	}
}
