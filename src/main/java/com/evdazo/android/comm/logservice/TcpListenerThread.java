/*
 * Reads records framed by STX and ETX bytes from a TCP connection to localhost and posts them over
 * HTTP in batches. start() must be the entry point: it starts an HttpSenderThread, blocks until
 * that thread's Handler exists, sets the running flag, and only then starts the read loop. The
 * loop connects, writes the optional init sequence, and reads one byte at a time. At each ETX it
 * hands the record to the handler as a TxWithTimestamp. The handler batches records and posts them
 * once the oldest is maxTime seconds old or the batch exceeds maxBuffer bytes. markAsStopped,
 * called from another thread, ends the loop, and the loop's finally tells the handler to post what
 * is left and quit.
 */
package com.evdazo.android.comm.logservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.evdazo.android.comm.CommPlugin;
import com.evdazo.android.comm.R;
import com.evdazo.android.comm.instruction.CNHInstruction;
import com.evdazo.android.comm.util.MclHttpClientFactory;

import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class TcpListenerThread extends Thread {

    private static final String TAG = "JMclLoggerServer";
    /**
     * Serves only as the monitor for the timed retry wait; nothing notifies it, so a wait ends on
     * timeout or on interrupt.
     */
    private final Object[] WAIT = {};
    private int port;
    private int retryDelayInSec;
    private byte[] initSequence;
    private String logType;
    private String headers;
    private int maxBuffer;
    private int maxTime;
    private String url;
    private HttpSenderThread httpSenderThread;
    private HttpSenderThreadHandler httpSenderThreadHandler;
    /**
     * Set by start, cleared by markAsStopped, and checked at the top of each loop pass.
     */
    private AtomicBoolean running;
    /**
     * Volatile so that markAsStopped, running on another thread, sees the current socket and can
     * close it.
     */
    private volatile Socket socket;

    /**
     * STX opens a record and ETX closes it; these bytes are never stored.
     */
    byte chrSTX = 0x02;
    byte chrETX = 0x03;

    public TcpListenerThread(int port, int retryDelayInSec, byte[] initSequence,String logType, String headers, int maxBuffer, int maxTime, String url) {
        super("LogListener-" + logType);
        running = new AtomicBoolean(false);
        this.port = port;
        this.retryDelayInSec = retryDelayInSec;
        this.initSequence = initSequence;
        this.logType = logType;
        this.headers = headers;
        this.maxBuffer = maxBuffer;
        this.maxTime = maxTime;
        // "/send/" is appended here, so the sender posts to the given base followed by "/send/".
        this.url = url + "/send/";
        Log.d(TAG, "Create Tcp listener thread");
    }


    /**
     * The interrupt wakes a retry wait and closing the socket ends a blocked read, so the loop
     * sees the cleared flag and ends, even when the source never sends.
     */
    public void markAsStopped() {
        running.set(false);
        interrupt();
        closeSocket(socket);
    }


    enum STREAM_STATE {IN_TX, OUT_TX}

    @Override
    public void run() {

        Socket clientSocket = null;
        // Holds the record in progress, and dataPos is its length so far.
        byte[] buf = new byte[maxBuffer];
        int dataPos = 0;
        STREAM_STATE state = STREAM_STATE.OUT_TX;
        // Uptime in ms of the current record's first byte.
        long startTime = -1;
        boolean moduleInitialized = false;
        try {
            Log.d(TAG, "Start Tcp listener thread loop");
            while (running.get()) {
                // createSocket returns null after a retry wait when the connection fails, so the
                // next pass tries again.
                if (clientSocket == null) clientSocket = socket = createSocket();
                if (clientSocket != null) {
                    // Init the module
                    if (!moduleInitialized) moduleInitialized = (!(initSequence != null && initSequence.length != 0)) || sendInitSequence(clientSocket);
                    if (!moduleInitialized) {
                        // The init write failed: drop the socket so the next pass reconnects.
                        closeSocket(clientSocket);
                        clientSocket = null;
                    }
                    if (moduleInitialized) {
                        try {
                            // Blocking single-byte read, which throws when markAsStopped closes
                            // the socket.
                            int next = clientSocket.getInputStream().read();
                            // End of stream means the peer closed the connection: wait, then drop
                            // the socket so the init sequence is sent again on reconnect.
                            if (next == -1) {
                                waitRetryDelay();
                                try {
                                    clientSocket.close();
                                    moduleInitialized = false;
                                    clientSocket = null;
                                } catch (InterruptedIOException ie) {
                                    moduleInitialized = false;
                                } catch (IOException ioe) {
                                    moduleInitialized = false;
                                    waitRetryDelay();
                                }
                            } else {
                                byte b = (byte) next;
                                // An STX inside a record restarts it and discards what was read;
                                // STX a b STX c ETX sends only "c".
                                if (b == chrSTX) {
                                    if (state == STREAM_STATE.OUT_TX) {
                                        state = STREAM_STATE.IN_TX;
                                    } else {
                                        dataPos = 0;
                                    }
                                } else if (b == chrETX) {
                                    state = STREAM_STATE.OUT_TX;

                                    // An STX directly followed by ETX produces nothing.
                                    if (dataPos > 0) {
                                        byte[] bb = new byte[dataPos];
                                        System.arraycopy(buf, 0, bb, 0, dataPos);
                                        Log.v(TAG, "Data:" + new String(bb));
                                        // startTime travels with the record so the sender can age
                                        // the batch from the record's first byte.
                                        TxWithTimestamp tx = new TxWithTimestamp(bb, startTime);
                                        // The handler runs on the sender thread, and the copied
                                        // array bb passes to it.
                                        httpSenderThreadHandler.obtainMessage(R.id.tx, tx).sendToTarget();

                                        dataPos = 0;
                                    }
                                } else if (state == STREAM_STATE.IN_TX) {
                                    buf[dataPos] = b;
                                    if (dataPos == 0) {
                                        startTime = SystemClock.uptimeMillis();
                                    }
                                    dataPos++;
                                    // With maxBuffer 4096, a record of 4096 or more bytes is
                                    // discarded before its ETX arrives.
                                    if (dataPos >= maxBuffer) {
                                        // buffer full: drop the pending data and wait for the next STX
                                        state = STREAM_STATE.OUT_TX;
                                        dataPos = 0;
                                    }
                                } else if (state != STREAM_STATE.IN_TX) {
                                    // Bytes outside a record are only logged.
                                    Log.v(TAG, "Ignoring:" + b);
                                }
                            }
                        } catch (InterruptedIOException e) {
                            // interrupted read: loop again and re-check the running flag
                        } catch (IOException e) {
                            waitRetryDelay();
                            // The socket is broken: drop it, so the next pass reconnects and
                            // resends the init sequence.
                            closeSocket(clientSocket);
                            clientSocket = null;
                            moduleInitialized = false;
                        }
                    }
                }
            }
        } finally {
            closeSocket(clientSocket);
            if (httpSenderThreadHandler != null) {
                // Sent however the loop ends, even by exception, so the sender posts the remaining
                // records and its looper ends.
                httpSenderThreadHandler.obtainMessage(R.id.terminate_send_logs).sendToTarget();
            }
            Log.d(TAG, "End Tcp listener thread loop");
        }
    }

    private void closeSocket(Socket clientSocket) {
        try {
            if (clientSocket != null) clientSocket.close();
        } catch (IOException ioe) {
            // A failed close is only logged, since the socket is dropped either way.
            Log.v(TAG, "Close failed", ioe);
        }
    }

    private boolean sendInitSequence(Socket clientSocket) {
        boolean retval = true;
        try {
            clientSocket.getOutputStream().write(initSequence);
        } catch (IOException ioe) {
            // The wait happens before returning false, so the caller's reconnect is already
            // delayed.
            waitRetryDelay();
            retval = false;
        }
        return retval;
    }

    private Socket createSocket() {
        Socket clientSocket = null;
        try {
            clientSocket = new Socket(InetAddress.getByName("localhost"), port);
        } catch (IOException ioe) {
            // If we don't succeed, we sleep for some time, we try again after
            waitRetryDelay();

        }
        return clientSocket;
    }

    private void waitRetryDelay() {
        synchronized (WAIT) {
            try {
                // The delay is in seconds, so the default 5 waits 5000 ms. The interrupt from
                // markAsStopped lands in the catch below, and the loop then sees the cleared flag.
                WAIT.wait(retryDelayInSec * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Pairs one record with the uptime of its first byte.
     */
    private class TxWithTimestamp {
        byte[] tx;
        long oldestData;

        public TxWithTimestamp(byte[] tx, long oldestData) {
            this.tx = tx;
            this.oldestData = oldestData;
        }
    }


    private static class HttpSenderThread extends Thread {

        private long maxAgeMs;
        private long maxBufferSize;
        private String logType;
        private String url;
        private String headers;
        private HttpSenderThreadHandler httpSenderThreadHandler;

        /**
         * Released once the handler is created on the sender thread, so getHandler does not return
         * before that point.
         */
        private final CountDownLatch	handlerInitLatch;

        public HttpSenderThread(String logType, long maxAgeMs, long maxBufferSize, String url, String headers) {
            super("HttpSender-" + logType);
            this.maxAgeMs = maxAgeMs;
            this.maxBufferSize = maxBufferSize;
            this.logType = logType;
            this.url = url;
            this.headers = headers;
            this.handlerInitLatch = new CountDownLatch(1);

        }


        @Override
        public void run() {
            // The Looper must exist before the Handler is created, so the handler is bound to this
            // thread's queue.
            Looper.prepare();
            this.httpSenderThreadHandler = new HttpSenderThreadHandler(maxAgeMs, maxBufferSize, logType, url, headers);
            this.handlerInitLatch.countDown();
            Looper.loop();
        }

        public	HttpSenderThreadHandler getHandler() {
            try {
                this.handlerInitLatch.await();
            } catch (InterruptedException e) {
                // interrupted while waiting: return the handler as it is
            }

            // Can be null if the wait was interrupted before the handler was created.
            return this.httpSenderThreadHandler;

        }
    }


    static private class HttpSenderThreadHandler extends Handler {


        /**
         * After termination, all further messages are ignored.
         */
        private boolean running = true;
        private long maxAgeMs;
        private long maxBufferSize;
        private String logType;
        private String url;
        private String headers;
        private CloseableHttpClient httpClient;
        private List<TxWithTimestamp> txList;
        private long oldestTimestamp;
        private int bufferSize;

        public HttpSenderThreadHandler(long maxAgeMs, long maxBufferSize, String logType, String url, String headers) {
            this.txList = new ArrayList<>();
            this.bufferSize = 0;
            this.maxAgeMs = maxAgeMs;
            this.maxBufferSize = maxBufferSize;
            this.logType = logType;
            this.url = url;
            this.headers = headers;
            this.httpClient = MclHttpClientFactory.makeFreshClient(CommPlugin.getCredentialsProvider());

        }



        @Override
        public void handleMessage(Message msg) {
            if (!running) return;
            if (msg.what == R.id.tx) {
                TxWithTimestamp tx = (TxWithTimestamp) msg.obj;
                // The first record of a batch schedules the flush. With a first byte at uptime
                // 10000 and maxTime 2, the flush is due at 12000, and a due time within 50 ms of
                // now or already past is queued at once.
                if (txList.size() == 0) {
                    oldestTimestamp = tx.oldestData;
                    if (oldestTimestamp + maxAgeMs > SystemClock.uptimeMillis() - 50) {
                        this.sendMessageAtTime(this.obtainMessage(R.id.send_logs), oldestTimestamp + maxAgeMs);
                    } else {
                        this.sendMessage(this.obtainMessage(R.id.send_logs));
                    }
                }
                txList.add(tx);
                bufferSize += tx.tx.length;
                // The flush is triggered only when the batch exceeds the limit: with 4096, a batch
                // of exactly 4096 bytes waits for the timer.
                if (bufferSize > maxBufferSize) {
                    this.obtainMessage(R.id.send_logs).sendToTarget();
                }
            } else if (msg.what == R.id.send_logs) {
                // Drops any other queued flush, so the next batch's first record schedules its own
                // timer.
                this.removeMessages(R.id.send_logs);
                sendBatch();
            } else if (msg.what == R.id.terminate_send_logs) {
                // Records still batched are posted now, since a pending timed flush is dropped.
                if (!txList.isEmpty()) {
                    sendBatch();
                }
                running = false;
                // quitSafely still handles messages already due, then Looper.loop returns and the
                // sender thread ends.
                this.getLooper().quitSafely();
            }
            super.handleMessage(msg);
        }

        private void sendBatch() {
            try {
                postLogs(txList, bufferSize);
            } catch (Exception e) {
                Log.e(TAG, "Error while sending logs:" + e.getMessage(), e);
            } finally {
                // The batch is cleared even when posting failed, so failed records are dropped
                // rather than retried.
                txList.clear();
                bufferSize = 0;
            }
        }

        void postLogs(List<TxWithTimestamp> list, int bufferSize) {
            HttpPost httpPost = new HttpPost(url);
            // Parsed headers are set first, and Mcl-LogType is then added to them.
            applyHeaders(httpPost, CNHInstruction.headersFromString(headers));
            httpPost.addHeader("Mcl-LogType", logType);
            // bufferSize equals the sum of the record lengths, so the records fill bb exactly and
            // are joined with no separator.
            byte[] bb = new byte[bufferSize];
            int j = 0;
            for (TxWithTimestamp tx : list) {
                System.arraycopy(tx.tx, 0, bb, j, tx.tx.length);
                j += tx.tx.length;
            }
            String data = new String(bb, StandardCharsets.UTF_8);
            StringEntity se = new StringEntity(data, StandardCharsets.UTF_8);
            httpPost.setEntity(se);
            CloseableHttpResponse response;
            try {
                Log.v(TAG, "Sending:" + new String(bb));
                response = httpClient.execute(httpPost);
                // The response is closed without checking its status, and I/O errors are only
                // logged.
                if (response != null) response.close();
            } catch (IOException ioe) {
                Log.e(TAG, "Error while sending logs", ioe);
            }
        }

        private HttpRequest applyHeaders(HttpRequest request, Map<String, String> headers) {
            if (headers != null && headers.size() > 0) {
                for (String header : headers.keySet()) {
                    request.setHeader(header, headers.get(header));
                }
            }
            return request;
        }
    }

    @Override
    public synchronized void start() {
        // maxTime is converted from seconds to ms, so the default 2 becomes 2000.
        this.httpSenderThread = new HttpSenderThread(this.logType, this.maxTime * 1000, this.maxBuffer, this.url, this.headers);
        this.httpSenderThread.start();
        // Blocks until the handler exists, and running is set before super.start, so the first
        // loop pass neither exits at once nor posts to a missing handler.
        this.httpSenderThreadHandler = this.httpSenderThread.getHandler();
        this.running.set(true);
        super.start();
    }

}
