package com.evdazo.android.comm.client;

import com.evdazo.android.common.util.MclProjectContext;

import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the client of a protocol: http and https clients share one HTTP connection pool, an SFTP
 * client is kept per host so that its session lasts from CNC to CND across instructions.
 */
public class CommClientFactory {

    private static final Map<String, CommClientSftp> sftpClients = new ConcurrentHashMap<>();

    /**
     * @return the client, or null when the protocol has none.
     */
    public static CommClient getClient(String protocol, String host, MclProjectContext projectContext) throws UnknownHostException {
        // Checked before the protocol, so a missing host fails even for an unknown protocol.
        if (host == null || host.isEmpty()) {
            throw new UnknownHostException("No host in target " + protocol + "://");
        }
        // A null or unknown protocol matches no case and yields null.
        switch (protocol == null ? "" : protocol.toLowerCase(Locale.ENGLISH)) {
            case "http":
                // HTTP clients are made anew on every call; only SFTP clients are kept.
                return new CommClientHttp(host, projectContext);
            case "https":
                return new CommClientHttp(host, projectContext, true);
            case "sftp":
                // Keyed by host alone, so every SFTP target on that host shares one client and
                // session.
                CommClientSftp client = sftpClients.get(host);
                if (client == null) {
                    client = new CommClientSftp(host);
                    sftpClients.put(host, client);
                }
                return client;
            default:
                return null;
        }
    }
}
