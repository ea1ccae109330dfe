package com.evdazo.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.client.CommClientHttp;
import com.evdazo.android.comm.util.MclHttpClientFactory;
import com.evdazo.android.comm.util.MclKeyStore;
import com.evdazo.android.common.util.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * What MclHttpClientFactory puts around every request: Basic and Bearer answers from the key
 * chain, the https registry with the MCL trust and client key stores, the retry deadline.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientSecurityTest {

    private HttpServer server;
    /**
     * The handler runs on server threads while the test reads the list, so access is synchronized.
     */
    private final List<String> authorizations = Collections.synchronizedList(new ArrayList<>());
    private File work;

    @Before
    public void setUp() throws Exception {
        CommTestHost.start();
        // The shared client is dropped so no stores or credentials from an earlier test carry
        // over.
        CommClientHttp.resetClient();
        work = Files.createTempDirectory("tls").toFile();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Server certificates written into the MCL directory would otherwise be trusted by later
        // tests.
        for (File pem : FileUtils.getMclBaseDirectory().listFiles((d, n) -> n.endsWith(".pem"))) {
            pem.delete();
        }
        // The installed client key store is removed for the same reason.
        new File(MclEngineProxy.GetFileLocation("<SYS>keystore.p12")).delete();
        CommClientHttp.resetClient();
    }

    /** Asks for the scheme's credentials (401) until the request carries them. */
    private void challenge(HttpExchange exchange, String scheme, String expected) throws java.io.IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // "-" marks a request without an Authorization header, so the order of attempts can be
        // checked.
        authorizations.add(authorization == null ? "-" : authorization);
        if (!expected.equals(authorization)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", scheme + " realm=\"mcl\"");
            exchange.sendResponseHeaders(401, -1);
        } else {
            exchange.sendResponseHeaders(200, -1);
        }
        exchange.close();
    }

    private String startHttp(String scheme, String expected) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> challenge(exchange, scheme, expected));
        server.start();
        // host:port with no scheme, the form the Basic test uses as its key chain key.
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void basicChallengeIsAnsweredFromTheKeyChainThenSentPreemptively() throws Exception {
        String host = startHttp("Basic", "Basic " + Base64.getEncoder().encodeToString("op:pw".getBytes(StandardCharsets.UTF_8)));
        // Keyed by host and port; the value holds user "op" and password "pw".
        MclEngineProxy.GetKeyChainService().SetKey("HTTP", host, "normal:op:pw");

        MclEnvironment first = MclEngineProxy.RunInstruction("CNH", "http://" + host + "/a", "GET", "", "", "", "", "&CODE");
        MclEnvironment second = MclEngineProxy.RunInstruction("CNH", "http://" + host + "/b", "GET", "", "", "", "", "&CODE");

        assertEquals(first.GetErrorMessage(), 0, first.GetErrorCode());
        assertEquals(0, second.GetErrorCode());
        assertEquals("200", second.GetVariableValue("CODE"));
        // /a is sent without credentials ("-"), answered 401, and retried with Basic; /b sends
        // Basic at once, with no 401 first.
        assertEquals(3, authorizations.size());
        assertEquals("-", authorizations.get(0));
        assertEquals(authorizations.get(1), authorizations.get(2));
    }

    @Test
    public void bearerChallengeIsAnsweredWithTheToken() throws Exception {
        String host = startHttp("Bearer", "Bearer tok-123");
        // Keyed by the address alone, without the port; the user is empty and the token takes the
        // password place.
        MclEngineProxy.GetKeyChainService().SetKey("HTTP", "127.0.0.1", "normal::tok-123");

        MclEnvironment env = MclEngineProxy.RunInstruction("CNH", "http://" + host + "/api", "GET", "", "", "", "", "&CODE");

        assertEquals(env.GetErrorMessage(), 0, env.GetErrorCode());
        assertEquals("200", env.GetVariableValue("CODE"));
        // The last entry is checked because the first attempt may go out without credentials.
        assertEquals("Bearer tok-123", authorizations.get(authorizations.size() - 1));
    }

    private File keytool(String alias, String store) throws Exception {
        File p12 = new File(work, store);
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + alias,
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        // The output is drained before waitFor so keytool cannot block on a full pipe.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return p12;
    }

    private static KeyStore load(File p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, "secret".toCharArray());
        }
        return ks;
    }

    private static String pem(String type, byte[] der) {
        // The body is wrapped at 64 characters with \n separators, as PEM lays it out.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    @Test
    public void httpsTrustsTheMclPemAndShowsTheInstalledClientKey() throws Exception {
        KeyStore serverKeys = load(keytool("server", "server.p12"));
        KeyStore clientKeys = load(keytool("client", "client.p12"));
        KeyStore trustedClients = KeyStore.getInstance("PKCS12");
        // The store must be loaded, here empty, before entries can be added.
        trustedClients.load(null, null);
        trustedClients.setCertificateEntry("client", clientKeys.getCertificate("client"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(serverKeys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The server accepts only the client certificate generated above.
        tmf.init(trustedClients);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = serverContext.getDefaultSSLParameters();
                // The handshake fails unless the client presents its key.
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        https.createContext("/", exchange -> {
            byte[] body = "secure".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.start();
        server = https;
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";

        MclEnvironment untrusted = MclEngineProxy.RunInstruction("CNH", url, "GET", "", "", "", "", "&CODE");
        // The server certificate is not yet in the MCL directory, so the request fails.
        assertNotEquals(0, untrusted.GetErrorCode());

        Files.write(new File(FileUtils.getMclBaseDirectory(), "server.pem").toPath(),
                pem("CERTIFICATE", serverKeys.getCertificate("server").getEncoded()).getBytes(StandardCharsets.US_ASCII));
        File clientPem = new File(work, "device.pem");
        // One file carries the private key followed by its certificate.
        Files.write(clientPem.toPath(), (pem("PRIVATE KEY", clientKeys.getKey("client", "secret".toCharArray()).getEncoded())
                + pem("CERTIFICATE", clientKeys.getCertificate("client").getEncoded())).getBytes(StandardCharsets.US_ASCII));
        assertTrue(MclKeyStore.getInstance().installPem(clientPem));
        // A client built before the install would keep the old stores, so a new one is forced.
        CommClientHttp.resetClient();

        MclEnvironment env = MclEngineProxy.RunInstruction("CNH", url, "GET", "", "", "", "", "&CODE", "", "V", "&BODY");
        assertEquals(env.GetErrorMessage(), 0, env.GetErrorCode());
        assertEquals("secure", env.GetVariableValue("BODY"));
    }

    @Test
    public void aClientIsMadeWhileTheStoredMclDirectoryDoesNotExistYet() {
        FileUtils.clearSavedLocation();
        // The stored directory does not exist when the client is made.
        FileUtils.storeMclBaseDirectoryToPrefs(new File(work, "missing").getPath());
        try {
            assertNotNull(MclHttpClientFactory.makeFreshClient(null));
        } finally {
            // The saved location is cleared so later tests use the default directory.
            FileUtils.clearSavedLocation();
        }
    }

    @Test
    public void noRetryAfterThePinTimeoutDeadline() throws Exception {
        AtomicInteger connections = new AtomicInteger();
        ServerSocket silent = new ServerSocket(0, 10, java.net.InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!silent.isClosed()) {
                try (Socket s = silent.accept()) {
                    connections.incrementAndGet();
                    // The request is read but never answered, and the connection is closed after
                    // 1.2 s.
                    s.getInputStream().read(new byte[4096]);
                    Thread.sleep(1200);
                } catch (Exception e) {
                    // accept throws once the socket is closed, and that ends the thread.
                    return;
                }
            }
        });
        acceptor.start();
        try {
            // With a 2000 ms deadline, the first try is cut at about 1.2 s and the retry at about
            // 2.4 s. That is past the deadline, so no third connection follows.
            MclEnvironment env = MclEngineProxy.RunInstruction(new MclEnvironment(2000), "CNH",
                    "http://127.0.0.1:" + silent.getLocalPort() + "/", "GET", "", "", "", "", "&CODE");

            assertNotEquals(0, env.GetErrorCode());
            assertEquals("one retry inside the 2 s deadline, none after it", 2, connections.get());
        } finally {
            silent.close();
        }
    }
}
