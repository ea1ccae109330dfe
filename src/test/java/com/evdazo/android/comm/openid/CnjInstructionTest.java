package com.evdazo.android.comm.openid;

import static com.evdazo.android.comm.openid.OAuthTestServer.CLIENT_ID;
import static com.evdazo.android.comm.openid.OAuthTestServer.PASSWORD;
import static com.evdazo.android.comm.openid.OAuthTestServer.USER;
import static com.evdazo.android.comm.openid.OAuthTestServer.run;
import static com.evdazo.android.comm.openid.OAuthTestServer.writeMauth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.CommTestHost;
import com.evdazo.android.comm.ftp.FtpConfigManager;
import com.evdazo.android.comm.ssh.SshConfigManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * CNJ against an OAuth/OpenID server on 127.0.0.1, with the .mauth files loaded as the program's
 * project launch loads them.
 */
@RunWith(RobolectricTestRunner.class)
public class CnjInstructionTest {

    private CommTestHost host;
    private OAuthTestServer server;

    @Before
    public void setUp() throws Exception {
        host = CommTestHost.start();
        // The managers are static and outlive a test: drop them.
        OpenIDManager.reset(host, "*");
        server = new OAuthTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the project as the background engine does, which loads the .mauth files first. */
    private void launch() {
        // startProject is given this folder, so it must exist.
        File project = new File(host.getFilesDir(), "scripts");
        project.mkdirs();
        // Per the class comment, startProject loads the .mauth files; files written after it are
        // not seen until RELOAD.
        assertTrue(MclEngineProxyHelper.getInstance().startProject(project.getAbsolutePath(), host, "startup.mcl", "AUTO"));
    }

    private String passwordConfig(String extra) {
        // Password mode needs only the token endpoint; extra is appended after the [AUTH] keys.
        return "[AUTH]\nauth_type=oauth20\nclient_id=" + CLIENT_ID + "\nclient_secret=" + OAuthTestServer.CLIENT_SECRET
                + "\ntoken_endpoint_uri=" + server.base + "/token\nlogin_mode=Password\nauthorization_scope=openid profile\n" + extra;
    }

    private static void assertNoError(MclEnvironment env) {
        assertEquals(env.GetErrorMessage(), 0, env.GetErrorCode());
    }

    private static String var(String name) {
        return new MclEnvironment().GetVariableValue(name);
    }

    private static String loggedLabel(String alias) throws Exception {
        // IS_LOGGED jumps to the first label when logged in and to the second otherwise; the last
        // recorded label is the one taken.
        assertNoError(run("CNJ", alias, "IS_LOGGED", "IN", "OUT"));
        List<String> labels = MclEngineProxy.GetGotoLabels();
        return labels.get(labels.size() - 1);
    }

    @Test
    public void projectLaunchLoadsTheMauthFilesOfBothFoldersByType() throws Exception {
        writeMauth("<PRF>", "Corp", passwordConfig(""));
        writeMauth("<SYS>prf", "depot", "[auth]\nauth_type=ssh\nhost=sftp.example\nport=2222\nuser=scan\npassword=pw\n");
        writeMauth("<SYS>prf", "files", "[auth]\nauth_type=ftp\nhost=ftp.example\nuser=ftpuser\npassword=pw\n");
        // An unknown auth_type is not loaded as an alias, so LOGIN on "other" still fails after
        // launch.
        writeMauth("<SYS>prf", "other", "[auth]\nauth_type=kerberos\n");
        // Nothing has loaded the files yet, so the alias is unknown.
        assertEquals(1, run("CNJ", "corp", "LOGIN", USER, PASSWORD).GetErrorCode());

        launch();

        // Aliases match regardless of case: the file is "Corp" and the lookups use "corp" and
        // "CORP".
        assertNoError(run("CNJ", "CORP", "INFO", "CLIENT_ID", "&CID"));
        assertEquals(CLIENT_ID, var("CID"));
        assertEquals("scan", SshConfigManager.getConfig("sftp.example", 2222).getUserLogin());
        // With no port in the file the FTP entry is keyed on 21.
        assertEquals("normal:ftpuser:pw", FtpConfigManager.getConfig("ftp.example", 21).getEntry());
        assertEquals(1, run("CNJ", "other", "LOGIN", USER, PASSWORD).GetErrorCode());
    }

    @Test
    public void aFileWithABadUriIsRefusedWithItsError() throws Exception {
        // A non-http token endpoint is refused at load; the error shows up on LOGIN and nothing
        // reaches the server.
        writeMauth("<PRF>", "corp", passwordConfig("").replace(server.base + "/token", "ftp://127.0.0.1/token"));
        launch();

        MclEnvironment env = run("CNJ", "corp", "LOGIN", USER, PASSWORD);

        assertEquals(1, env.GetErrorCode());
        assertEquals("token_endpoint_uri must have an http or https scheme", env.GetErrorMessage());
        assertTrue(server.tokenRequests.isEmpty());
    }

    @Test
    public void passwordLoginFillsTheInfoVariables() throws Exception {
        writeMauth("<PRF>", "corp", passwordConfig("[TOKEN_PARAMS]\nresource=api://scans\n"));
        launch();

        assertNoError(run("CNJ", "corp", "LOGIN", USER, PASSWORD));

        Map<String, String> request = server.tokenRequests.poll();
        assertEquals("password", request.get("grant_type"));
        assertEquals(USER, request.get("username"));
        assertEquals("api://scans", request.get("resource"));
        // With no auth method named, the client sends a Basic header, which the server records as
        // "basic".
        assertNotNull("client_secret_basic by default", request.get("basic"));
        assertNoError(run("CNJ", "corp", "INFO", "IS_LOGGED", "&LOGGED", "CLIENT_ID", "&CID", "ACCESS_TOKEN", "&AT",
                "REFRESH_TOKEN", "&RT", "TOKEN_TYPE", "&TYPE", "SCOPE", "&SCOPE", "ID_TOKEN", "&IDT", "TOKEN_VALIDITY", "&VALID"));
        assertEquals("Y", var("LOGGED"));
        assertEquals(CLIENT_ID, var("CID"));
        assertEquals(USER, OAuthTestServer.verify(var("AT")).getString("sub"));
        assertFalse(var("RT").isEmpty());
        assertEquals("bearer", var("TYPE"));
        assertEquals("openid profile", var("SCOPE"));
        JSONObject idToken = OAuthTestServer.verify(var("IDT"));
        assertNotNull("the ID token itself, not its decoded payload", idToken);
        assertEquals(CLIENT_ID, idToken.getString("aud"));
        long validity = Long.parseLong(var("VALID"));
        // Validity counts down from the 3600 s of expires_in, so a few seconds may already be
        // gone.
        assertTrue(String.valueOf(validity), validity > 3500 && validity <= 3600);
    }

    @Test
    public void loginErrorsAreEngineErrors() throws Exception {
        writeMauth("<PRF>", "corp", passwordConfig(""));
        // private_key_jwt loads without error and is refused only when LOGIN uses it.
        writeMauth("<PRF>", "signed", passwordConfig("token_endpoint_auth_method=private_key_jwt\n"));
        launch();

        MclEnvironment env = run("CNJ", "corp", "LOGIN", USER, "wrong");
        assertEquals(1, env.GetErrorCode());
        // The server's error followed by its description in parentheses.
        assertEquals("invalid_grant (Bad credentials)", env.GetErrorMessage());
        // A failed login leaves the alias logged out.
        assertEquals("OUT", loggedLabel("corp"));

        env = run("CNJ", "corp", "LOGIN", USER);
        assertEquals("username or password is missing", env.GetErrorMessage());

        env = run("CNJ", "signed", "LOGIN", USER, PASSWORD);
        assertEquals(1, env.GetErrorCode());
        assertEquals("private_key_jwt is not supported", env.GetErrorMessage());
    }

    @Test
    public void clientCredentialsLoginAndUserInfoThroughDiscovery() throws Exception {
        // Only discovery_uri is given; every endpoint comes from the discovery document.
        writeMauth("<PRF>", "corp", "[AUTH]\nauth_type=oauth20\nclient_id=" + CLIENT_ID + "\nclient_secret=" + OAuthTestServer.CLIENT_SECRET
                + "\ndiscovery_uri=" + server.base + "/.well-known/openid-configuration\nlogin_mode=ClientCredentials\nauthorization_scope=scans\n");
        launch();

        assertNoError(run("CNJ", "corp", "LOGIN"));

        Map<String, String> request = server.tokenRequests.poll();
        assertEquals("client_credentials", request.get("grant_type"));
        // Discovery lists private_key_jwt first; the client passes over it to client_secret_post,
        // so the secret travels in the form with no Basic header.
        assertEquals("the first secret method the server lists", OAuthTestServer.CLIENT_SECRET, request.get("client_secret"));
        assertNull(request.get("basic"));
        assertEquals("IN", loggedLabel("corp"));

        assertNoError(run("CNJ", "corp", "USER_INFO", "&INFO"));
        assertEquals(CLIENT_ID, new JSONObject(var("INFO")).getString("sub"));

        // A signed user info answer must still come back as its JSON claims.
        server.userInfoType = "application/jwt";
        assertNoError(run("CNJ", "corp", "USER_INFO", "&INFO"));
        assertEquals("John Doe", new JSONObject(var("INFO")).getString("name"));
    }

    @Test
    public void logoutRevokesTheTokensAndLogsOut() throws Exception {
        writeMauth("<PRF>", "corp", passwordConfig("revocation_endpoint_uri=" + server.base + "/revoke\n"));
        launch();
        assertNoError(run("CNJ", "corp", "LOGIN", USER, PASSWORD));
        assertNoError(run("CNJ", "corp", "INFO", "ACCESS_TOKEN", "&AT", "REFRESH_TOKEN", "&RT"));
        String accessToken = var("AT");
        String refreshToken = var("RT");
        assertEquals("IN", loggedLabel("corp"));

        assertNoError(run("CNJ", "corp", "LOGOUT"));

        // The refresh token is revoked before the access token. Each poll waits up to 5 s; a null
        // fails the comparison.
        assertEquals("refresh_token:" + refreshToken, server.revocations.poll(5, TimeUnit.SECONDS));
        assertEquals("access_token:" + accessToken, server.revocations.poll(5, TimeUnit.SECONDS));
        assertEquals("OUT", loggedLabel("corp"));
        assertNoError(run("CNJ", "corp", "INFO", "ACCESS_TOKEN", "&AT", "TOKEN_VALIDITY", "&VALID"));
        // After logout the token is cleared and validity reads "0".
        assertEquals("", var("AT"));
        assertEquals("0", var("VALID"));
    }

    @Test
    public void reloadKeepsTheLoginUntilTheFileChanges() throws Exception {
        writeMauth("<PRF>", "corp", passwordConfig(""));
        launch();
        assertNoError(run("CNJ", "corp", "LOGIN", USER, PASSWORD));

        // An unchanged file keeps the login across RELOAD.
        assertNoError(run("CNJ", "corp", "RELOAD"));
        assertEquals("IN", loggedLabel("corp"));

        // A changed file replaces the alias on RELOAD and drops its login.
        writeMauth("<PRF>", "corp", passwordConfig("").replace("client_id=" + CLIENT_ID, "client_id=scanner"));
        assertNoError(run("CNJ", "corp", "RELOAD"));

        assertEquals("OUT", loggedLabel("corp"));
        assertNoError(run("CNJ", "corp", "INFO", "CLIENT_ID", "&CID"));
        assertEquals("scanner", var("CID"));
    }

    @Test
    public void anUnknownAliasIsAnErrorButInfoGivesEmptyValues() throws Exception {
        launch();

        MclEnvironment env = run("CNJ", "nope", "LOGIN", USER, PASSWORD);
        assertEquals(1, env.GetErrorCode());
        assertEquals("OAuth2.0/OpenID 'nope' is not defined", env.GetErrorMessage());
        assertEquals(1, run("CNJ", "nope", "LOGOUT").GetErrorCode());
        assertEquals(1, run("CNJ", "nope", "IS_LOGGED", "IN", "OUT").GetErrorCode());

        // INFO on an unknown alias is no error and gives the logged-out values.
        env = run("CNJ", "nope", "INFO", "IS_LOGGED", "&LOGGED", "ACCESS_TOKEN", "&AT", "TOKEN_VALIDITY", "&VALID");
        assertNoError(env);
        assertEquals("N", var("LOGGED"));
        assertEquals("", var("AT"));
        assertEquals("0", var("VALID"));
    }

    private String apiAuthorization(String url) throws Exception {
        // A GET through CNH; CODE receives the status.
        assertNoError(run("CNH", url, "GET", "", "", "", "", "&CODE", "", "V", "&BODY"));
        assertEquals("200", var("CODE"));
        // The Authorization header /api saw, "" for none, or null when nothing came within 5 s.
        return server.apiAuthorizations.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void cnhToAListedHostCarriesTheAccessToken() throws Exception {
        writeMauth("<PRF>", "corp", passwordConfig("hosts=127.0.0.1 backend\n"));
        launch();
        String api = server.base + "/api";
        // Before login no header is added.
        assertEquals("", apiAuthorization(api));

        assertNoError(run("CNJ", "corp", "LOGIN", USER, PASSWORD));
        assertNoError(run("CNJ", "corp", "INFO", "ACCESS_TOKEN", "&AT"));

        assertEquals("Bearer " + var("AT"), apiAuthorization(api));
        assertEquals("not a listed host", "", apiAuthorization(api.replace("127.0.0.1", "localhost")));
    }

    @Test
    public void aTokenAboutToExpireIsRefreshedBeforeTheRequest() throws Exception {
        writeMauth("<PRF>", "corp", passwordConfig("hosts=127.0.0.1\n"));
        launch();
        // A 30 s token counts as about to expire, so CNH must refresh before sending.
        server.expiresIn = 30;
        assertNoError(run("CNJ", "corp", "LOGIN", USER, PASSWORD));
        assertNoError(run("CNJ", "corp", "INFO", "ACCESS_TOKEN", "&AT", "REFRESH_TOKEN", "&RT"));
        // Cleared so that the next poll sees only the refresh.
        server.tokenRequests.clear();

        String authorization = apiAuthorization(server.base + "/api");

        Map<String, String> refresh = server.tokenRequests.poll();
        assertEquals("refresh_token", refresh.get("grant_type"));
        assertEquals(var("RT"), refresh.get("refresh_token"));
        // The header must carry the refreshed token, still issued for USER.
        assertNotEquals("Bearer " + var("AT"), authorization);
        assertEquals(USER, OAuthTestServer.verify(authorization.substring("Bearer ".length())).getString("sub"));
    }
}
