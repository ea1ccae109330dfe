/*
 * Picks the port for https requests to mcl4e.com hosts that give no explicit port, by opening
 * plain TCP connections first to 443 and then to each port from CloudUtils.getSecurePortList() in
 * order. The first port that connects is cached in static fields, along with the Wi-Fi SSID in use
 * at the time, so all instances share one result. A later call on the same SSID returns the cached
 * port without probing. A change of SSID clears the cache and probing starts again. Other hosts
 * and schemes, and hosts that carry a port, go to DefaultSchemePortResolver.
 */
package com.evdazo.android.comm.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.util.StringUtil;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.conn.SchemePortResolver;
import cz.msebera.android.httpclient.conn.UnsupportedSchemeException;
import cz.msebera.android.httpclient.impl.conn.DefaultSchemePortResolver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Resolves the https port for mcl4e.com hosts by probing the default port and then
 * a list of alternate secure ports, remembering the working port per Wi-Fi network.
 */
public class Mcl4ePortResolver implements SchemePortResolver {
    /**
     * SSID that the cached result belongs to; it is set only after a probe connects, so it keeps
     * the older SSID while every probe fails.
     */
    private static String networkID;
    private static boolean successOnDefaultPort;
    /**
     * -1 means no alternate port has worked for networkID; otherwise it is an index into
     * securePorts.
     */
    private static int alternateSuccessfulPortIndex = -1;
    private WifiManager wifiManager;
    private static int[] securePorts;
    private static final int DEFAULT_HTTPS_PORT=443;

    public Mcl4ePortResolver() {
        this.wifiManager = ((WifiManager)MclAndroidApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // securePorts is static, so each new instance replaces the list that
        // alternateSuccessfulPortIndex indexes into for all instances.
        this.securePorts = CloudUtils.getSecurePortList();
    }

    @Override
    public int resolve(HttpHost httpHost) throws UnsupportedSchemeException {
        String scheme = httpHost.getSchemeName();
        String hostname = httpHost.getHostName();
        int port = httpHost.getPort();
        // A port below 1 means the host carries no explicit port, because HttpHost uses -1 then.
        if ((hostname.contains("mcl4e.com")) && (port < 1) && scheme.equalsIgnoreCase("https")) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String currentNetworkID = wifiInfo == null ? null : wifiInfo.getSSID();
            if ( StringUtil.notSame(currentNetworkID, networkID) ) {
                // changing networks, reset static values and re-try default secure port
                successOnDefaultPort = false;
                alternateSuccessfulPortIndex = -1;
            }

            // If securePorts were {8443, 9443} and only 9443 connected, index 1 is stored and
            // later calls return 9443 here without a probe.
            if (successOnDefaultPort) {
                return DEFAULT_HTTPS_PORT;
            } else if (alternateSuccessfulPortIndex > -1) {
                return securePorts[alternateSuccessfulPortIndex];
            }
            // Try the default port first
            InetSocketAddress newAddress = new InetSocketAddress(hostname,DEFAULT_HTTPS_PORT);
            Socket tempSocket = new Socket();
            try {
                // Each probe blocks for up to 3000 ms, so a host that refuses every port can hold
                // a call for 3 s times (1 + securePorts.length).
                tempSocket.connect(newAddress, 3000);
                successOnDefaultPort = true;
                networkID = currentNetworkID;
            } catch(IOException ioe) {
                successOnDefaultPort = false;
            } finally {
                try {
                    // Only the TCP connect is tested; the socket is closed at once, and errors
                    // from close are ignored.
                    tempSocket.close();
                } catch (IOException ioe) {
                    //ignore
                }
            }
            if (successOnDefaultPort) {
                return DEFAULT_HTTPS_PORT;
            }
            // No luck on default port, iterate through alternate ports
            for (int i=0; i < securePorts.length; i++) {
                newAddress = new InetSocketAddress(hostname,securePorts[i]);
                tempSocket = new Socket();
                try {
                    tempSocket.connect(newAddress, 3000);
                    alternateSuccessfulPortIndex = i;
                    networkID = currentNetworkID;
                    return securePorts[i];
                } catch(IOException ioe) {
                    // try the next port
                } finally {
                    try {
                        tempSocket.close();
                    } catch (IOException ioe) {
                        //ignore
                    }
                }

            }

        }
        // Also reached when every probe fails; the default resolver then gives 443 for https, and
        // nothing is cached.
        return DefaultSchemePortResolver.INSTANCE.resolve(httpHost);
    }

}
