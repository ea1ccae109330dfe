package com.evdazo.gui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evdazo.android.common.util.R;
import com.evdazo.android.common.util.databinding.FragmentNetworkInfoBinding;
import com.evdazo.util.Connectivity;

/**
 * Network page of the network information pop-up (layout fragment_network_info): connection
 * type, IP address and, on Wi-Fi, the network name and signal.
 */
public class NetworkInfoFragment extends Fragment {

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentNetworkInfoBinding binding = FragmentNetworkInfoBinding.inflate(inflater, container, false);
        Context context = inflater.getContext();
        // Read once when the view is created; the page does not follow later network changes.
        NetworkInfo info = Connectivity.getNetworkInfo(context);
        binding.connectivityType.setText(info == null ? getString(R.string.no_connection) : Connectivity.getNetworkTypeName(info.getType()));
        // No IP address is shown without a network.
        binding.ipAddress.setText(info == null ? "" : Connectivity.getIPAddress(true));
        boolean wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        // The name and signal rows are hidden except on Wi-Fi, so other connections show only the
        // type and IP address.
        int wifiVisibility = wifi ? View.VISIBLE : View.GONE;
        binding.networkNameLabel.setVisibility(wifiVisibility);
        binding.networkNameValue.setVisibility(wifiVisibility);
        binding.signalLabel.setVisibility(wifiVisibility);
        binding.signalLevelDbm.setVisibility(wifiVisibility);
        binding.signalLevelIcon.setVisibility(wifiVisibility);
        if (wifi) {
            binding.networkNameValue.setText(Connectivity.getWifiSSID());
            WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            int rssi = wifiInfo.getRssi();
            binding.signalLevelDbm.setText(rssi + " dBm");
            // Uses the same -70 dBm threshold as the toolbar icon, so both show the same colour.
            binding.signalLevelIcon.setImageResource(MclWifiIndicator.signalIcon(rssi));
        }
        return binding.getRoot();
    }
}
