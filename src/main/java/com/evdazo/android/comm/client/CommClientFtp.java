package com.evdazo.android.comm.client;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.comm.ftp.FtpConfigManager;

/**
 * The FTP side that the SFTP client shares: remote path splitting and the credentials of a host.
 */
public class CommClientFtp {

    /**
     * The credentials of a host for a method (FTP or SFTP): from a .mauth ftp configuration, else
     * from the engine key chain (type = method, key = host:port or host).
     *
     * @return null, "normal:user:password" or "keyfile:user:file[:passphrase]".
     */
    public static String getUsernameAndPassword(String host, int port, String method) {
        // A .mauth entry takes precedence over the key chain.
        final FtpConfigManager config = FtpConfigManager.getConfig(host, port);
        if (config != null && config.getEntry() != null) {
            return config.getEntry();
        }
        // "host:port" is looked up first, then the bare host: "srv:22", then "srv".
        final String entry = MclEngineProxy.GetKeyChainService().GetKey(method, host + ":" + port);
        return entry != null ? entry : MclEngineProxy.GetKeyChainService().GetKey(method, host);
    }

    /**
     * @return the directory part of a remote path: "/a" for "/a/b.txt", "/" for "/b.txt", "." for
     * "b.txt".
     */
    public static String getRemoteDir(String path) {
        // Backslashes count as separators too, so "a\b.txt" gives "a".
        final String normalized = path.replace('\\', '/');
        final int slash = normalized.lastIndexOf('/');
        if (slash < 0) {
            return ".";
        }
        return slash == 0 ? "/" : normalized.substring(0, slash);
    }

    /**
     * @return the name part of a remote path: "b.txt" for "/a/b.txt".
     */
    public static String getRemoteFilename(String path) {
        final String normalized = path.replace('\\', '/');
        // With no slash lastIndexOf is -1, so the whole path is the name; a trailing slash gives
        // "".
        return normalized.substring(normalized.lastIndexOf('/') + 1);
    }
}
