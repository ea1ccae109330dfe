package com.evdazo.android.comm.logservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evdazo.android.remotescreen.RemoteScreenUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The log forwarder as the engine app drives it (TCP_FORWARD_START / TCP_FORWARD_STOP), with a
 * local TCP log source and the HTTP log server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LogForwarderTest {

    private ServerSocket source;
    private HttpServer logServer;
    /** per POST: path, X-Token, Mcl-LogType, body */
    private final List<String[]> posts = new ArrayList<>();
    private ServiceController<LogForwarder> controller;

    @Before
    public void setUp() throws Exception {
        source = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        source.setSoTimeout(10000);
        logServer = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        logServer.createContext("/logs/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (posts) {
                posts.add(new String[]{exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("X-Token"),
                        exchange.getRequestHeaders().getFirst("Mcl-LogType"), body});
                posts.notifyAll();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        logServer.start();
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) {
            controller.withIntent(new Intent("com.evdazo.android.TCP_FORWARD_STOP").putExtra("portNumber", source.getLocalPort()))
                    .startCommand(0, 99).destroy();
        }
        logServer.stop(0);
        source.close();
    }

    private void start(String initSequence) {
        Intent start = new Intent("com.evdazo.android.TCP_FORWARD_START")
                .putExtra("portNumber", source.getLocalPort())
                .putExtra("url", "http://127.0.0.1:" + logServer.getAddress().getPort() + "/logs")
                .putExtra("headers", "X-Token: abc")
                .putExtra("logType", "SCAN")
                .putExtra("initSequence", initSequence)
                .putExtra("retryDelay", 1)
                .putExtra("maxBuffer", 64)
                .putExtra("maxTime", 2);
        controller = Robolectric.buildService(LogForwarder.class, start).create().startCommand(0, 1);
    }

    private static byte[] read(Socket socket, int count) throws IOException {
        byte[] bytes = new byte[count];
        int n = 0;
        InputStream in = socket.getInputStream();
        while (n < count) {
            int r = in.read(bytes, n, count - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        return Arrays.copyOf(bytes, n);
    }

    private String[] awaitPost(int index, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (posts) {
            while (posts.size() <= index && System.currentTimeMillis() < end) {
                posts.wait(50);
            }
            return posts.size() > index ? posts.get(index) : null;
        }
    }

    private static byte[] frame(String record) {
        return ("\u0002" + record + "\u0003").getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void forwardsRecordsInBatchesByAgeAndSizeUntilStopped() throws Exception {
        start("LOGON\\0D");
        Socket socket = source.accept();
        assertEquals("LOGON\r", new String(read(socket, 6), StandardCharsets.ISO_8859_1));

        // by age: both records wait until the first is maxTime (2 s) old
        socket.getOutputStream().write(frame("rec-1"));
        socket.getOutputStream().write("noise".getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().write(frame("rec-2"));
        Thread.sleep(500);
        assertEquals(null, awaitPost(0, 300));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        String[] post = awaitPost(0, 5000);
        assertNotNull(post);
        assertEquals(Arrays.asList("/logs/send/", "abc", "SCAN", "rec-1rec-2"), Arrays.asList(post));

        // by size: over maxBuffer (64) bytes goes at once
        String thirty = "0123456789012345678901234567_";
        socket.getOutputStream().write(frame(thirty + "a"));
        socket.getOutputStream().write(frame(thirty + "b"));
        socket.getOutputStream().write(frame(thirty + "c"));
        post = awaitPost(1, 5000);
        assertNotNull(post);
        assertEquals(thirty + "a" + thirty + "b" + thirty + "c", post[3]);

        controller.withIntent(new Intent("com.evdazo.android.TCP_FORWARD_STOP").putExtra("portNumber", source.getLocalPort()))
                .startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // the source never sends again: the stop closes its connection
        socket.setSoTimeout(5000);
        assertEquals(-1, socket.getInputStream().read());
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        assertEquals(null, awaitPost(2, 1000));
        controller.destroy();
        controller = null;
    }

    @Test
    public void stoppingPostsTheRecordsStillWaitingForTheirTimedFlush() throws Exception {
        start(null);
        Socket socket = source.accept();
        socket.getOutputStream().write(frame("last"));
        Thread.sleep(500);
        assertEquals(null, awaitPost(0, 300));

        controller.withIntent(new Intent("com.evdazo.android.TCP_FORWARD_STOP").putExtra("portNumber", source.getLocalPort()))
                .startCommand(0, 2);
        String[] post = awaitPost(0, 5000);
        assertNotNull(post);
        assertEquals("last", post[3]);
    }

    @Test
    public void initSequenceSendsEscapesAbove7FAsSingleBytes() throws Exception {
        start("\\FF\\80!");
        Socket socket = source.accept();
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0x80, '!'}, read(socket, 3));
    }

    @Test
    public void initSequenceWithABackslashBeforeAnEscape() throws Exception {
        start("\\\\41");
        Socket socket = source.accept();
        assertEquals("\\A", new String(read(socket, 2), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void reconnectsAndSendsTheInitSequenceAgainAfterAConnectionError() throws Exception {
        start("HI");
        Socket first = source.accept();
        assertEquals("HI", new String(read(first, 2), StandardCharsets.ISO_8859_1));
        first.setSoLinger(true, 0);
        first.close();

        Socket second = source.accept();
        assertEquals("HI", new String(read(second, 2), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void stoppingLeavesTheRemoteScreenNotification() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification remote = RemoteScreenUtils.remoteScreenNotificationBuilder(RuntimeEnvironment.getApplication(), 0, "Server running...").build();
        manager.notify(RemoteScreenUtils.OBSERVED_NOTIFICATION_ID, remote);
        start(null);
        source.accept();

        controller.withIntent(new Intent("com.evdazo.android.TCP_FORWARD_STOP").putExtra("portNumber", source.getLocalPort()))
                .startCommand(0, 2).destroy();
        controller = null;

        assertNotNull(shadowOf(manager).getNotification(RemoteScreenUtils.OBSERVED_NOTIFICATION_ID));
    }
}
