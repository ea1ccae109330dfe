package com.evdazo.android.mcllauncher.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.agent.BackgroundEngineService;
import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.mcllauncher.DesktopActivity;
import com.evdazo.android.mcllauncher.DesktopActivityTest;
import com.evdazo.android.mcllauncher.PairingActivity;
import com.evdazo.android.mcllauncher.R;
import com.evdazo.android.mcllauncher.configure.ConfigurationAsyncTask;
import com.evdazo.android.mcllauncher.databinding.FragmentPairingBinding;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Pairing with a staging server on 127.0.0.1: the pairing screen's PIN and manual pairing, and
 * loader.ini.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * stage() expects this key, after the account code and a colon, as Basic credentials when the
     * request URL has no query.
     */
    private static final String STAGING_KEY = "k-123";
    private HttpServer server;
    private String address;
    /**
     * Filled on the server's handler threads and read by the tests; stage() adds to both lists
     * together under the lock on stageBodies.
     */
    private final List<JSONObject> stageBodies = new ArrayList<>();
    private final List<HttpExchange> stageRequests = new ArrayList<>();
    /** the answers of the PIN check, in turn; 204 (not entered yet) once they are used */
    private final ConcurrentLinkedQueue<Integer> pinAnswers = new ConcurrentLinkedQueue<>();
    /**
     * volatile because the test thread sets it and the server's handler threads read it.
     */
    private volatile String enteredPin;
    /** the server takes the first token it gets as expired */
    private volatile boolean expireFirstToken;
    private volatile String expiredToken;
    private volatile int manualRequests;

    @Before
    public void setUp() throws IOException {
        FileUtils.clearSavedLocation();
        // ADM_ACCOUNT is cleared before and after each test, because an account left behind
        // changes what the next test sees, such as the home menu's pairing item.
        MclEngineProxy.SetNamedVariable("ADM_ACCOUNT", null);
        // the device's unique serial number
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Port 0 lets the system pick a free port. address carries the real port to the device,
        // through the advanced domain field, the configuration or loader.ini.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        address = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/md2/srv-staging/1/pinCheck", this::pinCheck);
        server.createContext("/md2/srv-staging/1/manualPairing", this::manualPairing);
        server.createContext("/md2/srv-staging/3/stage", this::stage);
        server.start();
    }

    /** the program's start: its engine service starts the engine */
    private static void startEngine() {
        Robolectric.buildService(BackgroundEngineService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        server.stop(0);
        MclEngineProxy.SetNamedVariable("ADM_ACCOUNT", null);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, which a 204 must not have. Any other
        // status sends exactly the bytes written below.
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 204) {
                out.write(bytes);
            }
        }
    }

    /**
     * The JSONException is wrapped because an HttpHandler may only throw IOException.
     */
    private static JSONObject body(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** the configuration an administrator gives the device: its account and staging key */
    private String configuration() {
        // The fields follow the "PAIR|1" header, each separated by a carriage return. The payload
        // travels as unwrapped Base64 in a JSON "data" field.
        String payload = "PAIR|1\rAccount=ACME\rAddress=http://" + address + "\rStagingKey=" + STAGING_KEY + "\rmode=1";
        return "{\"data\":\"" + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\"}";
    }

    private void pinCheck(HttpExchange exchange) throws IOException {
        String pin = body(exchange).optString("pin");
        // Only the entered PIN uses up an answer; a wrong PIN or an empty queue gets 204. With 503
        // then 200 queued, the first two matching polls get 503, then 200 with the configuration,
        // and every later one gets 204.
        Integer answer = pin.equals(enteredPin) ? pinAnswers.poll() : null;
        send(exchange, answer == null ? 204 : answer, answer != null && answer == 200 ? configuration() : "");
    }

    private void manualPairing(HttpExchange exchange) throws IOException {
        manualRequests++;
        String usn = exchange.getRequestHeaders().getFirst("MCL-SourceID");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? null : authorization.substring("Bearer ".length());
        boolean valid = token != null && validToken(token, usn, System.currentTimeMillis());
        // With expireFirstToken, the first valid token is remembered and refused every time it
        // comes back, so the client has to get a new one. Other tokens pass.
        if (valid && expireFirstToken && (expiredToken == null || expiredToken.equals(token))) {
            expiredToken = token;
            valid = false;
        }
        if (!valid) {
            // the server's Date header tells the device the time
            send(exchange, 401, "");
            return;
        }
        JSONObject request = body(exchange);
        // A 403 still carries the configuration body, so only the status tells the client that the
        // account code or PIN is wrong.
        boolean known = "ACME".equals(request.optString("accountCode")) && request.optString("pin").equals(enteredPin);
        send(exchange, known ? 200 : 403, configuration());
    }

    /**
     * The token must be signed with HMAC-SHA256, keyed by the device's USN, over "header.payload".
     * Its sub must be the account code, and exp is in seconds: exp 100 becomes 100000 ms before it
     * is compared with now.
     */
    private static boolean validToken(String jwt, String usn, long now) {
        try {
            String[] parts = jwt.split("\\.");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(usn.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // URL-safe Base64 without padding or line breaks, as a JWT's signature part is
            // encoded.
            String signature = Base64.encodeToString(mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8)),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            return signature.equals(parts[2]) && "ACME".equals(claims.getString("sub")) && claims.getLong("exp") * 1000 > now;
        } catch (Exception e) {
            // A malformed token (fewer than three parts, bad JSON, a missing claim) counts as
            // invalid instead of failing the handler.
            return false;
        }
    }

    /**
     * Registers the device once it names a staging account that the server knows: loader.ini's
     * (whose URL has a query) or the configuration's staging key.
     */
    private void stage(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // With a query, the loader.ini user and password are expected; without one, the account
        // code and the staging key.
        String expected = "Basic " + java.util.Base64.getEncoder().encodeToString(
                (exchange.getRequestURI().getQuery() == null ? "ACME:" + STAGING_KEY : "acme-stager:secret").getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(authorization)) {
            // Under HTTP a 401 carries a WWW-Authenticate challenge naming the scheme, here Basic.
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"staging\"");
            send(exchange, 401, "");
            return;
        }
        synchronized (stageBodies) {
            stageBodies.add(body(exchange));
            stageRequests.add(exchange);
        }
        send(exchange, 200, "{\"account\":\"ACME\",\"domain\":\"https://acme.api.cloud.example\",\"user\":\"dev-1\",\"password\":\"pw-1\"}");
    }

    /**
     * Each round advances the main looper by 50 ms, then sleeps 50 ms. It fails with an
     * AssertionError once ms of real time have passed.
     */
    private static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // the main looper's clock follows the real one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static FragmentPairingBinding screen(PairingActivity activity) {
        // The fragment's root is the first child of the content view. Binding it gives the test
        // the same views the activity shows.
        return FragmentPairingBinding.bind(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static void assertPairedWithAcme() {
        assertTrue(CloudUtils.isPaired());
        assertEquals("ACME", CloudUtils.getCurrentAccountCode());
        assertEquals("normal:dev-1:pw-1", MclEngineProxy.GetKeyChainService().GetKey("HTTP", "acme.api.cloud.example"));
    }

    @Test
    public void thePairingScreenPollsThePinShowsTemporaryErrorsAndTheResult() throws Exception {
        startEngine();
        // The PIN is only known once the screen shows it, so the answers are queued first. A 503
        // comes first and must show as a temporary error, then 200 with the configuration.
        pinAnswers.add(503);
        pinAnswers.add(200);
        ActivityController<PairingActivity> controller = Robolectric.buildActivity(PairingActivity.class).setup();
        FragmentPairingBinding screen = screen(controller.get());
        try {
            screen.showAdvancedLink.performClick();
            assertEquals(View.VISIBLE, screen.accountDomainContainer.getVisibility());
            screen.accountDomain.setText("http://" + address);
            // The screen shows the PIN with spaces, but the server compares it without them.
            enteredPin = screen.pinCodeText.getText().toString().replace(" ", "");

            await(() -> screen.errorMessage.getVisibility() == View.VISIBLE, 8000);
            assertEquals("Pairing server error (HTTP 503)", screen.errorMessage.getText().toString());

            String paired = RuntimeEnvironment.getApplication().getString(R.string.pairing_complete, "ACME");
            await(() -> paired.equals(screen.infoText.getText().toString()), 8000);
            assertEquals(View.GONE, screen.errorMessage.getVisibility());
            assertPairedWithAcme();
        } finally {
            // Torn down in finally, so the activity is destroyed even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void manualPairingPostsTheDeviceAndPinRetriesWithATokenAndAppliesTheConfiguration() throws Exception {
        startEngine();
        ActivityController<PairingActivity> controller = Robolectric.buildActivity(PairingActivity.class).setup();
        FragmentPairingBinding screen = screen(controller.get());
        try {
            enteredPin = screen.pinCodeText.getText().toString().replace(" ", "");
            screen.accountCode.setText("ACME");
            screen.showAdvancedLink.performClick();
            screen.accountDomain.setText("http://" + address);
            screen.manualPairing.performClick();

            String paired = RuntimeEnvironment.getApplication().getString(R.string.pairing_complete, "ACME");
            await(() -> paired.equals(screen.infoText.getText().toString()), 10000);
            // refused without a token, accepted with it
            assertEquals(2, manualRequests);
            assertPairedWithAcme();
            JSONObject registration = stageBodies.get(0);
            assertEquals(CloudUtils.deviceInfo().get("usn"), registration.getString("usn"));
            assertEquals("ACME", stageRequests.get(0).getRequestHeaders().getFirst("MCL-Account"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void anExpiredTokenIsReplacedOnTheNextRound() throws Exception {
        startEngine();
        expireFirstToken = true;
        enteredPin = "12345678";
        Pin48CheckThreadFromProgressDialog thread = new Pin48CheckThreadFromProgressDialog(
                RuntimeEnvironment.getApplication(), "ACME", "1234 5678", "http://" + address, null);
        thread.start();
        // Waits at most 14 s; cancel is called whether or not the thread has ended.
        thread.join(14000);
        thread.cancel();

        assertTrue(thread.CONFIG_PRESENT.get());
        // first round: no token, then the expiring token; second round: it again, then a new one alone
        assertEquals(4, manualRequests);
        assertTrue(new String(thread.getConfigBytes(), StandardCharsets.UTF_8).startsWith("PAIR|1\rAccount=ACME"));
    }

    /** the program's start with a loader.ini in place and the engine not initialised yet */
    private void startWithLoaderIni(String password, String mode) throws IOException {
        Files.write(new File(FileUtils.getMclBaseDirectory(), "loader.ini").toPath(), ("[REGISTRATION]\nProtocol=http\nAddress=" + address
                + "\nAuthenticationID=acme-stager\nAuthenticationPW=" + password + "\nSiteID=ACME\nGroupName=Warehouse\nmode=" + mode + "\n")
                .getBytes(StandardCharsets.UTF_8));
        MclEngineProxy.Reset();
        DesktopActivityTest.start();
    }

    @Test
    public void loaderIniRegistersItsCredentialsAndPairsTheDeviceAtTheStart() throws Exception {
        startWithLoaderIni("secret", "1");
        await(CloudUtils::isPaired, 8000);

        assertPairedWithAcme();
        // loader.ini's credentials are kept in the key chain under the staging server's host and
        // port.
        assertEquals("normal:acme-stager:secret", MclEngineProxy.GetKeyChainService().GetKey("HTTP", address));
        JSONObject registration = stageBodies.get(0);
        assertEquals("ACME", registration.getString("site_id"));
        assertEquals("Warehouse", registration.getString("group_name"));
        assertEquals("acme-stager", registration.getString("user"));
    }

    @Test
    public void loaderIniWithAWrongPasswordIsRefusedAndLeavesTheDeviceUnpaired() throws Exception {
        startWithLoaderIni("wrong", "1");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Registration Failed"), 8000);

        assertEquals("Registration Failed\n(" + ConfigurationAsyncTask.CONFIGURATION_RESULT.AUTHENTICATION_FAILED.msg + ")",
                ShadowToast.getTextOfLatestToast());
        assertFalse(CloudUtils.isPaired());
        // Removed so later tests start without a loader.ini.
        new File(FileUtils.getMclBaseDirectory(), "loader.ini").delete();
    }

    private static List<Thread> watchers() {
        // The watcher is recognised only by its thread name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("loader.ini watcher")).collect(Collectors.toList());
    }

    /** a mode that is not a number leaves the device unpaired, and the watcher goes on */
    @Test
    public void loaderIniWithAModeThatIsNotANumberKeepsTheWatcherRunning() throws Exception {
        // Watchers started by earlier tests in the same JVM may still run, so only the ones this
        // test starts are counted.
        List<Thread> earlier = watchers();
        startWithLoaderIni("secret", "fast");
        // The key chain entry shows loader.ini has been read. The 200 ms sleep gives the watcher
        // time to end if the bad mode had stopped it.
        await(() -> "normal:acme-stager:secret".equals(MclEngineProxy.GetKeyChainService().GetKey("HTTP", address)), 8000);
        Thread.sleep(200);

        List<Thread> started = watchers();
        started.removeAll(earlier);
        assertEquals(1, started.size());
        assertFalse(CloudUtils.isPaired());
        new File(FileUtils.getMclBaseDirectory(), "loader.ini").delete();
    }

    @Test
    public void theHomeMenuOpensPairingOnlyWhileUnpairedAndAllowed() {
        startEngine();
        DesktopActivity home = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        home.findViewById(R.id.menubutton).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Three items while unpaired and allowed, and the third opens PairingActivity.
        // PairingAllowed set to "false", or an account in ADM_ACCOUNT, leaves two.
        assertEquals(3, menu.size());
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(2));
        assertEquals(PairingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        MclEngineProxy.GetParameterService().Set("DESKTOP.PairingAllowed", "false");
        home.findViewById(R.id.menubutton).performClick();
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

        MclEngineProxy.GetParameterService().Set("DESKTOP.PairingAllowed", "true");
        MclEngineProxy.SetNamedVariable("ADM_ACCOUNT", "ACME");
        home.findViewById(R.id.menubutton).performClick();
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
    }
}
