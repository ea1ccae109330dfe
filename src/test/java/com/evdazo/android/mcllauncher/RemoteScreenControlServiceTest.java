package com.evdazo.android.mcllauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.remotescreen.IRemoteScreenBrokerClientService;
import com.evdazo.android.remotescreen.IRemoteScreenLANServerService;
import com.evdazo.android.remotescreen.RemoteScreenBrokerClientService;
import com.evdazo.android.remotescreen.RemoteScreenLANServerService;
import com.evdazo.gui.MclRemoteScreenIndicator;
import com.evdazo.gui.MclToolBar1;
import com.evdazo.remotescreen.ScreenshotUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The remote screen as the engine drives it: ACQUISITION_START/STOP sent to the control service,
 * which binds and starts the LAN server (or the broker client); a browser on 127.0.0.1 asks the
 * server. Robolectric does not create bound or started services itself, so the test plays Android's
 * part: it creates each service, hands its binder to the binds and its start intent to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteScreenControlServiceTest {

    private static final String LAN = RemoteScreenLANServerService.class.getName();
    private static final String BROKER = RemoteScreenBrokerClientService.class.getName();

    private Application app;
    private int port;
    private ServiceController<RemoteScreenControlService> control;
    private ServiceController<RemoteScreenLANServerService> lan;
    private ServiceController<RemoteScreenBrokerClientService> broker;
    private final ExecutorService browser = Executors.newCachedThreadPool();
    private HttpServer brokerServer;

    @Before
    public void setUp() throws Exception {
        // Earlier tests may have left static state behind. Both ScreenshotUtils.setActivity(null)
        // below and the tearDown resets keep each test starting from the same state.
        FileUtils.clearSavedLocation();
        app = RuntimeEnvironment.getApplication();
        ((MclAndroidApplication) app).callbackSdCardReady();
        // Clears any activity an earlier test left, so a screenshot only shows this test's
        // activity.
        ScreenshotUtils.setActivity(null);
        // Port 0 lets the system pick a free port. The socket is closed at once so the LAN server
        // can bind that port, which it gets as the "port" extra.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // the launcher's desktop service, which the LAN server binds for PIN checks
        IBinder desktop = Robolectric.buildService(AppDesktopService.class).create().get().onBind(new Intent());
        offerBinder("com.evdazo.android.mcllauncher.AppDesktopService", desktop);
        // Every binder is offered before the control service is created, so any bind it makes from
        // then on finds its service.
        lan = Robolectric.buildService(RemoteScreenLANServerService.class).create();
        offerBinder(LAN, lan.get().onBind(new Intent()));
        broker = Robolectric.buildService(RemoteScreenBrokerClientService.class).create();
        offerBinder(BROKER, broker.get().onBind(new Intent()));
        control = Robolectric.buildService(RemoteScreenControlService.class).create();
        // the device's battery, which the metadata reports
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 47).putExtra(BatteryManager.EXTRA_SCALE, 50));
    }

    @After
    public void tearDown() {
        // Both modes are stopped because a test may start either. This keeps any server or upload
        // from outliving the test.
        command("com.evdazo.android.ACQUISITION_STOP", new Intent().putExtra("mode", "SERVER"));
        command("com.evdazo.android.ACQUISITION_STOP", new Intent().putExtra("mode", "CLIENT"));
        // Robolectric only records stopService, so the services are destroyed here by the test.
        lan.destroy();
        broker.destroy();
        // Interrupts browser calls that are still waiting.
        browser.shutdownNow();
        if (brokerServer != null) {
            brokerServer.stop(0);
        }
        // These parameters are set by single tests and would otherwise carry over into the next
        // one.
        MclEngineProxy.GetParameterService().Set("RemoteScreen.AuthenticationRequired", null);
        MclEngineProxy.GetParameterService().Set("remote.mjpeg", null);
        ScreenshotUtils.setActivity(null);
    }

    /**
     * Robolectric hands this binder to any bindService whose intent names this component.
     */
    private void offerBinder(String className, IBinder binder) {
        ComponentName component = new ComponentName(app.getPackageName(), className);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
    }

    private void command(String action, Intent extras) {
        // Start id 1 stands for a first command. Idling then runs whatever the service posted to
        // the main looper.
        control.withIntent(new Intent(extras).setAction(action)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends ACQUISITION_START and starts the service the control service started, as Android does. */
    private Intent start(Intent extras) {
        command("com.evdazo.android.ACQUISITION_START", extras.putExtra("port", port));
        // The control service only asks for the start. The test takes the recorded intent and
        // delivers it to the matching controller itself.
        Intent started = nextStartedService();
        if (LAN.equals(started.getComponent().getClassName())) {
            lan.withIntent(started).startCommand(0, 1);
        } else {
            broker.withIntent(started).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /**
     * Skips and consumes started services that are neither in the remotescreen package nor the
     * control service itself, such as those started by an activity. If nothing is left, the
     * assertion fails.
     */
    private Intent nextStartedService() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().startsWith("com.evdazo.android.remotescreen")
                && !started.getComponent().getClassName().equals(RemoteScreenControlService.class.getName()));
        assertNotNull("no remote screen service started", started);
        return started;
    }

    /** Runs the browser's call while the main thread goes on, as the device's UI thread does. */
    private <T> T browse(Callable<T> call) throws Exception {
        Future<T> result = browser.submit(call);
        long end = System.currentTimeMillis() + 30000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result.get();
    }

    /**
     * Polls for up to 10 s while idling the main looper. It then asserts the condition once more,
     * so a timeout fails the test.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static class Reply {
        int status;
        String type;
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private Reply get(String path) throws Exception {
        return request(path, null);
    }

    /**
     * A null form sends a GET. Any other form is POSTed URL-encoded.
     */
    private Reply request(String path, String form) throws Exception {
        return browse(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            Reply reply = new Reply();
            reply.status = connection.getResponseCode();
            reply.type = connection.getContentType();
            // HttpURLConnection throws from getInputStream on status 400 and above, so those
            // bodies come from the error stream. The error stream can be null when there is no
            // body; the loop checks for that and leaves an empty body.
            try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                reply.body = body.toByteArray();
            }
            return reply;
        });
    }

    private DesktopActivity showHome() {
        // setup() runs create, start and resume, so the activity is the current one and its views
        // are laid out.
        DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void serverModeServesThePageTheScreenAndTheMetadata() throws Exception {
        DesktopActivity home = showHome();
        start(new Intent().putExtra("password", "4711"));

        Reply page = get("/?pin=4711");
        assertEquals(200, page.status);
        // The page names the device model. It also links the stream and script, and carries the
        // PIN along.
        assertTrue(page.text(), page.text().contains(lan.get().getDeviceModel()));
        assertTrue(page.text().contains("stream?random="));
        assertTrue(page.text().contains("&pin=4711"));
        assertTrue(page.text().contains("scriptview.js"));
        assertEquals(200, get("/scriptview.js").status);

        Reply screen = get("/screen?pin=4711");
        assertEquals("image/jpeg", screen.type);
        Bitmap image = BitmapFactory.decodeByteArray(screen.body, 0, screen.body.length);
        View decor = home.getWindow().getDecorView();
        // The screenshot covers the whole window: it has the decor view's size.
        assertEquals(decor.getWidth(), image.getWidth());
        assertEquals(decor.getHeight(), image.getHeight());

        JSONObject metadata = new JSONObject(get("/metadata?pin=4711").text());
        // setUp's sticky broadcast gives level 47 of scale 50: 47 * 100 / 50 = 94.
        assertEquals("94 %", metadata.getString("BATTERY_LEVEL"));
        assertEquals(IRemoteScreenLANServerService.Stub.asInterface(lan.get().onBind(new Intent())).getPort(), port);
        assertTrue(RemoteScreenControlService.isRemoteScreenLanServerRunning());
    }

    @Test
    public void aWrongPinIsRefusedWhenAuthenticationIsRequired() throws Exception {
        // With authentication required and no "password" extra, the control service makes a
        // six-character PIN. It passes the PIN to the server as "password" and returns it from
        // getRemoteScreenPassword.
        MclEngineProxy.GetParameterService().Set("RemoteScreen.AuthenticationRequired", "Y");
        Intent started = start(new Intent());
        String pin = RemoteScreenControlService.getRemoteScreenPassword();
        assertEquals(pin, started.getStringExtra("password"));
        assertEquals(6, pin.length());

        assertEquals(401, get("/?pin=000000").status);
        // A missing PIN is refused like a wrong one.
        assertEquals(401, get("/").status);
        assertEquals(401, get("/screen?pin=000000").status);
        assertEquals(200, get("/?pin=" + pin).status);
    }

    @Test
    public void secureNSwitchesAuthenticationOff() throws Exception {
        MclEngineProxy.GetParameterService().Set("RemoteScreen.AuthenticationRequired", "N");
        start(new Intent().putExtra("secure", "N"));

        assertEquals(200, get("/").status);
    }

    @Test
    public void acquisitionStopStopsTheServer() throws Exception {
        start(new Intent().putExtra("password", "4711"));
        assertEquals(200, get("/?pin=4711").status);

        // A stop without a "mode" extra stops the LAN server.
        command("com.evdazo.android.ACQUISITION_STOP", new Intent());

        assertEquals(LAN, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service closes its listening socket. Only after that is the connection
        // refused.
        lan.destroy();
        assertFalse(RemoteScreenControlService.isServerModeRunning());
        assertRefused();
    }

    private void assertRefused() throws Exception {
        try {
            get("/");
            throw new AssertionError("the server still answers");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof ConnectException);
        }
    }

    @Test
    public void maxdurationStopsTheServerByItself() throws Exception {
        // maxduration counts minutes. With 2, the stop comes between the first and second minute
        // of idling below.
        Intent started = start(new Intent().putExtra("password", "4711").putExtra("maxduration", 2));
        assertEquals(2, started.getIntExtra("maxduration", -1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After one minute, no started service carries an action yet, so nothing has asked to
        // stop.
        for (Intent other = shadowOf(app).getNextStartedService(); other != null; other = shadowOf(app).getNextStartedService()) {
            assertEquals(null, other.getAction());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        Intent stop = nextStartedService();
        assertEquals("com.evdazo.android.ACQUISITION_STOP", stop.getAction());
        // Start id 2, since this is the control service's second command.
        control.withIntent(stop).startCommand(0, 2);
        assertEquals(LAN, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        lan.destroy();
        assertRefused();
    }

    @Test
    public void keysTapsAndSwipesReachTheCurrentActivity() throws Exception {
        DesktopActivity home = showHome();
        View menu = home.findViewById(R.id.menubutton);
        List<KeyEvent> keys = new ArrayList<>();
        // The menu button needs focus to receive the injected key.
        menu.setFocusableInTouchMode(true);
        menu.requestFocus();
        menu.setOnKeyListener((v, keyCode, event) -> keys.add(event));
        GridView grid = home.findViewById(R.id.gridview);
        List<MotionEvent> gridTouches = new ArrayList<>();
        // Each event is copied with obtain because the original may be recycled after dispatch.
        // "&& false" returns false, so the view still handles the touch and the tap can open the
        // popup menu.
        grid.setOnTouchListener((v, event) -> gridTouches.add(MotionEvent.obtain(event)) && false);
        List<MotionEvent> menuTouches = new ArrayList<>();
        menu.setOnTouchListener((v, event) -> menuTouches.add(MotionEvent.obtain(event)) && false);
        // "control" Y allows input. Without it, /event answers 403.
        start(new Intent().putExtra("password", "4711").putExtra("control", "Y"));

        // Arrives as a down and an up of KEYCODE_A, checked below.
        assertEquals(200, request("/event?pin=4711", "event=KEY:65").status);
        int[] at = center(menu, home);
        // CLICK takes window coordinates, the same ones the screenshot uses.
        assertEquals(200, request("/event?pin=4711", "event=CLICK:" + at[0] + ":" + at[1]).status);
        int[] from = center(grid, home);
        // The last two numbers move the pointer 0 across and -100 down. The up therefore lands 100
        // px above the down.
        assertEquals(200, request("/event?pin=4711", "event=SWIPE:" + from[0] + ":" + from[1] + ":0:-100").status);
        // Lets the events posted to the main looper reach the views.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_A, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());

        // the tap is one gesture: its events share the down time, which comes before them
        assertEquals(2, menuTouches.size());
        assertEquals(MotionEvent.ACTION_DOWN, menuTouches.get(0).getAction());
        assertEquals(menuTouches.get(0).getDownTime(), menuTouches.get(1).getDownTime());
        assertTrue(menuTouches.get(0).getEventTime() >= menuTouches.get(0).getDownTime());
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());

        assertEquals(2, gridTouches.size());
        assertEquals(MotionEvent.ACTION_UP, gridTouches.get(1).getAction());
        assertEquals(gridTouches.get(0).getY() - 100, gridTouches.get(1).getY(), 0.5);
    }

    /**
     * Centre of the view in window coordinates. For example, a view at (100, 40) sized 60x30 gives
     * (130, 55).
     */
    private static int[] center(View view, DesktopActivity home) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new int[]{location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2};
    }

    @Test
    public void inputIsRefusedWithoutControl() throws Exception {
        showHome();
        start(new Intent().putExtra("password", "4711"));

        // The PIN is right, so the 403 comes from input being off. A bad PIN would give 401.
        assertEquals(403, request("/event?pin=4711", "event=KEY:65").status);
    }

    @Test
    public void theObserverCountSetsTheRemoteSessionAndTheToolbarIndicator() throws Exception {
        MclEngineProxy.GetParameterService().Set("remote.mjpeg", "true");
        DesktopActivity home = showHome();
        // The indicator is found before the server starts and stays GONE until a viewer connects.
        View indicator = indicator(home.findViewById(R.id.toolbar));
        start(new Intent().putExtra("password", "4711"));
        IRemoteScreenLANServerService status = IRemoteScreenLANServerService.Stub.asInterface(lan.get().onBind(new Intent()));
        assertEquals(View.GONE, indicator.getVisibility());

        // A raw socket because the stream never ends. Closing it is what ends the viewer's
        // session.
        Socket viewer = new Socket("127.0.0.1", port);
        byte[] frame = browse(() -> firstFrame(viewer));
        Bitmap image = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        assertEquals(home.getWindow().getDecorView().getWidth(), image.getWidth());
        // The indicator and session count change asynchronously after the first frame, so the test
        // polls.
        waitFor(() -> indicator.getVisibility() == View.VISIBLE);
        assertEquals("Y", MclEngineProxy.GetNamedVariable("MCL_REMOTE_SESSION"));
        assertEquals(1, status.getSessionCount());

        viewer.close();
        waitFor(() -> indicator.getVisibility() == View.GONE);
        assertEquals("N", MclEngineProxy.GetNamedVariable("MCL_REMOTE_SESSION"));
        assertEquals(0, status.getSessionCount());
    }

    private static View indicator(MclToolBar1 toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof MclRemoteScreenIndicator) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no remote screen indicator");
    }

    /** Asks for the MJPEG stream and reads its first JPEG part. */
    private static byte[] firstFrame(Socket viewer) throws IOException {
        // Asks with HTTP/1.1. The server answers with HTTP/1.0.
        viewer.getOutputStream().write("GET /stream?pin=4711 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        DataInputStream in = new DataInputStream(viewer.getInputStream());
        assertTrue(line(in).startsWith("HTTP/1.0 200"));
        int length = -1;
        // Skips boundary and header lines. It stops only at a blank line after a Content-Length
        // has been seen, so the blank line that ends the response headers does not stop it.
        for (String line = line(in); length < 0 || !line.isEmpty(); line = line(in)) {
            if (line.startsWith("Content-Length:")) {
                // 15 is the length of "Content-Length:". For example, "Content-Length: 1234" gives
                // 1234.
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        return frame;
    }

    /**
     * Reads up to '\n' and drops '\r'. End of stream throws instead of looping forever on -1.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("end of stream");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    @Test
    public void theHealthCheckAsksTheServiceOfTheStartedMode() throws Exception {
        Intent started = start(new Intent().putExtra("mode", "client"));
        assertEquals(BROKER, started.getComponent().getClassName());

        // The health check goes through the control service's own binder interface.
        IRemoteControlService health = IRemoteControlService.Stub.asInterface(control.get().onBind(new Intent()));

        assertTrue(health.isHealthy(new Intent().putExtra("mode", "client")));
        // In client mode the LAN server is not running.
        assertFalse(RemoteScreenControlService.isRemoteScreenLanServerRunning());
    }

    /** Starts the broker on 127.0.0.1: it keeps each POST and answers it with the next status, 200 after them. */
    private String startBroker(List<HttpExchange> posts, int... statuses) throws IOException {
        brokerServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        brokerServer.createContext("/upload", exchange -> {
            // The body is read before the response is sent and the exchange closed. Storing it as
            // an attribute keeps it readable afterwards.
            exchange.setAttribute("body", exchange.getRequestBody().readAllBytes());
            posts.add(exchange);
            // The nth POST gets statuses[n - 1], and every POST after them gets 200. For example,
            // {500} answers 500 once and then 200. The -1 means an empty body.
            exchange.sendResponseHeaders(posts.size() <= statuses.length ? statuses[posts.size() - 1] : 200, -1);
            exchange.close();
        });
        brokerServer.start();
        return "http://127.0.0.1:" + brokerServer.getAddress().getPort() + "/upload";
    }

    private boolean uploading() {
        try {
            return IRemoteScreenBrokerClientService.Stub.asInterface(broker.get().onBind(new Intent())).isRunning();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void brokerModeUploadsEachFrameUntilAcquisitionStop() throws Exception {
        List<HttpExchange> posts = new CopyOnWriteArrayList<>();
        // "ratio" 50 shows up as scale(0.5). Headers are separated by CRLF.
        start(new Intent().putExtra("mode", "CLIENT").putExtra("url", startBroker(posts, 500)).putExtra("ratio", 50)
                .putExtra("headers", "X-Session: s1\r\nAuthorization: Bearer t1\r\n"));
        // Three POSTs are needed: the first is answered 500, and the next two are checked.
        waitFor(() -> posts.size() >= 3);

        // the broker's 500 is logged and the next frames still arrive
        assertTrue(ShadowLog.getLogsForTag("MclRmt-BrokerClientService").get(0).throwable.getMessage().contains("Received 500"));
        DisplayMetrics device = app.getResources().getDisplayMetrics();
        // Posts two and three, which came after the 500.
        for (HttpExchange post : posts.subList(1, 3)) {
            assertEquals("POST", post.getRequestMethod());
            assertEquals("image/jpeg; quality=70", post.getRequestHeaders().getFirst("Content-Type"));
            assertEquals("s1", post.getRequestHeaders().getFirst("X-Session"));
            assertEquals("Bearer t1", post.getRequestHeaders().getFirst("Authorization"));
            assertTrue(post.getRequestHeaders().getFirst("MCL-transform").startsWith("scale(0.5); rotate("));
            // MCL-pixels gives the full device size, not the scaled one.
            assertEquals(device.widthPixels + "x" + device.heightPixels + "; resolution=" + device.densityDpi + "x" + device.densityDpi + "dpi",
                    post.getRequestHeaders().getFirst("MCL-pixels"));
            byte[] jpeg = (byte[]) post.getAttribute("body");
            assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        }
        assertTrue(RemoteScreenControlService.isRemoteScreenRunning(new Intent().putExtra("mode", "CLIENT")));

        command("com.evdazo.android.ACQUISITION_STOP", new Intent().putExtra("mode", "CLIENT"));
        assertEquals(BROKER, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        broker.destroy();
        // The upload stops asynchronously after destroy, so the test polls.
        waitFor(() -> !uploading());
    }

    @Test
    public void a410FromTheBrokerEndsTheUpload() throws Exception {
        List<HttpExchange> posts = new CopyOnWriteArrayList<>();
        start(new Intent().putExtra("mode", "CLIENT").putExtra("url", startBroker(posts, 410)));

        waitFor(() -> !RemoteScreenControlService.isRemoteScreenRunning(new Intent().putExtra("mode", "CLIENT")));
        // After a 410 no further POST is made.
        assertEquals(1, posts.size());
    }
}
