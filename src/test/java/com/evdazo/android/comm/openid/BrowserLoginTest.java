package com.evdazo.android.comm.openid;

import static com.evdazo.android.comm.openid.OAuthTestServer.CLIENT_ID;
import static com.evdazo.android.comm.openid.OAuthTestServer.USER;
import static com.evdazo.android.comm.openid.OAuthTestServer.writeMauth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.CommTestHost;
import com.evdazo.android.common.util.PluginLoader;
import com.evdazo.util.ExternalActivityStarter;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * CNJ LOGIN and LOGOUT in Browser mode: AppAuth's authorization and end-session requests run
 * through its management activity and redirect receiver; the test plays the browser against the
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserLoginTest {

    /**
     * The activity of the program that loads the comm plugin with an activity (the engine app's
     * project screen; the agent loads it with its service): it runs the browser flow for the
     * interpreter thread and hands back the result.
     */
    public static class ProjectActivity extends Activity implements ExternalActivityStarter {
        /**
         * Results are added on the main thread and taken on the interpreter thread; the queue
         * carries each one across.
         */
        private final BlockingQueue<ActivityResult> results = new LinkedBlockingQueue<>();

        @Override
        public ActivityResult startActivityAndWaitForResult(Intent intent) {
            // Only the UI thread may start the activity. Request code 7 lets playBrowser tell this
            // start from others logged on the same shadow. The caller blocks on take(), so a call
            // from the main thread would never see its result.
            runOnUiThread(() -> startActivityForResult(intent, 7));
            try {
                return results.take();
            } catch (InterruptedException e) {
                // The override declares no checked exception, so an interrupt reaches the
                // interpreter thread as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Every result is queued whatever its request code, and each one wakes one waiting
            // caller.
            results.add(new ActivityResult(resultCode, data));
        }
    }

    private OAuthTestServer server;
    private ProjectActivity project;

    @Before
    public void setUp() throws Exception {
        CommTestHost host = CommTestHost.start();
        // The managers are static, so every alias ("*") is dropped before each test.
        OpenIDManager.reset(host, "*");
        server = new OAuthTestServer();
        // Installed before anything starts a flow, since AppAuth looks for a browser when it
        // builds the request.
        installBrowser();
        project = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        PluginLoader.performRegistration(project);
        // The agent turns its redirect receiver off at registration; the engine app keeps it.
        Application app = RuntimeEnvironment.getApplication();
        // This must come after performRegistration, or the receiver would stay disabled.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, RedirectUriReceiverActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // Written before onBeforeLaunchProject, which loads the .mauth files. The prompt and
        // post-logout values come back in the assertions.
        writeMauth("<PRF>", "corp", "[AUTH]\nauth_type=oauth20\nclient_id=" + CLIENT_ID + "\nclient_secret=" + OAuthTestServer.CLIENT_SECRET
                + "\nauthorization_endpoint_uri=" + server.base + "/authorize\ntoken_endpoint_uri=" + server.base + "/token"
                + "\nend_session_endpoint=" + server.base + "/endsession\nauthorization_scope=openid profile\nlogin_mode=Browser"
                + "\n[AUTH_PARAMS]\nprompt=login\n[END_SESSION_PARAMS]\npost_logout_redirect_uri=com.evdazo.android:/logout\n");
        PluginLoader.onBeforeLaunchProject(project);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A browser as AppAuth looks for one: a package that views http and https links. */
    private static void installBrowser() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        // AppAuth's browser lookup reads package signatures, so one must be present; its bytes
        // carry no meaning.
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        shadowOf(pm).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = info.packageName;
        resolve.activityInfo.name = "org.example.browser.Main";
        resolve.filter = new IntentFilter(Intent.ACTION_VIEW);
        resolve.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        resolve.filter.addDataScheme("http");
        resolve.filter.addDataScheme("https");
        // The query intent is VIEW plus BROWSABLE on an "http:" URI; the shadow answers only an
        // intent that matches this one.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null)), resolve);
    }

    private static FutureTask<MclEnvironment> start(Object... params) {
        // Runs on its own thread because the instruction blocks until the browser flow, driven
        // from the main looper, hands back its result.
        FutureTask<MclEnvironment> task = new FutureTask<>(() -> MclEngineProxy.RunInstruction(new MclEnvironment(10000), "CNJ", params));
        new Thread(task, "interpreter").start();
        return task;
    }

    private static MclEnvironment finish(FutureTask<MclEnvironment> task) throws Exception {
        // Up to 4000 rounds of idling plus 5 ms sleep, about 20 s. A task still running after that
        // makes get() throw TimeoutException after 1 s.
        for (int i = 0; i < 4000 && !task.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    /**
     * Waits for the project activity to start AppAuth's management activity, runs it, opens the
     * page it sends the browser to and follows the server's redirect back into the app, or closes
     * the browser; the management activity's result goes back to the project activity.
     *
     * @return the page the browser was sent to
     */
    private Uri playBrowser(boolean signIn) throws Exception {
        // Polls up to 4000 × 5 ms for the start that the project activity makes on behalf of the
        // interpreter thread.
        ShadowActivity shadow = shadowOf(project);
        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 4000 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadow.getNextStartedActivityForResult();
            // The redirect receiver's start of the management activity is logged there too.
            if (request != null && request.requestCode != 7) {
                request = null;
            }
            Thread.sleep(5);
        }
        assertNotNull("no browser flow was started", request);
        // setup() runs create, start and resume, so the management activity starts the browser
        // intent at once.
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, request.intent).setup();
        Uri page = shadowOf(management.get()).getNextStartedActivity().getData();
        // Paused here so that the later resume plays the return from the browser. A resume without
        // a new intent ends the flow as cancelled.
        management.pause();
        if (signIn) {
            HttpURLConnection conn = (HttpURLConnection) new URL(page.toString()).openConnection();
            // The Location is the app's custom-scheme redirect, which HttpURLConnection cannot
            // follow and the test needs to read.
            conn.setInstanceFollowRedirects(false);
            assertEquals(302, conn.getResponseCode());
            Uri back = Uri.parse(conn.getHeaderField("Location"));
            // Only create() is needed: the receiver forwards the redirect to the management
            // activity in an intent.
            Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, back)).create().get();
            // Without this intent the resume below reports a cancel, which is how signIn=false
            // plays a closed browser.
            management.newIntent(shadowOf(receiver).getNextStartedActivity());
        }
        management.resume();
        // Delivering the result wakes the interpreter thread blocked in
        // startActivityAndWaitForResult.
        shadow.receiveResult(request.intent, shadowOf(management.get()).getResultCode(), shadowOf(management.get()).getResultIntent());
        return page;
    }

    private static String var(String name) {
        // A fresh environment reads the variables set by instructions run earlier.
        return new MclEnvironment().GetVariableValue(name);
    }

    @Test
    public void browserLoginExchangesTheCodeAndLogoutEndsTheSession() throws Exception {
        // The instruction must start first, since it is what starts the browser flow that
        // playBrowser waits for.
        FutureTask<MclEnvironment> login = start("corp", "LOGIN");
        Uri page = playBrowser(true);
        MclEnvironment env = finish(login);

        assertEquals(env.GetErrorMessage(), 0, env.GetErrorCode());
        assertTrue(page.toString(), page.toString().startsWith(server.base + "/authorize?"));
        assertEquals("login", page.getQueryParameter("prompt"));
        // null if no exchange was made, which would fail on the next line.
        Map<String, String> exchange = server.tokenRequests.poll();
        assertEquals("authorization_code", exchange.get("grant_type"));
        assertEquals("com.evdazo.android:/oauth2redirect", exchange.get("redirect_uri"));
        assertEquals(0, finish(start("corp", "INFO", "IS_LOGGED", "&LOGGED", "ID_TOKEN", "&IDT")).GetErrorCode());
        assertEquals("Y", var("LOGGED"));
        JSONObject idToken = OAuthTestServer.verify(var("IDT"));
        assertEquals(USER, idToken.getString("sub"));
        // The server copies the nonce from the authorize request into the ID token, so the two
        // must match.
        assertEquals(page.getQueryParameter("nonce"), idToken.getString("nonce"));

        FutureTask<MclEnvironment> logout = start("corp", "LOGOUT");
        page = playBrowser(true);
        env = finish(logout);

        assertEquals(env.GetErrorMessage(), 0, env.GetErrorCode());
        assertTrue(page.toString(), page.toString().startsWith(server.base + "/endsession?"));
        // The end-session hint must be the ID token from the login.
        assertEquals(var("IDT"), server.endSessions.poll());
        assertEquals(0, finish(start("corp", "INFO", "IS_LOGGED", "&LOGGED")).GetErrorCode());
        assertEquals("N", var("LOGGED"));
    }

    @Test
    public void closingTheBrowserAbortsTheLogin() throws Exception {
        FutureTask<MclEnvironment> login = start("corp", "LOGIN");
        playBrowser(false);
        MclEnvironment env = finish(login);

        assertEquals(1, env.GetErrorCode());
        assertEquals("Aborted", env.GetErrorMessage());
        // Closing the browser must end the login before any code exchange.
        assertTrue(server.tokenRequests.isEmpty());
    }
}
