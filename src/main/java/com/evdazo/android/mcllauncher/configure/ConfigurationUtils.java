package com.evdazo.android.mcllauncher.configure;

import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;

import java.util.Arrays;

/**
 * Helpers of the device's staging (provisioning) configuration.
 */
public class ConfigurationUtils {

    /**
     * Sets the network's HTTP proxy: the PAC file when one is given, else the host and port, with
     * the comma-separated hosts that bypass it.
     */
    public static void setupProxy(WifiConfiguration wc, String host, int port, String bypass, Uri pac) {
        if (pac != null) {
            wc.setHttpProxy(ProxyInfo.buildPacProxy(pac));
        } else {
            wc.setHttpProxy(ProxyInfo.buildDirectProxy(host, port,
                    bypass == null ? null : Arrays.asList(bypass.split("\\s*,\\s*"))));
        }
    }
}
