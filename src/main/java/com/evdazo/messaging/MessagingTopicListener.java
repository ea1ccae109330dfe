/*
 * Long-polls a messaging endpoint for one topic on a background thread and hands each received
 * message to an IO-trigger listener. start() creates the SubscriberThread, or, if one is alive,
 * redelivers any pending message and wakes the thread. The thread loops while a listener is set:
 * it paces requests with Rate, sends a GET carrying the previous acknowledgement id, and packs a
 * 200 response into a variant vector. It then waits for decreaseLatch() and markDelivered() to
 * report delivery. An undelivered message is kept in pendingEventData for the next start(), and a
 * thread that ends without a listener unregisters its topic from the provider.
 */
package com.evdazo.messaging;

import android.util.Base64;
import android.util.Log;

import com.evdazo.IMclEventCallback;
import com.evdazo.IMclIoTriggerListener;
import com.evdazo.MclEngineProxy;
import com.evdazo.MclRawData;
import com.evdazo.MclRawDataMutable;
import com.evdazo.MclReleasableVariant;
import com.evdazo.MclVariantVectorMutable;
import com.evdazo.android.comm.CommPlugin;
import com.evdazo.android.comm.instruction.CNHInstruction;
import com.evdazo.android.comm.util.MclHttpClientFactory;
import com.evdazo.util.StringUtil;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessagingTopicListener {
    protected static String TAG = "MCLDJ-Messaging";
    /**
     * Monitor for the pending-message handoff in start() and for the thread's timed wait for a
     * listener; start() calls notifyAll on it to end that wait early.
     */
    private final Object[] LISTENER_SYNC = new Object[0];
    private final MclIoTriggerMessagingProvider messagingProvider;
    /**
     * Guarded by this object's monitor, which start() and the end of run() both hold; null means
     * no thread serves the topic.
     */
    private SubscriberThread subscriberThread;

    /**
     * The run loop continues while this is non-null, and stop() clears it, so it is the thread's
     * real on/off switch.
     */
    private IMclIoTriggerListener ioTriggerListener;
    // Postpone delivery
    private MclVariantVectorMutable pendingEventData;

    // Handle message order
    CountDownLatch messageDeliveredLatch;
    /**
     * Reset to false before each delivery and set by markDelivered(); the thread reads it after
     * the latch wait to decide whether to acknowledge the message.
     */
    AtomicBoolean messageDelivered = new AtomicBoolean(false);

    public MessagingTopicListener(MclIoTriggerMessagingProvider provider) {
        this.messagingProvider = provider;
    }

    /**
     * Returns true in every branch; the first call starts a thread, and later calls only swap the
     * listener, redeliver and wake.
     */
    public synchronized boolean start(IMclIoTriggerListener ioTriggerListener, String topic) {
        if (subscriberThread == null) {
            Log.d(TAG,"Create new subscriber thread : Subscriber-" + topic);
            // The name is built from the topic, e.g. topic "news" gives "Subscriber-news", and a
            // successor thread reuses it.
            subscriberThread = new SubscriberThread("Subscriber-" + topic, topic);
            // Set before the thread starts so the loop condition sees a listener on its first
            // check.
            this.ioTriggerListener = ioTriggerListener;
            subscriberThread.start();
        } else {
            synchronized (LISTENER_SYNC) {
                // Deliver a pending message before waking up the subscriber thread
                if (pendingEventData != null) {
                    Log.d(TAG,"Got pending messaging, let's triggering it just before wake up");
                    // Redelivery runs on the caller's thread with the new listener and waits on no
                    // latch; the pending vector is released only when OnIoTrigger returns true,
                    // otherwise it stays for a later start().
                    if (subscriberThread.onIoTriger(ioTriggerListener,topic,pendingEventData, subscriberThread.callback)) {
                        pendingEventData.Release();;
                        pendingEventData = null;
                    };
                }
                Log.d(TAG, "Thread : Subscriber-" + topic + " already exists, let's wake it up.");
                this.ioTriggerListener = ioTriggerListener;
                // Wakes a thread blocked in LISTENER_SYNC.wait(20000) that holds a message but had
                // no listener.
                LISTENER_SYNC.notifyAll();
            }
        }
        return true;
    }

    /**
     * Only clears the listener; the thread notices at its next loop check, which can come after an
     * in-flight long poll of up to 140 s.
     */
    public synchronized boolean stop() {
        ioTriggerListener = null;
        return true;
    }

    /**
     * Holds at most one pending message: a different vector replaces and releases the older one,
     * while the same vector failing again is kept as is.
     */
    private synchronized void keepMessageTemporary(MclVariantVectorMutable varEventData) {
        Log.d(TAG,"Message not delivered succesfully");
        if (pendingEventData != null) {
            if (pendingEventData == varEventData) {
                Log.d(TAG,"Re-fail to deliver message internally");
                return;
            }
            Log.d(TAG,"Going to Release variant vector (previous pending message is dropped)");
            pendingEventData.Release();;
            pendingEventData = null;
        }
        Log.d(TAG,"Store message temporary for potential delayed delivery");
        pendingEventData = varEventData;
    }

    private class SubscriberThread extends Thread {
        private String topic;
        private AtomicBoolean running = new AtomicBoolean(false);
        private CloseableHttpClient httpClient;
        /**
         * One callback per thread, bound to the outer listener object; start() also passes it when
         * redelivering a pending message.
         */
        private IMclEventCallback callback = new MclEventCallbackImpl(MessagingTopicListener.this);
        /**
         * Acknowledgement id of the last received message, sent on the next poll; cleared after
         * any 2xx reply and when delivery fails, so that message is not acknowledged.
         */
        private String lastAckId;

        private final Object[] SLEEP = new Object[0];

        public SubscriberThread(String name, String topic) {
            super(name);
            this.topic = topic;
        }

        @Override
        public synchronized void start() {
            running.set(true);
            super.start();
        }

        public void requestStop() {
            running.set(false);

            synchronized (running) {
                running.notifyAll();
            }
        }

        /**
         * Seconds sent as MCL-MsgTimeout; at 120 s it is below the 140000 ms socket timeout, so
         * the server normally answers before the client times out.
         */
        private final int m_RequestTimeout           = 120;
        /**
         * Backoff after an invalid reply starts at 250 ms and is capped at 5000 ms.
         */
        private final int m_MinRetryTimeout          = 250;
        private final int m_Rate                     = 1000;
        private final int m_MaxRetryTimeout          = 5000;
        /**
         * Milliseconds the thread waits for delivery to be reported before treating the message as
         * undelivered.
         */
        private final int m_DeliveredTimeout         = 20000;
        @Override
        public void run() {
            Log.d(TAG, "Starting thread " + Thread.currentThread().getName() + ".");

            // A successor thread may already carry the predecessor's client, in which case no new
            // one is built.
            if (httpClient==null) {
                httpClient = MclHttpClientFactory.makeFreshClient(CommPlugin.getCredentialsProvider());
            }
            // Read once per thread, so the receive URL is fixed to ADM_URL_MSG + "/receive" for
            // its lifetime.
            String urlPrefix = MclEngineProxy.GetNamedVariable("ADM_URL_MSG");
            final String url = urlPrefix  + "/receive";

            long slowDownTime = m_MinRetryTimeout;
            Rate rate = new Rate(m_Rate);

            while (ioTriggerListener != null) {

                // Rate returns how long to pause before this poll; zero means poll at once.
                long waitTimeMs = rate.get();
                if (waitTimeMs > 0) {
                    Log.d(TAG, "Slowdown..." + waitTimeMs + " ms");
                    slowDown(waitTimeMs);
                }

                if (ioTriggerListener != null) {
                    final HttpGet req = new HttpGet(url);
                    Map<String, String> headers = new HashMap<>();
                    // Named variables are read on every request, so changes take effect on the
                    // next poll.
                    final String appId  = MclEngineProxy.GetNamedVariable("APP_INFO_CODE");
                    String usrId = MclEngineProxy.GetNamedVariable("USR_ID");
                    headers.put("MCL-AppId", appId);
                    headers.put("MCL-UsrId", usrId);
                    headers.put("MCL-MsgTimeout", String.valueOf(m_RequestTimeout));
                    headers.put("MCL-Dtmu", MclEngineProxy.GetNamedVariable("DATETIME_TIMESTAMP_UTC"));
                    headers.put("MCL-MsgTopic", topic);
                        headers.put("MCL-MsgAckId", lastAckId);
                    if (! StringUtil.isEmpty(topic)){
                        headers.put("MCL-MsgTopic",topic);
                    }
                    if (!StringUtil.isEmpty(lastAckId)) {
                        Log.d(TAG,"Acknowledge previous message "+ lastAckId);
                        headers.put("MCL-MsgAckId", lastAckId);
                    }

                    // Merged after the fixed headers, so an ADM header with the same name
                    // overrides them.
                    applyAdmApiHeaders(headers, MclEngineProxy.GetNamedVariable("ADM_API_HEADER"));
                    applyHeaders(req, headers);
                    // The same 140000 ms bound applies to connecting, leasing a pooled connection
                    // and reading.
                    int socketTimeout = 140000;
                    RequestConfig config = RequestConfig.copy(RequestConfig.DEFAULT).setConnectTimeout(socketTimeout).setConnectionRequestTimeout(socketTimeout).setSocketTimeout(socketTimeout).build();
                    req.setConfig(config);

                    CloseableHttpResponse resp = null;
                    boolean resp_valid = false;
                    MclVariantVectorMutable varEventData = null;

                    try {
                        Log.d(TAG,"Start long polling (timeout=" + socketTimeout + " ms ; Mcl-MsgTimeout=" + m_RequestTimeout + " seconds)");
                        resp = httpClient.execute(req);
                        // Any 2xx counts as valid but only 200 builds a message, e.g. a 204 clears
                        // the ack id without backoff and without an event.
                        resp_valid = resp != null && resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 300;
                        if (resp_valid) {
                            lastAckId = null;
                        }

                        if (resp != null && resp.getStatusLine().getStatusCode() == 200) {
                            // Fixed layout of 19 entries: topic, user id, message time, ack id,
                            // three nulls, ten tag slots, body bytes, decoded tag bytes.
                            varEventData = MclVariantVectorMutable.Create();

                            addParam(varEventData, safeGetHeader(resp,"MCL-MsgTopic"));
                            addParam(varEventData, safeGetHeader(resp,"MCL-UsrId"));
                            addParam(varEventData, safeGetHeader(resp,"MCL-MsgDtm" ));

                            // Kept for the next poll so the server is told this message arrived.
                            lastAckId = safeGetHeader(resp,"MCL-MsgAckId");
                            addParam(varEventData, lastAckId);
                            addParam(varEventData, (String)null);
                            addParam(varEventData, (String)null);
                            addParam(varEventData, (String)null);

                            String tagsList = safeGetHeader(resp,"MCL-MsgUTags");

                            int tagsCount=0;
                            if (tagsList!=null) {
                                // Tags arrive Base64-encoded and separated by carriage returns;
                                // e.g. a decoded "a\rb" fills two slots and the loop below pads
                                // eight nulls.
                                String decoded = new String(Base64.decode(tagsList,0));

                                for (String tag : decoded.split("\r")) {
                                    addParam(varEventData, tag);
                                    if (++tagsCount >= 10) break;   // add up to 10 tags
                                }
                            }
                            // pad remainder of fixed 10 tags with nulls
                            for (int i=tagsCount; i<10; i++) {
                                addParam(varEventData, (String)null);
                            }

                            // The body is null when the response has no entity; the last entry
                            // holds the raw decoded tag bytes, or null when the header is missing.
                            addParam(varEventData, getMclRawDataForResponse(resp));
                            addParam(varEventData, getMclRawDataForBase64String(tagsList));

                            Log.d(TAG, "Message receive succesfull" + " (ackId:" + lastAckId);
                        }

                    } catch (IOException e) {
                        // A socket timeout is the normal end of a long poll with no message, so it
                        // is only logged verbosely.
                        if (e instanceof SocketTimeoutException) {
                            Log.v(TAG,"No response from server. Closing connection");
                        } else {
                            Log.e(TAG, "Fail to close response", e);
                        }
                    } finally {
                        // The response is closed on every path, after its entity has been
                        // buffered.
                        if (resp != null) {
                            try {
                                resp.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Fail to close response", e);
                            }
                        }
                    }

                    // With no message and an invalid reply the delay grows by a factor of three:
                    // 250, 750, 2250, then 6750, which is capped to 5000 ms.
                    if (varEventData == null) {
                        if (!resp_valid) {
                            Log.d(TAG, "Invalid response... slowDown " + slowDownTime);
                            slowDown(slowDownTime);
                            slowDownTime = slowDownTime + (2 * slowDownTime);
                            if (slowDownTime > m_MaxRetryTimeout) {
                                slowDownTime = m_MaxRetryTimeout;
                            }
                        }
                        // Loops back to the listener check, so stop() takes effect here.
                        continue;
                    }

                    // Wait until a listener is defined, or give up (and self-stop)
                    synchronized (LISTENER_SYNC) {
                        if (ioTriggerListener == null) {
                            try {
                                Log.d(TAG, "No listener... waiting up to 20 seconds");
                                LISTENER_SYNC.wait(20000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // copy to guard against concurrent change
                    final IMclIoTriggerListener tempListener = ioTriggerListener;

                    if (tempListener != null) {

                        // Wait up to m_DeliveredTimeout until the message is marked as delivered
                        messageDeliveredLatch = new CountDownLatch(1);
                        messageDelivered.set(false);

                        // A listener that returns false gets no wait; the message is parked for
                        // redelivery by the next start().
                        if (!onIoTriger(tempListener,topic,varEventData,callback)) {
                            keepMessageTemporary(varEventData);
                        } else {
                            try {
                                Log.d(TAG,"Waiting up to " + m_DeliveredTimeout + " ms");
                                // Returns when the latch is counted down or after 20000 ms,
                                // whichever comes first.
                                messageDeliveredLatch.await(m_DeliveredTimeout, TimeUnit.MILLISECONDS);
                                Log.d(TAG,"Finish waiting");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (!messageDelivered.get()) {
                                Log.d(TAG,"Message not delivered. Clear ackId because we don't want to acknowledge it in SQS");
                                lastAckId=null;
                                keepMessageTemporary(varEventData);
                            } else {
                                // Delivered messages are released here; undelivered ones are owned
                                // by pendingEventData instead.
                                varEventData.Release();
                            }
                        }
                        continue;
                    } else {
                        // After 20 s without a listener the ack id is dropped and the loop exits.
                        Log.d(TAG,"Still no listener... terminate receiver thread");
                        lastAckId = null;
                    }
                }

                // no more listeners
                break;
            }

            // Cleared under the outer lock that start() also holds. If a concurrent start() set a
            // listener after the loop ended, a new thread takes over here; otherwise a later
            // start() finds no thread and creates a new one.
            synchronized (MessagingTopicListener.this) {
                if (ioTriggerListener != null) {
                    SubscriberThread next = new SubscriberThread(getName(), topic);
                    // The successor inherits the ack id and HTTP client, so the pending
                    // acknowledgement and connection pool carry over.
                    next.lastAckId = lastAckId;
                    next.httpClient = httpClient;
                    subscriberThread = next;
                    next.start();
                    return;
                }
                Log.d(TAG, "Ending thread " + Thread.currentThread().getName() + ". Removing it from the messaging provider map");
                subscriberThread = null;
                // Lets the provider forget this topic so a later subscription can create a fresh
                // listener.
                messagingProvider.unregisterMe(topic);
            }

        }

        /**
         * Parses the header string with CNHInstruction.headersFromString; a null or empty result
         * logs and leaves the map unchanged; returns the same map it was given.
         */
        private Map<String, String> applyAdmApiHeaders(Map<String, String> headers, String admApiHeaders) {
            Map<String, String> admHeaders = CNHInstruction.headersFromString(admApiHeaders);

            if (admHeaders != null && admHeaders.size() > 0) {
                headers.putAll(admHeaders);
            } else {
                Log.wtf("MCLDJ", "ADM Headers are missing");
            }
            return headers;
        }

        /**
         * Non-positive values return at once; an interrupt ends the wait early and is ignored.
         */
        protected void slowDown(long timeoutMs) {
            if (timeoutMs <= 0) {
                return;
            }
            synchronized(SLEEP) {
                try {
                    SLEEP.wait(timeoutMs);
                } catch (InterruptedException e) {
                }
            }
        }


        /**
         * Each call creates one temporary variant, appends it and releases the local reference.
         */
        private void addParam(MclVariantVectorMutable details, String val) {
            MclReleasableVariant ss = MclReleasableVariant.Create();
            ss.Set(val);
            details.Append(ss);
            ss.Release();
        }
        private void addParam(MclVariantVectorMutable details, MclRawData val) {
            MclReleasableVariant ss = MclReleasableVariant.Create();
            ss.Set(val);
            details.Append(ss);
            ss.Release();
        }


        /**
         * Returns the first header with that name, or null when it is absent.
         */
        protected String safeGetHeader(HttpResponse resp, String name) {
            Header hdr = resp.getFirstHeader(name);
            return hdr==null ?null:hdr.getValue();
        }

        /**
         * setHeader replaces any existing header of the same name.
         */
        protected HttpRequest applyHeaders(HttpRequest req, Map<String,String> headers) {
            if (headers!=null && headers.size()>0) {
                for (String hdr : headers.keySet()) {
                    req.setHeader(hdr,headers.get(hdr));
                }
            }
            return req;
        }

        /**
         * Reads the response entity into raw data
         */
        protected MclRawDataMutable getMclRawDataForResponse(CloseableHttpResponse resp) throws IOException {
            // Buffers the whole entity in memory; returns null when the response has no entity.
            MclRawDataMutable returnedData = null;
            if (resp.getEntity() != null) {
                ByteArrayOutputStream mem = new ByteArrayOutputStream();
                    resp.getEntity().writeTo(mem);
                returnedData  = MclRawDataMutable.Create();
                returnedData.Append(mem.toByteArray());
                Log.d(TAG, "Message data:" + new String(mem.toByteArray()));
            }
            return returnedData;
        }
        protected MclRawDataMutable getMclRawDataForBase64String(String msg) throws IOException {
            // Decodes with Base64.DEFAULT; a null input yields null rather than empty data.
            MclRawDataMutable returnedData = null;
            if (msg!=null) {
                byte[] data = android.util.Base64.decode(msg,android.util.Base64.DEFAULT);
                returnedData  = MclRawDataMutable.Create();
                returnedData.Append(data);
            }
            return returnedData;
        }

        /**
         * The event type gets an "EMPMSG:" prefix, e.g. "EMPMSG:news"; the listener's boolean says
         * whether it accepted the event.
         */
        private boolean onIoTriger(IMclIoTriggerListener ioTriggerListener, String evtType, MclVariantVectorMutable eventData, IMclEventCallback callback) {
            return ioTriggerListener.OnIoTrigger("EMPMSG:" + evtType, eventData, callback);
        }
    }

    /**
     * Paces polls to about one per rate ms, allowing a budget of quick polls equal to half the
     * rate.
     */
    private static class Rate {
        private long lastTick, rate, boost;

        public Rate(long rate) {
            this.rate = rate;
            this.boost = rate/2;
            this.lastTick = System.currentTimeMillis();
        }

        /**
         * With rate 1000 and boost 500: a call 300 ms after the last one cuts boost to 200 and
         * returns 700; once boost reaches 0 it returns 0 until a gap over 2000 ms restores boost
         * to 500. lastTick is taken before the pause, so the next delta includes it.
         */
        long get() {
            long now = System.currentTimeMillis();
            long delta = now - lastTick;
            if (delta < rate) {
                long toDispose = Math.min(delta, boost);
                 boost = boost - toDispose;
            } else if (delta > rate * 2) {
                this.boost = rate/2;
            }
            lastTick = System.currentTimeMillis();
            if (boost == 0) {
                return 0;
            }
            return rate-Math.min(delta,rate);
        }
    }

    // Handle message order
    public void decreaseLatch() {
        // Counts down the latch created for the message currently being delivered, ending the
        // thread's wait early.
        messageDeliveredLatch.countDown();
    }
    /**
     * Marks the current message as delivered so the thread releases it and acknowledges it on the
     * next poll.
     */
    public void markDelivered() {
        messageDelivered.set(true);
    }
    /**
     * Synchronized on the same monitor as start() and stop(), so callers see the latest listener.
     */
    public synchronized IMclIoTriggerListener getIoTriggerListener() {
        return ioTriggerListener;
    }

}
