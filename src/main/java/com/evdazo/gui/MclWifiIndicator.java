package com.evdazo.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import com.evdazo.android.common.util.R;

/**
 * Wi-Fi icon of the toolbar: grey without a Wi-Fi connection, else orange or green by signal
 * (-70 dBm); follows the Wi-Fi broadcasts while it is attached.
 */
public class MclWifiIndicator extends ImageView
{
	private boolean connected;
	/**
	 * -127 dBm, the invalid RSSI value, reads as weak until a broadcast gives a real signal.
	 */
	private int rssi = -127;

	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction()))
			{
				// Keeps the last value when the broadcast carries no new RSSI.
				rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, rssi);
			}
			else
			{
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				connected = info != null && info.isConnected();
				WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
				// Only a connected network's RSSI is read. On disconnect the old value stays, but
				// refresh shows wifi_off.
				if (connected && wifiInfo != null)
				{
					rssi = wifiInfo.getRssi();
				}
			}
			refresh();
		}
	};

	public MclWifiIndicator(Context context)
	{
		super(context);
		refresh();
	}

	private void refresh()
	{
		if (!connected)
		{
			setImageResource(R.drawable.wifi_off);
		}
		else
		{
			setImageResource(signalIcon(rssi));
		}
	}

	/**
	 * @return green from -70 dBm up, orange below
	 */
	static int signalIcon(int rssi)
	{
		// The boundary is inclusive: -70 dBm is green, -71 orange.
		return rssi >= -70 ? R.drawable.wifi_good : R.drawable.wifi_weak;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		// Until a broadcast arrives the icon stays grey. NETWORK_STATE_CHANGED_ACTION is sticky,
		// so registering usually delivers one at once.
		getContext().registerReceiver(wifiReceiver, filter, Context.RECEIVER_EXPORTED);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		getContext().unregisterReceiver(wifiReceiver);
		super.onDetachedFromWindow();
	}
}
