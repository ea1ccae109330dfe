package com.evdazo.android.comm.ssh;

import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.common.util.MclProperties;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SSH settings of a host, read from a .mauth file with auth_type ssh. Section [auth]: host,
 * port (22), user, password, private_key, passphrase, strict_host_key_checking (Y/N, N),
 * known_hosts; section [jsch] holds JSch session options. Paths may start with an alias.
 */
public class SshConfigManager {

    /**
     * Keyed by the id given to registerConfig; registering the same id again replaces that id's
     * settings.
     */
    private static final Map<String, SshConfigManager> configs = new ConcurrentHashMap<>();

    private final String host;
    private final int port;
    private final String userLogin;
    private final String userPassword;
    private final String privateKeyPath;
    private final String privateKeyPassphrase;
    private final boolean strictHostKeyChecking;
    private final String knownHostsPath;
    private final Properties jschConfig = new Properties();

    private SshConfigManager(MclProperties properties) {
        host = properties.get("auth", "host");
        final String portValue = properties.get("auth", "port");
        // Without a port the SSH default 22 is used. A value that is not a number throws
        // NumberFormatException here, so registerConfig stores nothing.
        port = portValue == null ? 22 : Integer.parseInt(portValue.trim());
        userLogin = properties.get("auth", "user");
        userPassword = properties.get("auth", "password");
        privateKeyPath = properties.get("auth", "private_key");
        privateKeyPassphrase = properties.get("auth", "passphrase");
        final String strict = properties.get("auth", "strict_host_key_checking");
        // Only a value starting with Y, in any case and after trimming, turns checking on. For
        // example, "yes" gives true, while "N", "1" or no value give false.
        strictHostKeyChecking = strict != null && strict.trim().toUpperCase(Locale.ENGLISH).startsWith("Y");
        knownHostsPath = properties.get("auth", "known_hosts");
        // A missing [jsch] section leaves the options empty; otherwise its entries are copied as
        // they are.
        final Map<String, String> jsch = properties.getSection("jsch");
        if (jsch != null) {
            jschConfig.putAll(jsch);
        }
    }

    public static void registerConfig(String id, MclProperties properties) {
        configs.put(id, new SshConfigManager(properties));
    }

    /**
     * @return the settings of the host and port, or null when no configuration names them.
     */
    public static SshConfigManager getConfig(String host, int port) {
        // Host is compared ignoring case and must not be null. If several ids name the same host
        // and port, the one found first in the map's order is returned.
        for (SshConfigManager config : configs.values()) {
            if (host.equalsIgnoreCase(config.host) && port == config.port) {
                return config;
            }
        }
        return null;
    }

    public boolean isUserPasswordAvailable() {
        // Password login needs both the user and the password.
        return userLogin != null && userPassword != null;
    }

    public boolean isPrivateKeyAvailable() {
        return privateKeyPath != null;
    }

    public boolean isStrictHostKeyChecking() {
        return strictHostKeyChecking;
    }

    public Properties getJschConfig() {
        return jschConfig;
    }

    public String getKnownHostsPath() {
        return knownHostsPath;
    }

    public String getKnownHostsAbsolutePath() {
        return MclEngineProxyHelper.resolvePathOrAlias(knownHostsPath);
    }

    public String getPrivateKeyPassphrase() {
        return privateKeyPassphrase;
    }

    public String getPrivateKeyAbsolutePath() {
        return MclEngineProxyHelper.resolvePathOrAlias(privateKeyPath);
    }

    public String getNotNullUserLogin() {
        return userLogin == null ? "" : userLogin;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getUserPassword() {
        return userPassword;
    }
}
