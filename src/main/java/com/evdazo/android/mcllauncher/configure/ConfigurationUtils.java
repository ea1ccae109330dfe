package com.evdazo.android.mcllauncher.configure;

import android.net.ProxyInfo;
import android.util.Base64;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;

import com.evdazo.android.mcllauncher.configure.model.ConfigurationHeader;
import com.evdazo.android.mcllauncher.configure.model.DecryptException;

import java.util.Arrays;

/**
 * Helpers of the device's staging (provisioning) configuration and its files.
 */
public class ConfigurationUtils {

    /**
     * Sets the network's HTTP proxy: the PAC file when one is given, else the host and port, with
     * the comma-separated hosts that bypass it.
     */
    public static void setupProxy(WifiConfiguration wc, String host, int port, String bypass, Uri pac) {
        if (pac != null) {
            // A PAC file takes precedence: host, port and bypass are then ignored.
            wc.setHttpProxy(ProxyInfo.buildPacProxy(pac));
        } else {
            wc.setHttpProxy(ProxyInfo.buildDirectProxy(host, port,
                    bypass == null ? null : Arrays.asList(bypass.split("\\s*,\\s*"))));
        }
    }

    /**
     * Decodes the data of a configuration file: the text after its header line, in Base64.
     *
     * @param pin the PIN of a protected file; data protected by a PIN is not decoded here.
     * @return the payload text's bytes
     * @throws DecryptException when the file has no header, is protected by a PIN or its data is
     *                          not Base64.
     */
    public static byte[] decodeQRData(String fileContent, String pin) throws DecryptException {
        // The header ends at the first CR, so a file with LF-only line ends reports "No
        // configuration header".
        int headerEnd = fileContent.indexOf('\r');
        if (headerEnd < 0) {
            throw new DecryptException("No configuration header");
        }
        boolean pinRequired;
        try {
            // Only the PIN flag is checked; the expiration is not.
            pinRequired = new ConfigurationHeader(fileContent.substring(0, headerEnd)).isPinRequired();
        } catch (IllegalArgumentException e) {
            throw new DecryptException("No configuration header");
        }
        if (pinRequired) {
            throw new DecryptException("The configuration is protected by a PIN");
        }
        try {
            // trim drops the LF of a CRLF and any trailing whitespace.
            return Base64.decode(fileContent.substring(headerEnd + 1).trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new DecryptException("Bad configuration data: " + e.getMessage());
        }
    }
}
