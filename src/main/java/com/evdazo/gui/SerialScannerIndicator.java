package com.evdazo.gui;

import android.content.Context;
import android.widget.ImageView;

import com.evdazo.android.common.util.AbstractScanner;
import com.evdazo.android.common.util.R;

/**
 * Scanner icon of the toolbar, shown while the device has a scanner; refresh() reads it again when
 * the scanner state changes.
 */
public class SerialScannerIndicator extends ImageView
{
	public SerialScannerIndicator(Context context)
	{
		super(context);
		setImageResource(R.drawable.indicator_scanner);
		refresh();
	}

	public void refresh()
	{
		// Sets visibility only, from the scanner as it is now. It changes only when refresh() is
		// called again.
		setVisibility(AbstractScanner.getScanner() == null ? GONE : VISIBLE);
	}
}
