package com.evdazo.android.remotescreen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.PowerManager;
import android.util.Log;

import com.evdazo.android.misc.utils.AcquisitionParameters;
import com.evdazo.android.misc.utils.AcquisitionUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Static helpers shared by the remote screen services: observer notifications, the wake lock,
 * MJPEG stream framing and broker uploads.
 */
public class RemoteScreenUtils {

    private final static String TAG = "MclRemote-Utils";

    public static final int OBSERVED_NOTIFICATION_ID = 786486322;

    /**
     * One builder is reused for every notification update, so text and icons set last persist into
     * the next build.
     */
    private static Notification.Builder builder;
    public static final String NOTIFICATION_CHANNEL_ID = "Remote";
    private static final String CHANNEL_NAME = "Mcl Remote Screen";

    /**
     * Sends a sticky broadcast, so receivers registered later still get the latest observer count.
     */
    public static void notifyObserverConnected(Context context, int nObservers) {
        // Broadcast the number of connected observers
        Intent intent = new Intent("com.mcltechnologie.android.remotescreen.OBSERVER_CONNECTED");
        intent.putExtra("nConnected", nObservers);
        context.sendStickyBroadcast(intent);
        Log.v(TAG, "Broadcast send to notify connection/disconnection to remote screen");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);



        // No observers releases the screen wake lock; any observer keeps the screen on and awake.
        if (nObservers == 0) {
            releaseWakeLock();
            notificationManager.notify(OBSERVED_NOTIFICATION_ID, remoteScreenNotificationBuilder(context.getApplicationContext(), nObservers, "Server running...").build());
        } else {
            // acquire wake lock
            acquireWakeLock(context);

            // update notification
            notificationManager.notify(OBSERVED_NOTIFICATION_ID, remoteScreenNotificationBuilder(context.getApplicationContext(), nObservers).build());
        }
    }

    public static Notification.Builder remoteScreenNotificationBuilder(Context context, int nObservers) {
        // Builds the message with English plural agreement, e.g. 1 gives "There is 1 observer
        // connected" and 3 gives "There are 3 observers connected".
        return remoteScreenNotificationBuilder(context, nObservers, nObservers == 0 ? "There is no observer" : "There "+(nObservers>1?"are":"is")+" "+nObservers+" observer"+(nObservers>1?"s":"")+" connected");
    }

    public static Notification.Builder remoteScreenNotificationBuilder(Context context, int nObservers, String message) {
        // The channel is created only together with the first builder; channel creation needs API
        // 26 or later.
        if (builder == null) {
            // Low importance keeps the persistent service notification from alerting.
            NotificationChannel myChannel = new NotificationChannel(RemoteScreenUtils.NOTIFICATION_CHANNEL_ID, RemoteScreenUtils.CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            myChannel.setLightColor(Color.BLUE);
            myChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(myChannel);

            builder = new Notification.Builder(context, RemoteScreenUtils.NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle("MCL Remote Screen");
        }
        builder.setContentText(message);

        if (nObservers == 0) {
            builder.setSmallIcon(R.drawable.eye_closed);
            Bitmap remote = BitmapFactory.decodeResource(context.getResources(), R.drawable.eye_black_closed);
            builder.setLargeIcon(remote);
        } else {
            builder.setSmallIcon(R.drawable.eye);
            Bitmap remote = BitmapFactory.decodeResource(context.getResources(), R.drawable.eye_black);
            builder.setLargeIcon(remote);
        }

        return builder;
    }


    private static PowerManager.WakeLock wl;
    private static final Object[] LOCK = new Object[]{};

    @SuppressLint("InvalidWakeLockTag")
    @SuppressWarnings("Deprecation")
    private static void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        synchronized (LOCK) {
            // The lock is created lazily and acquired at most once, because it is reference
            // counted and one release must balance it.
            if (wl == null) {
                wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mclagent:remote");
            }
            if (!wl.isHeld()) {
                wl.acquire();
            }
        }
    }

    private static void releaseWakeLock() {
        synchronized (LOCK) {
            if (wl != null) {
                // Dropping the reference after release means the next acquire creates a fresh
                // lock.
                wl.release();
                wl = null;
            }
        }
    }

    /**
     * Writes the HTTP response head for a multipart/x-mixed-replace stream. Without content length
     * the body is sent chunked and a chunk wrapper is returned; with it a plain wrapper is
     * returned. On the first part the opening boundary and part header are also written, and the
     * blank line ending the part header is left out when contentStarted is true.
     */
    public static IChunkStreamWrapper writeStreamHeaders(OutputStream outputStream, String partBoundary, String serverString, boolean sendContentLength, boolean contentStarted, boolean isFirstPart) throws IOException {
        String body = null;
        if (isFirstPart) {
            body = "HTTP/1.0 200 OK\r\n" +
                    "Server: " + serverString + "\r\n" +
                    "Content-Type: multipart/x-mixed-replace; boundary=" + partBoundary + "\r\n" +
                    ((sendContentLength) ? "" : "Transfer-Encoding: chunked\r\n") +
                    "\r\n" +
                    "--" + partBoundary + "\r\n" +
                    "Content-type: image/jpeg;\r\n" +
                    ((contentStarted)? "" : "\r\n");
        } else {
            body = "HTTP/1.0 200 OK\r\n" +
                    "Server: " + serverString + "\r\n" +
                    "Content-Type: multipart/x-mixed-replace; boundary=" + partBoundary + "\r\n"+
                    ((sendContentLength) ? "" : "Transfer-Encoding: chunked\r\n") +
                    "\r\n";
        }
        outputStream.write(body.getBytes());
        outputStream.flush();

        return (sendContentLength) ? new FakeChunkStreamWrapper(outputStream) : new ChunkStreamWrapper(outputStream);
    }

    /**
     * Sends one JPEG part, then blocks until the next image is signalled. Each part ends with the
     * next boundary and part header so the browser shows the frame at once.
     */
    public static void writeImageAndWaitForNextDirectMode(IChunkStreamWrapper chunkStream, Bitmap acquiredImage, String partBoundary, boolean sendContentLength, AcquisitionParameters acquisitionParameters, Context context, boolean contentStarted) throws IOException, InterruptedException {
        // compute body
        if (acquiredImage != null) {
            byte[] imageData = AcquisitionUtils.postProcess(acquiredImage, acquisitionParameters, context);
            if (imageData != null) {
                Log.v("MclRemote-Perf", "RemoteScreenService serving image ("+imageData.length+" bytes)");

                // write image to end browser
                if (sendContentLength) {
                    // Content-Length is written as part of the header already opened, then the
                    // blank line, the image and the next part header.
                    chunkStream.write(("Content-Length: "+imageData.length+"\r\n").getBytes(),
                            "\r\n".getBytes(),
                            imageData,
                            ("\r\n--" + partBoundary + "\r\n" +
                                    "Content-type: image/jpeg;\r\n").getBytes());
                } else {
                    // When contentStarted is true the blank line was already sent in the previous
                    // part header, so the image follows directly.
                    if (contentStarted) {
                        chunkStream.write(imageData,
                                ("\r\n--" + partBoundary + "\r\n" +
                                        "Content-type: image/jpeg;\r\n\r\n").getBytes());
                    } else {
                        chunkStream.write("\r\n".getBytes(),
                                imageData,
                                ("\r\n--" + partBoundary + "\r\n" +
                                        "Content-type: image/jpeg;\r\n").getBytes());
                    }
                }
                chunkStream.flush();
            }
        }

        // wait for next part
        synchronized (AbstractRemoteScreenService.IMAGE_NOTIFIER) {
            long startRequestAt = System.currentTimeMillis();
            // Blocks with no timeout until a producer notifies IMAGE_NOTIFIER; a null or
            // unprocessable image still waits.
            AbstractRemoteScreenService.IMAGE_NOTIFIER.wait();
            long lastNotification = System.currentTimeMillis() - startRequestAt;
            Log.v("Remote-Perf", "Wait for next during:" + lastNotification);
        }
    }

    /**
     * Uploads one frame to the broker with a POST, then waits for a newer image only if none has
     * arrived since lastImageId.
     */
    public static void writeImageAndWaitForNextBroker2Mode(String uploadUrl, Bitmap acquiredImage, AcquisitionParameters acquisitionParameters, RemoteScreenBrokerClientService remoteScreenBroker2ClientService, String[] headersParams, Map<String, Object> prParameters, long lastImageId) throws IOException, InterruptedException {
        long startRequestAt;
        if (acquiredImage != null) {
            startRequestAt = System.currentTimeMillis();
            byte[] imageData = AcquisitionUtils.postProcess(acquiredImage, acquisitionParameters, remoteScreenBroker2ClientService);
            Log.v("MclRemote-Perf", "postProcess took :"+(System.currentTimeMillis()-startRequestAt));
            if (imageData != null) {
                startRequestAt = System.currentTimeMillis();
                Log.v("MclRemote-Perf", "RemoteScreenService write image to socket ("+imageData.length+" bytes)");

                // Portrait frames on a naturally portrait device keep 0deg; every other case is
                // sent as 90deg. The isNaturalPortrait entry must be present or unboxing throws.
                prParameters.put("rotate", (acquiredImage.getWidth() < acquiredImage.getHeight() && (Boolean) prParameters.get("isNaturalPortrait"))?"0deg":"90deg");

                // open connection
                HttpURLConnection connection = setupUploadStream(uploadUrl, headersParams, imageData.length, acquisitionParameters, prParameters);

                if (connection != null) {
                    try {
                        // upload image
                        OutputStream os = connection.getOutputStream();
                        os.write(imageData);
                        os.flush();
                        Log.v("MclRemote-Perf", "writing image on stream took :"+(System.currentTimeMillis()-startRequestAt));

                        // check response
                        int nResponseCode = connection.getResponseCode();
                        // Any non-2xx status is an error. 410 interrupts the current thread so the
                        // caller's loop ends; other codes become IOException.
                        if (nResponseCode > 299 || nResponseCode < 200) {
                            if (connection.getResponseCode() == 410) {
                                Log.w(TAG, "Response code is "+connection.getResponseCode()+"... interrupting !");
                                Thread.currentThread().interrupt();
                            } else {
                                throw new IOException("Received "+nResponseCode+" when sending image. Transforming this response code into IOException to alert broker that something goes wrong");
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
            }
        } else {
            Log.v(TAG, "RemoteScreenService didn't receive image");
        }

        // wait for next part, if no image are available
        synchronized (AbstractRemoteScreenService.IMAGE_NOTIFIER) {
            // Skips the wait when a newer image is already stored, so frames produced during the
            // upload are not missed.
            if (remoteScreenBroker2ClientService.getLastImageWithId() == null || lastImageId == remoteScreenBroker2ClientService.getLastImageWithId().getId()) {
                startRequestAt = System.currentTimeMillis();
                AbstractRemoteScreenService.IMAGE_NOTIFIER.wait();
                long lastNotification = System.currentTimeMillis() - startRequestAt;
                Log.v("MclRemote-Perf", "Wait for next during:" + lastNotification);
            }
        }
    }

    /**
     * Returns an unconnected POST configured with device and transform headers, or null if opening
     * fails. Extra headers use "Name: value" form and may override the fixed ones since they are
     * set last.
     */
    public static HttpURLConnection setupUploadStream(String url, String[] headersData, long contentSize, AcquisitionParameters acquisitionParameters, Map<String, Object> prParameters)  {
        try {
            Log.v(TAG, "Open connection for stream on "+url);
            final URL uploadUrl = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection) uploadUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);

            connection.setRequestProperty("MCL-pixels", prParameters.get("deviceWidth")+"x"+prParameters.get("deviceHeight")+"; resolution="+prParameters.get("deviceDpi")+"x"+prParameters.get("deviceDpi")+"dpi");
            connection.setRequestProperty("User-Agent", (String)prParameters.get("User-Agent"));
            connection.setRequestProperty("MCL-transform", "scale("+acquisitionParameters.getScale()+"); rotate("+prParameters.get("rotate")+")");
            connection.setRequestProperty("Content-Type", "image/jpeg; quality="+acquisitionParameters.getQuality());
            connection.setRequestProperty("Content-Length", ""+contentSize);

            for (String oneHeader : headersData) {
                // A header without a colon gives index -1 and substring throws; colon-less entries
                // must not be passed.
                int i = oneHeader.indexOf(":");
                String key = oneHeader.substring(0, i).trim();
                if (i < oneHeader.length()) {
                    String value = oneHeader.substring(i + 1).trim();
                    connection.setRequestProperty(key, value);
                }
            }

            return connection;
        } catch (IOException e) {
            return null;
        }
    }
}
