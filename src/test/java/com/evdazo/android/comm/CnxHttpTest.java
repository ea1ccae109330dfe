package com.evdazo.android.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.client.CommClientHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * CNX, CNC, CND, CNA and CMQ against an MCL server played on 127.0.0.1: /file/, /host/, /queue/
 * and a bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class CnxHttpTest {

    /**
     * Fixed Last-Modified value sent by GET and HEAD; the STATUS test expects the DATE variable to
     * equal this instant formatted as yyyyMMddHHmmss in the default time zone.
     */
    private static final String LAST_MODIFIED = "Tue, 03 Jun 2025 10:15:30 GMT";

    private HttpServer server;
    private String base;
    private File dir;
    /**
     * The server handlers run on server threads, so these three are concurrent or synchronized
     * collections.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> lastHeaders = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts with an empty request log and a reset HTTP
        // client; the CND test counts requests from zero.
        CommTestHost.start();
        CommClientHttp.resetClient();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file/", this::file);
        // Not recorded, so GETTIME leaves the request log empty.
        server.createContext("/host/time", exchange -> reply(exchange, 200, "25/12/2030 10:20:30.000 UTC".getBytes(StandardCharsets.UTF_8)));
        // Catch-all for paths no other context matches (HttpServer picks the longest matching
        // prefix), such as the HEAD from CNC/CND and GET /ping from CNH.
        server.createContext("/", exchange -> {
            record(exchange);
            reply(exchange, 200, new byte[0]);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private byte[] record(HttpExchange exchange) throws IOException {
        // Uses the raw path so encoded characters stay visible, as in "my%20orders".
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
        // Holds only the headers of the latest request.
        lastHeaders.clear();
        // HttpServer normalises header-name case, so names are lowercased here for lookup and only
        // the first value is kept.
        exchange.getRequestHeaders().forEach((k, v) -> lastHeaders.put(k.toLowerCase(), v.get(0)));
        InputStream in = exchange.getRequestBody();
        // Inflates a gzip body so the store keeps the original bytes; the large-file test checks
        // 9000 stored bytes.
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 means no body; 0 would start a chunked response.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The server's file store: POST stores, GET sends (from a "N-*" range), HEAD tells, DELETE, PUT renames. */
    private void file(HttpExchange exchange) throws IOException {
        byte[] body = record(exchange);
        // Decoded path, unlike the log, so the key is the plain resource name.
        String name = exchange.getRequestURI().getPath().substring("/file/".length());
        byte[] stored = files.get(name);
        switch (exchange.getRequestMethod()) {
            case "POST":
                files.put(name, body);
                reply(exchange, 200, new byte[0]);
                break;
            case "GET":
                if (stored == null) {
                    reply(exchange, 404, new byte[0]);
                    break;
                }
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Only the start of a "N-*" range is read; "4-*" on a 10-byte file sends bytes 4
                // to 9.
                int from = range == null ? 0 : Integer.parseInt(range.substring(0, range.indexOf('-')));
                // File-Size is always the full length, even when only a tail is sent.
                exchange.getResponseHeaders().add("File-Size", String.valueOf(stored.length));
                exchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
                reply(exchange, 200, Arrays.copyOfRange(stored, from, stored.length));
                break;
            case "HEAD":
                exchange.getResponseHeaders().add("File-Size", String.valueOf(stored.length));
                exchange.getResponseHeaders().add("File-MD5", "md5-of-" + name);
                // Names starting with "nodate" get no Last-Modified, so STATUS leaves DATE empty.
                if (!name.startsWith("nodate")) {
                    exchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
                }
                // No body for HEAD, so the exchange is closed here instead of through a response
                // stream.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                break;
            case "DELETE":
                // A 404 here reaches the script as error code 41.
                reply(exchange, files.remove(name) == null ? 404 : 200, new byte[0]);
                break;
            case "PUT":
                // PUT is sent to the new name with the old name as body: RENAME "b.txt", "a.txt"
                // moves a.txt to b.txt.
                files.put(name, files.remove(new String(body, StandardCharsets.UTF_8)));
                reply(exchange, 200, new byte[0]);
                break;
            default:
                reply(exchange, 405, new byte[0]);
        }
    }

    /**
     * CNX arguments are target, service, method and resource, followed by the method parameters.
     */
    private MclEnvironment cnx(String service, String method, String resource, Object... params) {
        Object[] all = new Object[4 + params.length];
        all[0] = base;
        all[1] = service;
        all[2] = method;
        all[3] = resource;
        System.arraycopy(params, 0, all, 4, params.length);
        return MclEngineProxy.RunInstruction("CNX", all);
    }

    private static void assertNoError(MclEnvironment env) {
        // The engine's message is used as the assertion message so a failure shows why.
        assertEquals(env.GetErrorMessage(), 0, env.GetErrorCode());
    }

    @Test
    public void sendAndReceiveAFile() throws Exception {
        File local = new File(dir, "report.csv");
        Files.write(local.toPath(), "a;b\n1;2\n".getBytes(StandardCharsets.UTF_8));

        assertNoError(cnx("FILE", "SEND", "in/report.csv", local.getAbsolutePath()));
        assertEquals("POST /file/in/report.csv", requests.get(0));
        // "a;b\n1;2\n" is 8 bytes.
        assertEquals("8", lastHeaders.get("file-size"));
        assertEquals("True", lastHeaders.get("post-always"));
        assertArrayEquals(Files.readAllBytes(local.toPath()), files.get("in/report.csv"));

        File back = new File(dir, "back/report.csv");
        assertNoError(cnx("FILE", "RECEIVE", "in/report.csv", back.getAbsolutePath()));
        assertEquals("a;b\n1;2\n", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(back.getPath() + ".part").exists());
    }

    @Test
    public void largeTextFileIsSentGzipped() throws Exception {
        // 9000 bytes of one repeated letter, large enough that SEND compresses it.
        char[] text = new char[9000];
        Arrays.fill(text, 'x');
        File local = new File(dir, "big.txt");
        Files.write(local.toPath(), new String(text).getBytes(StandardCharsets.US_ASCII));

        assertNoError(cnx("FILE", "SEND", "big.txt", local.getAbsolutePath()));

        assertEquals("gzip", lastHeaders.get("content-encoding"));
        assertEquals("9000", lastHeaders.get("file-size"));
        assertEquals(9000, files.get("big.txt").length);
    }

    @Test
    public void resumableReceiveAsksOnlyForTheMissingBytes() throws Exception {
        files.put("data.bin", "0123456789".getBytes(StandardCharsets.US_ASCII));
        File local = new File(dir, "data.bin");
        // A 4-byte .part file already exists, so the receive must resume at offset 4.
        Files.write(new File(dir, "data.bin.part").toPath(), "0123".getBytes(StandardCharsets.US_ASCII));

        assertNoError(cnx("FILE", "RECEIVE", "data.bin", local.getAbsolutePath(), "resumable"));

        assertEquals("4-*", lastHeaders.get("range"));
        assertEquals("0123456789", new String(Files.readAllBytes(local.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void missingRemoteFileGivesAnErrorAndNoPartFile() {
        MclEnvironment env = cnx("FILE", "RECEIVE", "none.txt", new File(dir, "none.txt").getAbsolutePath());

        assertEquals(1, env.GetErrorCode());
        assertTrue(env.GetErrorMessage(), env.GetErrorMessage().endsWith("return code 404"));
        assertFalse(new File(dir, "none.txt.part").exists());
    }

    @Test
    public void statusDeleteAndRename() throws Exception {
        files.put("a.txt", new byte[12]);
        files.put("nodate.txt", new byte[3]);

        // Parameters come in pairs of keyword and variable reference.
        MclEnvironment env = cnx("FILE", "STATUS", "a.txt", "SIZE", "&SIZE", "DATE", "&DATE", "MD5", "&MD5");
        assertNoError(env);
        assertEquals("MD5", lastHeaders.get("file-digest"));
        assertEquals("12", env.GetVariableValue("SIZE"));
        SimpleDateFormat local = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(local.format(http.parse(LAST_MODIFIED)), env.GetVariableValue("DATE"));
        assertEquals("md5-of-a.txt", env.GetVariableValue("MD5"));

        MclEnvironment noDate = cnx("FILE", "STATUS", "nodate.txt", "SIZE", "&SIZE", "DATE", "&DATE");
        assertNoError(noDate);
        assertEquals("3", noDate.GetVariableValue("SIZE"));
        assertEquals("", noDate.GetVariableValue("DATE"));

        assertNoError(cnx("FILE", "RENAME", "b.txt", "a.txt"));
        assertNull(files.get("a.txt"));
        assertEquals(12, files.get("b.txt").length);

        assertNoError(cnx("FILE", "DELETE", "b.txt"));
        assertTrue(files.isEmpty() || !files.containsKey("b.txt"));
        // A second delete finds nothing: 404, which becomes engine error 41.
        assertEquals(41, cnx("FILE", "DELETE", "b.txt").GetErrorCode());
    }

    @Test
    public void hostTimeIntoAVariable() throws Exception {
        MclEnvironment env = cnx("HOST", "GETTIME", "", "&TIME");

        assertNoError(env);
        SimpleDateFormat utc = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").format(utc.parse("25/12/2030 10:20:30.000")), env.GetVariableValue("TIME"));
    }

    @Test
    public void unknownMethodIsAnError() {
        assertEquals(1, cnx("FILE", "FETCH", "a.txt").GetErrorCode());
        // The method is rejected before any request is sent.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void connectAndDisconnect() {
        assertNoError(MclEngineProxy.RunInstruction("CNC", base));
        assertEquals("HEAD /", requests.get(0));

        assertNoError(MclEngineProxy.RunInstruction("CND", base));
        assertEquals("HEAD /", requests.get(1));
        // Disconnecting sends one last HEAD asking the server to close the connection.
        assertEquals("Close", lastHeaders.get("connection"));

        assertNoError(MclEngineProxy.RunInstruction("CND", base));
        // With no client left, a second CND sends nothing.
        assertEquals("no client left to disconnect", 2, requests.size());
    }

    @Test
    public void aliasDefinedByCnaIsTheTargetOfCnxAndCnh() {
        files.put("x.txt", "x".getBytes(StandardCharsets.US_ASCII));
        // An alias not yet defined fails without any request.
        assertEquals(1, MclEngineProxy.RunInstruction("CNX", "SRV", "FILE", "DELETE", "x.txt").GetErrorCode());
        assertTrue(requests.isEmpty());

        assertNoError(MclEngineProxy.RunInstruction("CNA", "SRV", base));

        assertNoError(MclEngineProxy.RunInstruction("CNX", "SRV", "FILE", "DELETE", "x.txt"));
        assertEquals("DELETE /file/x.txt", requests.get(0));
        // "srv/ping" resolves the alias case-insensitively and keeps the rest as the path.
        assertNoError(MclEngineProxy.RunInstruction("CNH", "srv/ping", "GET", "", "", "", "", "&CODE"));
        assertEquals("GET /ping", requests.get(1));
    }

    @Test
    public void queuePostAndGet() {
        List<String> posted = new ArrayList<>();
        server.createContext("/queue/", exchange -> {
            byte[] body = record(exchange);
            // The ticket follows the request count after recording, so the POST gets T1 and the
            // GET gets T2.
            exchange.getResponseHeaders().add("Queue-Ticket", "T" + requests.size());
            if ("POST".equals(exchange.getRequestMethod())) {
                posted.add(new String(body, StandardCharsets.UTF_8));
                reply(exchange, 200, new byte[0]);
            } else {
                reply(exchange, 200, "red|green|blue".getBytes(StandardCharsets.UTF_8));
            }
        });

        // The values after the empty argument are joined with '|' into the body.
        MclEnvironment post = MclEngineProxy.RunInstruction("CMQ", base, "POST", "my orders", "&TICKET", "", "a", "b");
        assertNoError(post);
        assertEquals("POST /queue/my%20orders", requests.get(0));
        assertEquals("a|b", posted.get(0));
        assertEquals("T1", post.GetVariableValue("TICKET"));

        // The reply is split at the first '|': FIRST gets "red", REST the remainder.
        MclEnvironment get = MclEngineProxy.RunInstruction("CMQ", base, "GET", "my orders", "&TICKET", "&FIRST", "&REST");
        assertNoError(get);
        assertEquals("T2", get.GetVariableValue("TICKET"));
        assertEquals("red", get.GetVariableValue("FIRST"));
        assertEquals("green|blue", get.GetVariableValue("REST"));
    }

    @Test
    public void bridgeSendsVariablesAndStoresTheReplyFiles() throws Exception {
        server.createContext("/erp/", exchange -> {
            record(exchange);
            exchange.getResponseHeaders().add("MCL-Variables", "{\"Total\":\"42\",\"state\":\"ok\"}");
            exchange.getResponseHeaders().add("Content-Type", "multipart/mixed; boundary=XyZ");
            reply(exchange, 200, ("--XyZ\r\n"
                    + "Content-Disposition: attachment; filename=\"order.txt\"\r\nContent-Description: Order\r\n\r\n"
                    + "order 1\r\n--XyZ\r\nContent-Type: text/plain\r\n\r\nsecond\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        });
        File target = new File(dir, "bridge");

        // "I" sends customer=C1 as a JSON object in the MCL-Variables header, "O"/"o" copy reply
        // variables, and "S" stores the reply parts in target and lists them in &FILES.
        MclEnvironment env = cnx("BRIDGE", "erp", "orders/new one", "J", "I", "customer", "C1", "O", "total", "&TOTAL",
                "o", "STATE", "&STATE", "S", "&FILES", target.getAbsolutePath());

        assertNoError(env);
        assertEquals("POST /erp/orders/new%20one", requests.get(0));
        assertEquals("{\"customer\":\"C1\"}", lastHeaders.get("mcl-variables"));
        assertEquals("42", env.GetVariableValue("TOTAL"));
        assertEquals("ok", env.GetVariableValue("STATE"));
        // Each entry is "file,description;". The second part has no file name, so it is stored as
        // partfile2.dat with an empty description.
        assertEquals("order.txt,Order;partfile2.dat,;", env.GetVariableValue("FILES"));
        assertEquals("order 1", new String(Files.readAllBytes(new File(target, "order.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("second", new String(Files.readAllBytes(new File(target, "partfile2.dat").toPath()), StandardCharsets.UTF_8));

        // without an 'S' triplet the reply files are ignored, the call still succeeds
        MclEnvironment noFiles = cnx("BRIDGE", "erp", "orders/new one", "J", "O", "total", "&TOTAL");
        assertNoError(noFiles);
        assertEquals("42", noFiles.GetVariableValue("TOTAL"));
    }

    @Test
    public void lastModifiedOffsetBecomesGmt() throws Exception {
        // fixGMT is private and static, so it is called by reflection with a null receiver.
        Method fixGMT = CommClientHttp.class.getDeclaredMethod("fixGMT", String.class);
        fixGMT.setAccessible(true);

        // Both a "GMT+0:00" suffix and a "+00:00" offset become plain "GMT".
        assertEquals("Tue, 03 Jun 2025 10:15:30 GMT", fixGMT.invoke(null, "Tue, 03 Jun 2025 10:15:30 GMT+0:00"));
        assertEquals("Tue, 03 Jun 2025 10:15:30 GMT", fixGMT.invoke(null, "Tue, 03 Jun 2025 10:15:30 +00:00"));
    }
}
