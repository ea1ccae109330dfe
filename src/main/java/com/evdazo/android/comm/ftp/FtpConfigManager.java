package com.evdazo.android.comm.ftp;

import com.evdazo.android.common.util.MclProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The FTP credentials of a host, read from a .mauth file with auth_type ftp. Section [auth]: host,
 * port (21), user, password, or keyfile and passphrase.
 */
public class FtpConfigManager {

    private static final Map<String, FtpConfigManager> configs = new ConcurrentHashMap<>();

    private final String host;
    private final int port;
    private final String entry;

    private FtpConfigManager(MclProperties properties) {
        host = properties.get("auth", "host");
        final String portValue = properties.get("auth", "port");
        // The port defaults to 21; a non-numeric value throws NumberFormatException, so
        // registerConfig fails and nothing is stored.
        port = portValue == null ? 21 : Integer.parseInt(portValue.trim());
        final String user = properties.get("auth", "user");
        final String password = properties.get("auth", "password");
        final String keyfile = properties.get("auth", "keyfile");
        final String passphrase = properties.get("auth", "passphrase");
        // A keyfile wins over a password. Example: user ftp, keyfile k.pem, no passphrase gives
        // "keyfile:ftp:k.pem"; without a user, "keyfile::k.pem".
        if (keyfile != null) {
            entry = "keyfile:" + (user == null ? "" : user) + ":" + keyfile + (passphrase == null ? "" : ":" + passphrase);
        } else if (user != null && password != null) {
            entry = "normal:" + user + ":" + password;
        } else {
            // Neither a keyfile nor both user and password: no entry.
            entry = null;
        }
    }

    public static void registerConfig(String id, MclProperties properties) {
        // A second registration under the same id replaces the first.
        configs.put(id, new FtpConfigManager(properties));
    }

    /**
     * @return the configuration of the host and port, or null when none names them.
     */
    public static FtpConfigManager getConfig(String host, int port) {
        // Linear scan. The host matches in any case and must not be null; a config without a host
        // never matches. When several match, the map's unspecified order picks one.
        for (FtpConfigManager config : configs.values()) {
            if (host.equalsIgnoreCase(config.host) && port == config.port) {
                return config;
            }
        }
        return null;
    }

    /**
     * @return "normal:user:password", "keyfile:user:file[:passphrase]" or null.
     */
    public String getEntry() {
        return entry;
    }
}
