package com.evdazo.android.remotescreen.httpserver;

import android.graphics.Bitmap;
import android.util.Log;

import com.evdazo.android.misc.utils.AcquisitionParameters;
import com.evdazo.android.misc.utils.AcquisitionUtils;
import com.evdazo.android.remotescreen.AbstractRemoteScreenService;
import com.evdazo.android.remotescreen.IChunkStreamWrapper;
import com.evdazo.android.remotescreen.RemoteScreenLANServerService;
import com.evdazo.android.remotescreen.RemoteScreenUtils;
import com.evdazo.remotescreen.ScreenshotUtils;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server of the remote screen on the local network: the viewer page (assets
 * remotescreen/index.html with the service's substitutions), the screen as an MJPEG stream
 * ("stream") or one image per request ("screen"), the device's metadata ("metadata") and the
 * viewer's input events ("event", in EventInjector's form). When the service requires
 * authentication every request but the scripts carries the session's PIN as parameter "pin".
 */
public class RemoteScreenHttpServer extends NanoHTTPD {

    private final static String TAG = "MclRmt-HttpServer";
    private static final String PART_BOUNDARY = "mclremotescreenframe";
    private static final String SERVER_STRING = "MclRemoteScreen";
    private static final String ASSETS = "remotescreen/";

    private final RemoteScreenLANServerService service;
    private final boolean useMjpeg;
    private final AtomicInteger sessionCount = new AtomicInteger();
    /**
     * Time of the last frame served by /screen or the stream; 0 until then.
     */
    private volatile long lastImageTimestamp = 0;

    public RemoteScreenHttpServer(int port, RemoteScreenLANServerService service, boolean useMjpeg) {
        super(port);
        this.service = service;
        this.useMjpeg = useMjpeg;
    }

    /**
     * @return the number of viewers watching the stream.
     */
    public int getSessionCount() {
        return sessionCount.get();
    }

    public long getLastImageTimestamp() {
        return lastImageTimestamp;
    }

    @Override
    public void stop() {
        super.stop();
        // stream writers waiting for the next frame find the server stopped
        synchronized (AbstractRemoteScreenService.IMAGE_NOTIFIER) {
            AbstractRemoteScreenService.IMAGE_NOTIFIER.notifyAll();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            // Served before the PIN check so the login page can load them; only the last path
            // segment counts, so /a/b/x.js reads remotescreen/x.js.
            if (uri.endsWith(".js")) {
                return asset(Response.Status.OK, uri.substring(uri.lastIndexOf('/') + 1), "application/javascript");
            }
            if (Method.POST.equals(session.getMethod())) {
                // Form fields of a POST join the query parameters only after parseBody, so pin and
                // event may come by either method.
                session.parseBody(new HashMap<String, String>());
            }
            // The page, stream, metadata and events all need the pin when authentication is on; a
            // missing pin is passed as null.
            if (service.isAuthenticationRequired() && !service.isPinValid(session.getParms().get("pin"))) {
                return asset(Response.Status.UNAUTHORIZED, "login.html", MIME_HTML);
            }
            // Read once per request: a stream keeps the parameters it opened with, even when the
            // service's change later.
            AcquisitionParameters acquisitionParameters = service.getDefaultAcquisitionParameters();
            switch (uri) {
                case "/":
                case "/index.html":
                    return page(session, acquisitionParameters);
                case "/stream":
                    return new StreamResponse(acquisitionParameters);
                case "/screen":
                    // Captured on the request thread, apart from the capture loop, so it works
                    // while no acquisition runs.
                    byte[] image = AcquisitionUtils.postProcess(service.captureScreen(), acquisitionParameters, service);
                    lastImageTimestamp = System.currentTimeMillis();
                    return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(image), image.length);
                case "/metadata":
                    return newFixedLengthResponse(Response.Status.OK, "application/json", new JSONObject(service.getMetadata()).toString());
                case "/event":
                    return event(session.getParms().get("event"));
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
        } catch (IOException | ResponseException e) {
            Log.e(TAG, "Fail to serve " + uri, e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private Response page(IHTTPSession session, AcquisitionParameters acquisitionParameters) throws IOException {
        String html = readAsset("index.html");
        Map<String, String> substitutions = service.getSubstitutions(session, acquisitionParameters);
        // Put after the service's substitutions, so they override entries of the same key.
        substitutions.put("%USE_MJPEG%", "" + useMjpeg);
        substitutions.put("%SCALE%", "" + acquisitionParameters.getScale());
        for (Map.Entry<String, String> substitution : substitutions.entrySet()) {
            html = html.replace(substitution.getKey(), substitution.getValue());
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, html);
    }

    private Response event(String event) {
        // Checked before the event, so with control off even a request without an event gets 403.
        if (!service.isControlEnabled()) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Remote control is not enabled");
        }
        if (event == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No event");
        }
        ScreenshotUtils.handleEvent(event);
        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
    }

    private Response asset(Response.Status status, String name, String mimeType) throws IOException {
        return newFixedLengthResponse(status, mimeType, readAsset(name));
    }

    private String readAsset(String name) throws IOException {
        try (InputStream in = service.getAssets().open(ASSETS + name)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * The MJPEG stream of one viewer: one part per acquired frame until the viewer leaves or the
     * server stops. Viewers are counted and the count is broadcast; when the last one leaves the
     * service is told.
     */
    private class StreamResponse extends Response {

        private final AcquisitionParameters acquisitionParameters;

        StreamResponse(AcquisitionParameters acquisitionParameters) {
            super(Response.Status.OK, "multipart/x-mixed-replace; boundary=" + PART_BOUNDARY, null, -1);
            this.acquisitionParameters = acquisitionParameters;
            // The connection ends with the stream, since the multipart body has no total length to
            // end on.
            closeConnection(true);
        }

        @Override
        protected void send(OutputStream outputStream) {
            // Counted before the first write; the finally below undoes it on every exit.
            RemoteScreenUtils.notifyObserverConnected(service, sessionCount.incrementAndGet());
            // Does nothing when the loop already runs for another viewer.
            service.startAcquisition();
            try {
                // each part carries its Content-Length, so its header stays open for it
                IChunkStreamWrapper chunkStream = RemoteScreenUtils.writeStreamHeaders(outputStream, PART_BOUNDARY, SERVER_STRING, true, true, true);
                // isAlive is the server's, false after stop(), so stopping the server ends every
                // stream at its next frame.
                while (isAlive()) {
                    AbstractRemoteScreenService.ImageWithId image = service.getLastImageWithId();
                    Bitmap bitmap = null;
                    if (image != null) {
                        bitmap = image.getImage();
                        // The frame's capture time is kept, not the time it is sent.
                        lastImageTimestamp = image.getTimestamp();
                    }
                    RemoteScreenUtils.writeImageAndWaitForNextDirectMode(chunkStream, bitmap, PART_BOUNDARY, true, acquisitionParameters, service, true);
                }
            } catch (IOException | InterruptedException e) {
                Log.d(TAG, "Viewer left the stream: " + e);
            } finally {
                int left = sessionCount.decrementAndGet();
                RemoteScreenUtils.notifyObserverConnected(service, left);
                // Only the viewer that brings the count to 0 calls onAllDisconnected.
                if (left == 0) {
                    service.onAllDisconnected();
                }
            }
        }
    }
}
