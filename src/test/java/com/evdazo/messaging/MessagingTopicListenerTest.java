package com.evdazo.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclIoTriggerRecorder;
import com.evdazo.android.comm.CommTestHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Messaging topics as a script listens to them (ON EMPMSG:&lt;topic&gt;), against a small management
 * server on 127.0.0.1 that queues messages and keeps each one until its ack id comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTopicListenerTest {

    /**
     * A long-polling message endpoint: a message stays queued and is sent again until a request
     * carries its ack id.
     */
    private HttpServer server;
    /** queued messages: ack id, body, tags (CR separated) */
    private final LinkedList<String[]> queue = new LinkedList<>();
    /** per request: time, topic header, ack id header */
    private final List<String[]> requests = new ArrayList<>();
    /**
     * Ack ids in the order their messages left the queue.
     */
    private final List<String> acks = new ArrayList<>();
    /**
     * The number of next requests to answer with 500 instead of polling.
     */
    private int failures;

    @Before
    public void setUp() throws Exception {
        CommTestHost.start();
        // Port 0 takes a free port, and ADM_URL_MSG is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A handler can block for up to 500 ms, and a single dispatcher thread would hold back
        // every other request during that time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/msg/receive", this::receive);
        server.start();
        MclEngineProxy.SetNamedVariable("ADM_URL_MSG", "http://127.0.0.1:" + server.getAddress().getPort() + "/msg");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        String[] message = null;
        int code;
        synchronized (this) {
            String ackId = exchange.getRequestHeaders().getFirst("MCL-MsgAckId");
            requests.add(new String[]{String.valueOf(System.currentTimeMillis()),
                    exchange.getRequestHeaders().getFirst("MCL-MsgTopic"), ackId});
            // Wakes awaitRequests as soon as a request is recorded.
            notifyAll();
            // Only the head of the queue can be acknowledged. Any other ack id leaves the queue
            // unchanged.
            if (ackId != null && !ackId.isEmpty() && !queue.isEmpty() && queue.getFirst()[0].equals(ackId)) {
                acks.add(queue.removeFirst()[0]);
            }
            if (failures > 0) {
                failures--;
                code = 500;
            } else {
                long end = System.currentTimeMillis() + 500;
                while (queue.isEmpty() && System.currentTimeMillis() < end) {
                    try {
                        // wait() releases the lock, so queue() can add a message and end the poll
                        // early.
                        wait(50);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // The message is peeked, not removed, so it comes again until its ack id is
                // returned.
                message = queue.peekFirst();
                code = message == null ? 204 : 200;
            }
        }
        byte[] body = new byte[0];
        if (message != null) {
            exchange.getResponseHeaders().add("MCL-MsgTopic", exchange.getRequestHeaders().getFirst("MCL-MsgTopic"));
            exchange.getResponseHeaders().add("MCL-UsrId", "op7");
            exchange.getResponseHeaders().add("MCL-MsgDtm", "20240501T101500");
            exchange.getResponseHeaders().add("MCL-MsgAckId", message[0]);
            // Tags travel as Base64 of the CR-separated list.
            exchange.getResponseHeaders().add("MCL-MsgUTags", Base64.getEncoder().encodeToString(message[2].getBytes(StandardCharsets.UTF_8)));
            body = message[1].getBytes(StandardCharsets.UTF_8);
        }
        // A length of -1 sends no body, as needed for 204 and 500. A length of 0 would mean a
        // chunked body.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void queue(String ackId, String body, String tags) {
        queue.add(new String[]{ackId, body, tags});
        notifyAll();
    }

    private synchronized boolean awaitRequests(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (requests.size() < count && System.currentTimeMillis() < end) {
            wait(50);
        }
        return requests.size() >= count;
    }

    /**
     * Relies on the subscriber thread being named "Subscriber-" followed by the topic.
     */
    private static boolean awaitSubscriberEnd(String topic, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            boolean alive = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                alive |= t.getName().equals("Subscriber-" + topic);
            }
            if (!alive) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void listenerGetsQueuedMessagesAndAcknowledgesEachOnTheNextRequest() throws Exception {
        queue("ack-1", "first body", "urgent\rblue");
        queue("ack-2", "second body", "");

        MclIoTriggerRecorder recorder = MclEngineProxy.ListenIoTrigger("EMPMSG", "T");
        try {
            assertTrue(recorder.AwaitEvents(2, 10000));
            // The third request is the one that carries ack-2, after the second event.
            assertTrue(awaitRequests(3, 5000));

            assertEquals(Arrays.asList("EMPMSG:T", "EMPMSG:T"), recorder.GetEvents());
            List<String> first = recorder.GetParameters(0);
            // The 19 parameters are: topic, user, time, ack id, three empty fields, ten tag slots
            // (CR-split and padded), the body, and the raw tags.
            assertEquals(19, first.size());
            assertEquals(Arrays.asList("T", "op7", "20240501T101500", "ack-1", "", "", ""), first.subList(0, 7));
            assertEquals(Arrays.asList("urgent", "blue", "", "", "", "", "", "", "", ""), first.subList(7, 17));
            assertEquals("first body", first.get(17));
            assertEquals("urgent\rblue", first.get(18));
            assertEquals("ack-2", recorder.GetParameters(1).get(3));
            assertEquals("second body", recorder.GetParameters(1).get(17));
            synchronized (this) {
                assertEquals("T", requests.get(0)[1]);
                // The first poll has nothing to acknowledge, so it sends no ack id.
                assertNull(requests.get(0)[2]);
                assertEquals("ack-1", requests.get(1)[2]);
                assertEquals("ack-2", requests.get(2)[2]);
                assertEquals(Arrays.asList("ack-1", "ack-2"), acks);
            }
        } finally {
            MclEngineProxy.StopIoTrigger("EMPMSG", recorder);
        }
    }

    @Test
    public void unconfirmedMessageIsNotAcknowledgedAndComesAgain() throws Exception {
        queue("ack-9", "keep me", "");
        MclIoTriggerRecorder recorder = MclEngineProxy.ListenIoTrigger("EMPMSG", "R");
        recorder.SetConfirm(false);
        try {
            // the listener waits 20 s for the confirmation, then asks again without the ack id
            assertTrue(recorder.AwaitEvents(2, 30000));
            assertEquals("ack-9", recorder.GetParameters(0).get(3));
            assertEquals("ack-9", recorder.GetParameters(1).get(3));
            synchronized (this) {
                // Without a confirmation the next poll sends no ack id, so ack-9 stays at the head
                // of the queue.
                assertNull(requests.get(1)[2]);
                assertTrue(acks.isEmpty());
            }
        } finally {
            MclEngineProxy.StopIoTrigger("EMPMSG", recorder);
        }
    }

    @Test
    public void serverErrorsBackOffThenTheMessageComes() throws Exception {
        // The first three polls get 500, and the fourth gets the message.
        failures = 3;
        queue("ack-5", "after errors", "");
        MclIoTriggerRecorder recorder = MclEngineProxy.ListenIoTrigger("EMPMSG", "E");
        try {
            assertTrue(recorder.AwaitEvents(1, 15000));
            assertEquals("after errors", recorder.GetParameters(0).get(17));
            synchronized (this) {
                long third = Long.parseLong(requests.get(2)[0]);
                long fourth = Long.parseLong(requests.get(3)[0]);
                // 250, 750 then 2250 ms after the third error
                assertTrue("" + (fourth - third), fourth - third >= 2000);
            }
        } finally {
            MclEngineProxy.StopIoTrigger("EMPMSG", recorder);
        }
    }

    @Test
    public void removedListenerStopsItsTopicsSubscriber() throws Exception {
        MclIoTriggerRecorder recorder = MclEngineProxy.ListenIoTrigger("EMPMSG", "S");
        assertTrue(awaitRequests(1, 5000));

        assertTrue(MclEngineProxy.StopIoTrigger("EMPMSG", recorder));

        // A stopped listener must end its thread, not just stop dispatching events.
        assertTrue(awaitSubscriberEnd("S", 5000));
        int count;
        synchronized (this) {
            count = requests.size();
        }
        // This is longer than the 500 ms poll, so a subscriber that was still alive would have
        // polled again by now.
        Thread.sleep(1500);
        synchronized (this) {
            assertEquals(count, requests.size());
        }
        // Stopping a listener that was already removed reports false.
        assertFalse(MclEngineProxy.StopIoTrigger("EMPMSG", recorder));
    }

    @Test
    public void messageArrivingAfterTheListenerLeftEndsTheSubscriberWithin20Seconds() throws Exception {
        MclIoTriggerRecorder recorder = MclEngineProxy.ListenIoTrigger("EMPMSG", "W");
        assertTrue(awaitRequests(1, 5000));
        MclEngineProxy.StopIoTrigger("EMPMSG", recorder);
        // The message lands on the poll that was already open when the listener left. It must be
        // dropped without an ack.
        queue("ack-w", "late", "");

        // 25 s leaves slack over the 20 s the subscriber waits for a confirmation.
        assertTrue(awaitSubscriberEnd("W", 25000));
        assertEquals(0, recorder.GetEvents().size());
        synchronized (this) {
            assertTrue(acks.isEmpty());
        }
    }
}
