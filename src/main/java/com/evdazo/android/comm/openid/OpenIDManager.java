/*
 * Manages OAuth 2.0 / OpenID Connect login state on Android, with one manager per configuration
 * file, looked up by a lowercased id or by host name. Logins run one of three modes: password or
 * client-credentials token requests, or a browser authorization-code flow followed by a code
 * exchange. Each AppAuth callback releases a CountDownLatch that the calling thread waits on, so
 * these calls block and must run off the main thread. The resulting AuthState is persisted through
 * AuthStateManager and feeds the Authorization header, the user-info request and, at logout,
 * end-session and token revocation. The static activity set through setActivity must be present
 * before browser flows, host resolution or colour lookups run.
 */
package com.evdazo.android.comm.openid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.android.comm.MauthLoader;
import com.evdazo.android.comm.R;
import com.evdazo.android.common.util.TargetHostRepository;
import com.evdazo.intent.Const;
import com.evdazo.util.ExternalActivityStarter;
import com.evdazo.util.StringUtil;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.EndSessionResponse;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.internal.UriUtil;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements the HttpClient CredentialsProvider interface, but its three overrides at the end
 * of the class store nothing and return no credentials.
 */
public class OpenIDManager implements CredentialsProvider {
    private static final String TAG = "OpenIDManager";
    /**
     * Registry of managers keyed by the lowercased configuration id that registerConfig derives
     * from the file name; getManager, reset and the static forHost all go through this map.
     */
    private static final Map<String, OpenIDManager> INSTANCE = new HashMap<>();

    private final AuthStateManager mAuthStateManager;
    private final Configuration mConfiguration;
    /**
     * Host names this configuration serves, taken from the space-separated hosts setting and
     * trimmed one by one in the constructor.
     */
    private String[] mHosts;

    /**
     * Current token and response state; clearLoginState replaces it with a new empty object rather
     * than emptying the existing one.
     */
    private AuthState authState;
    private AuthorizationServiceConfiguration authorizationServiceConfiguration;
    private AuthorizationService authorizationService;
    /**
     * Shared by every manager: used to launch browser intents, resolve host URLs, read colours and
     * query the package manager, and cast to ExternalActivityStarter when waiting for a result.
     */
    private static Activity activity;


    /**
     * Required scheme for every redirect and post-logout URI; validateRedirectUri rejects any
     * other scheme.
     */
    private final String URI_SCHEME = "com.evdazo.android";
    /**
     * Token type hints the revocation endpoint answered with unsupported_token_type; tryToRevoke
     * skips these hints from then on, and the list doubles as the lock for revocation.
     */
    private ArrayList<String> unsupported_token_types = new ArrayList<>();

    /**
     * Callback the static forHost uses to hand over the matching logged-in manager.
     */
    public interface RunOnManager {
        public void run(OpenIDManager manager);
    }

    /**
     * Restores persisted state unless the configuration has changed since it was saved, and falls
     * back to an empty AuthState when nothing is stored or the stored JSON does not parse.
     */
    private OpenIDManager(Context context, String id, File oauth_config_file) {
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(AnyBrowserMatcher.INSTANCE);
        // Every network call AppAuth makes for this manager goes through HttpUrlConnectionBuilder;
        // PostRevoke, doDiscovery and getUserInfo use the same builder directly.
        builder.setConnectionBuilder(HttpUrlConnectionBuilder.INSTANCE);
        authorizationService = new AuthorizationService(context.getApplicationContext(), builder.build());
        mAuthStateManager = new AuthStateManager(context.getApplicationContext(), id);
        mConfiguration = new Configuration(oauth_config_file);
        try {
            String hosts = mConfiguration.getHosts();
            // A missing or empty hosts setting, or any exception while reading it, leaves an empty
            // host list, so the instance forHost never matches.
            if (hosts == null || hosts.length() == 0)
                mHosts = new String[0];
            else
                mHosts = hosts.split(" ");
        } catch (Exception ignored) {
            mHosts = new String[0];
        }
        // Splitting on single spaces can leave empty entries: "a  b" gives "a", "", "b", and
        // trimming does not remove them.
        for (int i=0; i<mHosts.length; i++)
            mHosts[i] = mHosts[i].trim();
        // hasChanged compares the current configuration with what AuthStateManager recorded; on a
        // mismatch the stored tokens are dropped before they are loaded below.
        if (mConfiguration.hasChanged(mAuthStateManager)) {
            Log.i(TAG, "Configuration change detected, discarding old state");
            mAuthStateManager.clearLoginState();
        }
        String currentAuthState = mAuthStateManager.getState();
        if (currentAuthState != null) {
            try {
                authState = AuthState.jsonDeserialize(currentAuthState);
            } catch (JSONException ignored) { }
        }
        if (authState == null)
            authState = new AuthState();
    }

    public static void setActivity(final Activity activity) {
        OpenIDManager.activity = activity;
    }

    public static void registerConfig(Context context, File oauth_config_file) {
        // Drops the last six characters of the file name and lowercases the rest, so
        // "Server.abcdef" yields the id "server"; a name shorter than six characters makes
        // substring throw StringIndexOutOfBoundsException.
        String id = oauth_config_file.getName().substring(0, oauth_config_file.getName().length() - 6).toLowerCase();
        // A second registration with the same id keeps the existing manager and its state, so a
        // changed file is not reloaded until reset removes the entry.
        if (!INSTANCE.containsKey(id)) {
            INSTANCE.put(id, new OpenIDManager(context, id, oauth_config_file));
        }
    }

    /**
     * Passing "*" drops every manager; any other value is lowercased and removed as a single
     * configuration id. MauthLoader.init then receives the original string in both cases.
     */
    public static boolean reset(Context context, String hosts) {
        if ("*".equals(hosts)) {
            INSTANCE.clear();
        } else {
            INSTANCE.remove(hosts.toLowerCase());
        }
        MauthLoader.init(context, hosts);
        return true;
    }

    /**
     * Matches the host either directly against a configured name, case-insensitively, or against
     * the host part of that name after TargetHostRepository resolves it through the shared
     * activity.
     */
    boolean forHost(String host) {
        for (String rHost : mHosts) {
            if (rHost.equalsIgnoreCase(host))
                return true;
            Uri resolveUri = Uri.parse(TargetHostRepository.resolveUrl(rHost, activity));
            // Only absolute http or https results are compared, so a resolution that yields a
            // relative path or another scheme cannot match.
            if (!resolveUri.isRelative())
                if ("http".equals(resolveUri.getScheme()) || "https".equals(resolveUri.getScheme()))
                    if (resolveUri.getHost().equalsIgnoreCase(host))
                        return true;
        }
        return false;
    }

    /**
     * Returns the first manager in HashMap iteration order that both serves the host and is logged
     * in; that order is unspecified, so when several qualify, which one runs is not defined.
     */
    public static void forHost(String host, RunOnManager onManager) {
        OpenIDManager manager = null;
        for (String key: INSTANCE.keySet()) {
            manager = INSTANCE.get(key);
            if (manager.forHost(host) && manager.isLogged())
                break;
            // Reset to null on each miss so that, after the loop, a non-null value means a
            // qualifying manager was found.
            manager = null;
        }
        if (manager != null && onManager != null)
            onManager.run(manager);
    }

    public static OpenIDManager getManager(String configURI) {
        // Lowercases the lookup to match the keys registerConfig stores; an unknown id raises
        // IllegalStateException instead of returning null.
        OpenIDManager manager = INSTANCE.get(configURI.toLowerCase());
        if (manager == null)
            throw new IllegalStateException("OAuth2.0/OpenID '" + configURI + "' is not defined");
        return manager;
    }

    /**
     * Counts as authenticated when AppAuth reports authorization and either the access token is
     * still usable or a refresh token exists to obtain a new one.
     */
    public boolean isAuthenticated() {
        return authState.isAuthorized() &&
               (hasValidAccessToken(authState) || getRefreshToken() != null);
    }

    private boolean hasValidAccessToken(AuthState authState) {
        // A token without an expiration time is treated as valid as long as it exists.
        Long expiration = authState.getAccessTokenExpirationTime();
        if (expiration == null)
            return authState.getAccessToken() != null;
        // Applies a 60 second margin: a token expiring 30 seconds from now is already treated as
        // invalid, so callers refresh or revoke before it lapses mid-request.
        return authState.getAccessTokenExpirationTime() > System.currentTimeMillis() + 60*1000;
    }

    public String getAccessToken() {
        return authState.getAccessToken();
    }

    public String getRefreshToken() {
        return authState.getRefreshToken();
    }

    public String getTokenType() {
        return getTokenType(authState);
    }

    public String getAuthorization() {
        return getAuthorization(authState);
    }

    public String getScope() {
        return authState.getScope();
    }

    public String getIdToken() {
        // Returns the token only when its header and payload decode as JSON; a token with no dots
        // yields null.
        String idToken = authState.getIdToken();
        if (idToken == null)
            return null;
        try {
            // An ID token is a JWT: header, payload and signature joined by dots. Both leading
            // parts must parse as JSON, otherwise null is returned. The token itself is returned,
            // and the signature is not checked here.
            String[] jwt = idToken.split("\\.");
            if (jwt.length > 1) {
                parseJwtSection(jwt[0]);
                parseJwtSection(jwt[1]);
                return idToken;
            }
        } catch (JSONException ignored){}
        return null;
    }

    public Uri getUserInfoEndpoint() throws Configuration.InvalidConfigurationException {
        // A configured user-info endpoint wins; otherwise discovery is run, which may block on the
        // network, and the endpoint from the discovery document is used.
        Uri userInfoEndpoint = mConfiguration.getUserInfoEndpointUri();
        if (userInfoEndpoint == null && doDiscovery())
            userInfoEndpoint = authorizationServiceConfiguration.discoveryDoc.getUserinfoEndpoint();
        return userInfoEndpoint;
    }

    public Uri getRevocationEndpoint() throws Configuration.InvalidConfigurationException {
        Uri revocationEndpoint = mConfiguration.getRevocationEndpointUri();
        // Revocation endpoints are not a typed field of the AppAuth discovery document, so the raw
        // JSON key is read instead.
        return (revocationEndpoint != null) ? revocationEndpoint : getUriFromDiscoveryDoc("revocation_endpoint");
    }

    private Uri getUriFromDiscoveryDoc(String uri) throws Configuration.InvalidConfigurationException {
        // Reads a string member of the raw discovery JSON; a missing key, failed discovery or
        // failed lookup yields null.
        if (doDiscovery() && authorizationServiceConfiguration.discoveryDoc.docJson.has(uri))
            try {
                return Uri.parse((String)authorizationServiceConfiguration.discoveryDoc.docJson.get(uri));
            } catch (JSONException ignored) {
            }
        return null;
    }

    private String getTokenEndPointAuthMethod() {
        // A configured method is returned whatever its value; only methods taken from discovery
        // are restricted to the two client-secret kinds.
        String tokenAuthMethod = mConfiguration.getTokenEndpointAuthMethod();
        if (tokenAuthMethod != null)
            return tokenAuthMethod;
        // Reads only a discovery document that is already loaded and never starts discovery, so
        // the result can differ depending on whether discovery has already run.
        if (authorizationServiceConfiguration != null && authorizationServiceConfiguration.discoveryDoc != null) {
            JSONObject docJson = authorizationServiceConfiguration.discoveryDoc.docJson;
            if (docJson != null && docJson.has("token_endpoint_auth_methods_supported")) {
                try {
                    JSONArray authMethods = docJson.getJSONArray("token_endpoint_auth_methods_supported");
                    // Walks the server's list in order and returns the first client_secret_basic
                    // or client_secret_post entry, skipping any other method, for example
                    // private_key_jwt.
                    for (int idx=0; idx<authMethods.length(); idx++) {
                        tokenAuthMethod = authMethods.getString(idx);
                        if (tokenAuthMethod.equalsIgnoreCase("client_secret_basic") ||
                            tokenAuthMethod.equalsIgnoreCase("client_secret_post"))
                            return tokenAuthMethod;
                    }
                } catch (JSONException ignored) { }
            }
        }
        return null;
    }

    public boolean isLogged() {
        // Besides valid tokens, requires a recorded login time and, when a maximum duration is
        // set, that it has not elapsed. With a maximum of 3600 seconds and a login at time T ms,
        // the session counts until T + 3,600,000 ms; a maximum of 0 means no limit.
        if (isAuthenticated()) {
            long loginTime = mAuthStateManager.getLoginTime();
            long maxDuration = mConfiguration.getMaxDurationSeconds();
            return loginTime != 0L && (maxDuration == 0 || loginTime + (maxDuration * 1000) > System.currentTimeMillis());
        }
        return false;
    }

    /**
     * Returns true when logout may proceed to revocation and clearing the state, either because
     * the provider ended the session or because there is no end-session step; false means the
     * state is kept and an error may have been set.
     */
    private boolean DoEndSession(MclEnvironment environment) throws Configuration.InvalidConfigurationException {
        // Only the browser login mode has a provider session to end; the other modes return true
        // at once.
        if (useGrantTypeCode()) {
            if (mConfiguration.getEndSessionEndpointUri() == null && (!doDiscovery() || authorizationServiceConfiguration.endSessionEndpoint == null))
                return true;    // There is no end point => nothing
            Boolean useCallbackUri = true;
            Uri callbackUri = null;
            Map<String, String> endSessionParams = mConfiguration.getEndSessionParams();
            if (endSessionParams == null) {
                return true;    // No end session parameters => nothing
            }
            // An explicit post-logout URI is validated like a redirect URI, handed to the builder
            // and taken out of the extra parameters so it is not also sent among them.
            if (endSessionParams.containsKey("post_logout_redirect_uri")) {
                callbackUri = Uri.parse(endSessionParams.get("post_logout_redirect_uri"));
                validateRedirectUri(callbackUri, "post_logout_redirect_uri");
                endSessionParams.remove("post_logout_redirect_uri");
            }
            else {
                // Without an explicit post-logout URI, a callback into the app is expected only if
                // some parameter value uses the app's scheme; this decides how a cancelled browser
                // is treated below.
                useCallbackUri = false;
                for (String value : endSessionParams.values()) {
                    Uri uri = Uri.parse(value);
                    if (URI_SCHEME.equals(uri.getScheme())) {
                        useCallbackUri = true;
                        break;
                    }
                }
            }

            EndSessionRequest.Builder builder = new EndSessionRequest.Builder(getAuthorizationServiceConfiguration());
            // Passes the current ID token as the hint so the provider can identify which session
            // to end.
            builder.setIdTokenHint(authState.getIdToken());
            if (callbackUri != null) {
                builder.setPostLogoutRedirectUri(callbackUri);
            } else
                builder.setState(null);
            builder.setAdditionalParameters(endSessionParams);

            EndSessionRequest endSessionRequest = builder.build();
            Intent endSessionRequestIntent = authorizationService.getEndSessionRequestIntent(
                    endSessionRequest, getIntentForUri(endSessionRequest.toUri()));
            try {
                ExternalActivityStarter broker = (ExternalActivityStarter)activity;
                // Blocks until the browser activity returns, which is why logout must not run on
                // the main thread.
                ActivityResult authorisationActivityResult = broker.startActivityAndWaitForResult(endSessionRequestIntent);
                switch (authorisationActivityResult.getResultCode()) {
                case Activity.RESULT_OK:
                    Intent authorisationActivityIntent = authorisationActivityResult.getData();
                    EndSessionResponse endSessionResponse = EndSessionResponse.fromIntent(authorisationActivityResult.getData());
                    if (endSessionResponse != null) {
                        return true;
                    }
                    AuthorizationException endSessionException = AuthorizationException.fromIntent(authorisationActivityIntent);
                    if (endSessionException != null) {
                        environment.SetError(1L, ErrorMessage(endSessionException));
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    // When a redirect back was expected, cancelling means the user aborted; when
                    // none was expected, the browser can only end by being closed, so that is
                    // treated as success.
                    if (useCallbackUri) {
                        environment.SetError(1L, "Aborted");
                        return false;
                    }
                    return true;
                default:
                    throw new IllegalStateException();
                }
            } catch (ActivityNotFoundException e) {
                environment.SetError(1L, "Activity not found. " + e.getMessage());
            }

            // Reached after an error response, a result without a response, or a missing activity;
            // returning false keeps the tokens.
            return false;
        }
        return true;
    }

    /**
     * Discards any previous state first, so a failed login leaves the manager logged out rather
     * than holding earlier tokens.
     */
    public void doLogin(MclEnvironment environment, String name, String password) {
        clearLoginState();
        try {
            doAuth(environment, name, password);
        } catch (Configuration.InvalidConfigurationException e) {
            environment.SetError(1L, e.getMessage());
        }
    }

    private void clearLoginState() {
        authState = new AuthState();
        mAuthStateManager.clearLoginState();
    }

    /**
     * Revocation and clearing happen only once the end-session step succeeds; otherwise the tokens
     * stay in place for another attempt.
     */
    public void doLogout(MclEnvironment environment) {
        try {
            if (DoEndSession(environment)) {
                // The current AuthState object is handed to the revocation thread before
                // clearLoginState swaps the field for an empty one, so that thread still sees the
                // old tokens.
                tryToRevoke(authState);
                clearLoginState();
            }
        } catch (Configuration.InvalidConfigurationException e) {
            environment.SetError(1L, e.getMessage());
        }
    }

    private String getTokenType(AuthState authState) {
        // The token response takes precedence over the authorization response because it carries
        // the most recently issued token.
        if (authState.getLastTokenResponse() != null && authState.getLastTokenResponse().tokenType != null)
            return authState.getLastTokenResponse().tokenType;
        if (authState.getLastAuthorizationResponse() != null && authState.getLastAuthorizationResponse().tokenType != null)
             return authState.getLastAuthorizationResponse().tokenType;
        return null;
    }

    private String getAuthorization(AuthState authState) {
        // Refreshes tokens when needed first; a refresh failure is only logged, and the header is
        // then built from whatever access token remains.
        try {
            refreshTokens();
        } catch (AuthorizationException e) {
            Log.w(TAG, ErrorMessage(e));
        }
        String accessToken = authState.getAccessToken();
        if (accessToken != null) {
            String tokenType = getTokenType(authState);
            // A missing type or any casing of "bearer" becomes "Bearer"; other types are kept, so
            // type "mac" with token "xyz" gives "mac xyz".
            if (tokenType == null || "Bearer".equalsIgnoreCase(tokenType))
                tokenType = "Bearer";
            return tokenType + " " + accessToken;
        }
        return null;
    }

    /**
     * Sends one token revocation as a form POST. Any I/O or parse failure is swallowed, and the
     * only lasting effect of an error is recording an unsupported token type hint.
     */
    private void PostRevoke(Uri revocationEndpoint, ClientAuthentication clientAuth, String token, String type_hint) {
        try {
            java.net.HttpURLConnection conn = HttpUrlConnectionBuilder.INSTANCE.openConnection(revocationEndpoint);
            try {
                conn.setRequestProperty("User-Agent", Const.getUserAgent());
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The client authentication supplies either headers, such as a Basic Authorization
                // header, or body parameters, such as a client secret, depending on its kind; both
                // are merged in.
                Map<String, String> headers = clientAuth.getRequestHeaders(mConfiguration.getClientId());
                if (headers != null) {
                    for (Map.Entry<String,String> entry: headers.entrySet())
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                Map<String, String> params = new HashMap<>();
                Map<String, String> authParams = clientAuth.getRequestParameters(mConfiguration.getClientId());
                if (authParams != null)
                    params.putAll(authParams);
                params.put("token", token);
                params.put("token_type_hint", type_hint);
                String postParmas = UriUtil.formUrlEncode(params);
                // The form-encoded body is pure ASCII, so its character count equals the byte
                // count written through the writer.
                conn.setRequestProperty("Content-Length", String.valueOf(postParmas.length()));
                OutputStreamWriter w = new OutputStreamWriter(conn.getOutputStream());
                w.write(postParmas);
                w.flush();
                int status = conn.getResponseCode();
                if (status < 200 || status >=300) {
                    InputStream is = conn.getErrorStream();
                    if (is != null)
                        try {
                            String response = IOUtils.toString(is, StandardCharsets.UTF_8);
                            JSONObject jsonResponse = new JSONObject(response);
                            // The error body is expected to be JSON with an "error" member; a body
                            // without one throws JSONException, which is ignored, and nothing is
                            // recorded.
                            if (jsonResponse.getString("error").equalsIgnoreCase("unsupported_token_type"))
                                synchronized (unsupported_token_types) {
                                    unsupported_token_types.add(type_hint);
                                }
                        } catch (IOException | JSONException ignored) {}
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException ignored) {}
    }

    /**
     * Revocation is skipped when no endpoint is known or no client id is configured; a client
     * secret selects Basic authentication, otherwise none is sent.
     */
    private void tryToRevoke(AuthState authState) {
        Uri revocationEndpoint;
        try {
            revocationEndpoint = getRevocationEndpoint();
        } catch (Configuration.InvalidConfigurationException e) {
            Log.d(TAG, e.getMessage());
            return;
        }
        if (revocationEndpoint == null)
            return;
        if (mConfiguration.getClientId() == null)
            return;
        String token = mConfiguration.getClientSecret();
        final ClientAuthentication clientAuth = (token != null) ? getClientSecretBasic(token) : NoClientAuthentication.INSTANCE;
        // Runs on a separate thread so logout does not wait on the network; holding the list lock
        // serialises concurrent revocations and their reads of the list.
        new Thread(() -> {
            synchronized (unsupported_token_types) {
                // Revoke refresh token
                String rToken = authState.getRefreshToken();
                if (rToken != null && !unsupported_token_types.contains("refresh_token"))
                    PostRevoke( revocationEndpoint, clientAuth, rToken, "refresh_token");

                // Revoke access token
                String aToken = authState.getAccessToken();
                // An access token expiring within 60 seconds, or already expired, is not sent for
                // revocation.
                if (aToken != null && hasValidAccessToken(authState)
                    && !unsupported_token_types.contains("access_token"))
                    PostRevoke( revocationEndpoint, clientAuth, aToken, "access_token");
            }
        }).start();
    }

    // WARNING: DO NOT RUN THIS METHOD ON THE MAIN THREAD!!
    private boolean doDiscovery() throws Configuration.InvalidConfigurationException {
        // A configuration already holding a discovery document short-circuits, so the network
        // fetch happens at most once per manager once it succeeds.
        if (authorizationServiceConfiguration != null && authorizationServiceConfiguration.discoveryDoc != null)
            return true;
        Uri discoveryEndpoint = mConfiguration.getDiscoveryUri();
        if (discoveryEndpoint == null)
            return false;
        final CountDownLatch latch = new CountDownLatch(1);
        final StrongReference<AuthorizationServiceConfiguration> refAuthorizationServiceConfiguration = new StrongReference<>();
        final StrongReference<AuthorizationException> refAuthorizationException = new StrongReference<>();
        // fetchFromUrl reports back through a callback; the latch keeps this thread waiting until
        // that callback has stored its config or exception.
        AuthorizationServiceConfiguration.fetchFromUrl(discoveryEndpoint,
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                    @Override
                    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration config, AuthorizationException ex) {
                        try {
                            refAuthorizationServiceConfiguration.set(config);
                            refAuthorizationException.set(ex);
                        } finally {
                            // Counting down in finally releases the waiting thread even if storing
                            // a result throws.
                            latch.countDown();
                        }
                    }
                },
                HttpUrlConnectionBuilder.INSTANCE);
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown unchecked, so callers see it as a
            // RuntimeException rather than as a failed discovery.
            throw new RuntimeException(e);
        }
        AuthorizationException ex = refAuthorizationException.get();
        if (ex != null) {
            Log.w(TAG, ErrorMessage(ex));
            return false;
        } else {
            // Assigned before the overrides below, so if the JSON rewrite fails this field keeps
            // the unmodified discovered configuration although the method returns false.
            authorizationServiceConfiguration = refAuthorizationServiceConfiguration.get();
            if (authorizationServiceConfiguration != null) {
                try {
                    // Configured authorization, token and end-session endpoints replace the
                    // discovered ones by editing the serialised JSON and parsing it back into a
                    // new configuration.
                    JSONObject configJson = authorizationServiceConfiguration.toJson();
                    JSONObject docJson = configJson.getJSONObject("discoveryDoc");
                    String configuredAuth = mConfiguration.getAuthEndpoint();
                    if (configuredAuth != null)
                        docJson.put("authorization_endpoint", configuredAuth);
                    Uri configuredToken = mConfiguration.getTokenEndpointUri();
                    if (configuredToken != null)
                        docJson.put("token_endpoint", configuredToken.toString());
                    String end_session_endpoint = mConfiguration.getEndSessionEndpoint();
                    if (end_session_endpoint != null)
                        docJson.put("end_session_endpoint", end_session_endpoint);
                    authorizationServiceConfiguration =
                            AuthorizationServiceConfiguration.fromJson(configJson);
                    return true;
                } catch (JSONException | Configuration.InvalidConfigurationException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Builds the Custom Tabs intent AppAuth uses to open the URI, with the toolbar coloured from
     * app resources through the shared activity.
     */
    private CustomTabsIntent getIntentForUri(Uri callbackUri) {
        CustomTabsIntent.Builder builder = authorizationService.createCustomTabsIntentBuilder(callbackUri);
        CustomTabColorSchemeParams.Builder paramsBuilder = new CustomTabColorSchemeParams.Builder();
        paramsBuilder.setToolbarColor(getColorCompat(R.color.colorPrimary));
        builder.setDefaultColorSchemeParams(paramsBuilder.build());
        return builder.build();
    }

    private int getColorCompat(int color) {
        return activity.getColor(color);
    }

    private boolean isCallbackUriRegistered(Uri callbackUri) {
        // Limits the query to this app's own package, so only an activity of this app that handles
        // a browsable VIEW of the URI makes it count as registered.
        Intent intent = new Intent();
        intent.setPackage(activity.getPackageName());
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(callbackUri);
        return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private Uri getRedirectUri() throws Configuration.InvalidConfigurationException {
        Uri redirectUri = mConfiguration.getRedirectUri();
        // Without a configured redirect URI, the parameter service default is used, falling back
        // to the app scheme with path "/oauth2redirect".
        if (redirectUri == null)
            redirectUri = Uri.parse(MclEngineProxy.GetParameterService().Get("OAuth20.redirectUriDefault", URI_SCHEME + ":/oauth2redirect"));
        validateRedirectUri(redirectUri, "redirect_uri");
        return redirectUri;
    }

    private void validateRedirectUri(Uri uri, @SuppressWarnings("SameParameterValue") String name) throws Configuration.InvalidConfigurationException {
        // Both checks must pass, otherwise the browser would have no way to deliver the result
        // back to an activity of this app.
        if (! URI_SCHEME.equals(uri.getScheme()))
            throw new Configuration.InvalidConfigurationException(String.format("%s scheme must be %s", name, URI_SCHEME));
        if (! isCallbackUriRegistered(uri))
            throw new Configuration.InvalidConfigurationException(String.format("%s not handled by any activity in this app", name));
    }

    private AuthorizationRequest createAuthorizationRequest() throws Configuration.InvalidConfigurationException {
        String clientId = mConfiguration.getClientId();
        if (clientId == null)
            throw new Configuration.InvalidConfigurationException("client_id is missing");
        // Needs either a configured authorization endpoint or a successful discovery;
        // getAuthorizationServiceConfiguration below then supplies the endpoints used in the
        // request.
        if (mConfiguration.getAuthEndpointUri() == null && !doDiscovery())
            throw new Configuration.InvalidConfigurationException("authorization_endpoint is missing");

        AuthorizationRequest.Builder authorizationRequest=
            new AuthorizationRequest.Builder(
                    getAuthorizationServiceConfiguration(),
                    clientId,
                    "code",
                    getRedirectUri()
            ).setScope(mConfiguration.getScope());
        // Audience goes in first and the configured request parameters after it, so a configured
        // "audience" entry overrides the audience setting.
        Map<String, String> additionalParams = new HashMap<>();
        String audience = mConfiguration.getAudience();
        if (audience != null)
            additionalParams.put("audience", audience);
        Map<String, String> authRequestParams = mConfiguration.getAuthRequestParams();
        if (authRequestParams != null)
            additionalParams.putAll(authRequestParams);
        // prompt has its own builder setter, so it is moved out of the extra parameters and passed
        // through setPrompt instead.
        if (additionalParams.containsKey("prompt"))
        {
            authorizationRequest.setPrompt(authRequestParams.get("prompt"));
            additionalParams.remove("prompt");
        }
        authorizationRequest.setAdditionalParameters(additionalParams);
        return authorizationRequest.build();
    }

    // Construct a 'current' authorization request for services that does not make use of an authorization request,
    // but require a current request for token retrieval.
    // This request (temporary), has already been processed.
    @SuppressWarnings("SameParameterValue")
    private void createAuthResponse(String clientId) throws Configuration.InvalidConfigurationException {
        // Builds a minimal serialised AuthorizationResponse whose request holds the client id and
        // the service configuration, with empty response type and redirect URI, so AuthState has a
        // last authorization response to base later token exchanges on.
        try {
            JSONObject configJsonObject = getAuthorizationServiceConfiguration().toJson();
            // An empty authorizationEndpoint is supplied when the serialised configuration lacks
            // one, so the JSON can be deserialised again.
            if (!configJsonObject.has("authorizationEndpoint"))
                configJsonObject.put("authorizationEndpoint", "");
            JSONObject responseJsonObject = new JSONObject()
                    .put("request", new JSONObject()
                            .put("clientId", clientId)
                            .put("responseType", "")
                            .put("redirectUri", "")
                            .put("configuration", configJsonObject)
                    );
            authState.update(AuthorizationResponse.jsonDeserialize(responseJsonObject), null);
        } catch (JSONException | IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
    }

    private ClientAuthentication getClientSecretBasic(String secret) {
        ClientSecretBasic basicAuth = new ClientSecretBasic(secret);
        // When the configuration disables form URL encoding of the Basic credentials, the AppAuth
        // Basic authenticator is wrapped in ClientSecretBasicNoFormUrlEncodeValue.
        if (!mConfiguration.ClientSecretBasicFormUrlEncode())
            return new ClientSecretBasicNoFormUrlEncodeValue(basicAuth);
        return basicAuth;
    }

    /**
     * Picks how the client proves its identity at the token endpoint; no secret means no client
     * authentication, regardless of the configured method.
     */
    private ClientAuthentication getTokenEndpointClientAuthentication() {
        ClientAuthentication clientAuth;
        String clientSecret = mConfiguration.getClientSecret();
        if (clientSecret != null) {
            String tokenAuthMethod = getTokenEndPointAuthMethod();
            // An unset method defaults to Basic; a configured method other than the two secret
            // kinds raises IllegalStateException.
            if (tokenAuthMethod == null || tokenAuthMethod.equalsIgnoreCase("client_secret_basic"))
                clientAuth = getClientSecretBasic(clientSecret);
            else if (tokenAuthMethod.equalsIgnoreCase("client_secret_post"))
                clientAuth = new ClientSecretPost(clientSecret);
            else
                throw new IllegalStateException(mConfiguration.getTokenEndpointAuthMethod() + " is not supported");
        } else {
            clientAuth = NoClientAuthentication.INSTANCE;
        }
        Map<String, String> tokenRequestHeaders = mConfiguration.getTokenRequestHeaders();
        // Configured token request headers are layered on top of whichever authentication was
        // chosen.
        if (tokenRequestHeaders != null)
            clientAuth = new ClientAuthenticationHeaders(clientAuth, tokenRequestHeaders);
        return clientAuth;
    }

    /**
     * Blocks the caller until AppAuth's callback has updated authState and either saved it or set
     * an error on the environment.
     */
    private void doTokenRequest(MclEnvironment environment, TokenRequest request) throws Configuration.InvalidConfigurationException {
        CountDownLatch latch = new CountDownLatch(1);
        authorizationService.performTokenRequest(
                request,
                getTokenEndpointClientAuthentication(),
                makeTokenResponseCallback(latch, environment, "Token retrieval failed")
        );
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private AuthorizationServiceConfiguration getAuthorizationServiceConfiguration() throws Configuration.InvalidConfigurationException {
        // Returns the cached configuration, whether it came from discovery or was built here, so
        // later configuration changes need a new manager.
        if (authorizationServiceConfiguration != null)
            return authorizationServiceConfiguration;
        String authEndPoint = mConfiguration.getAuthEndpoint();
        // A missing authorization endpoint becomes an empty URI; that is enough for the token-only
        // grant types, which never open it.
        Uri authorizationEndpoint = Uri.parse((authEndPoint != null) ? authEndPoint : "");
        Uri tokenEndpoint = mConfiguration.getTokenEndpointUri();
        // Without a configured token endpoint the whole configuration must come from discovery,
        // and its configured overrides are applied there.
        if (tokenEndpoint == null) {
            if (!doDiscovery())
                throw new Configuration.InvalidConfigurationException("token_endpoint is missing");
            else
                return authorizationServiceConfiguration;
        }
        Uri endSessionEndpoint = null;
        String configuredEndSession = mConfiguration.getEndSessionEndpoint();
        if (configuredEndSession != null)
            endSessionEndpoint = Uri.parse(configuredEndSession);
        // No registration endpoint is used; the end-session endpoint is set only when configured.
        authorizationServiceConfiguration = new AuthorizationServiceConfiguration(authorizationEndpoint, tokenEndpoint, null, endSessionEndpoint);
        return authorizationServiceConfiguration;
    }

    /**
     * The login mode from the configuration selects the flow: Password, ClientCredentials or
     * Browser, compared case-insensitively. Any other value sets "unsupported login_mode".
     */
    public void doAuth(MclEnvironment environment, String username, String password) throws Configuration.InvalidConfigurationException {
        if (useGrantTypePassword()) {
            // Do explicit authentication
            if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
                environment.SetError(1L, "username or password is missing");
                return;
            }
            String clientId = mConfiguration.getClientId();
            if (StringUtil.isEmpty(clientId)) {
                environment.SetError(1L, "client_id is missing");
                return;
            }
            // The password and client-credentials grants have no authorization step, so one is
            // synthesised for AuthState before the token request.
            createAuthResponse(clientId);    // "Fake" an authorization request
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("password", password);
            String audience = mConfiguration.getAudience();
            if (audience != null)
                params.put("audience", audience);
            Map<String, String> tokenRequestParams = mConfiguration.getTokenRequestParams();
            // Configured token request parameters are added last and so override username,
            // password or audience on a key clash.
            if (tokenRequestParams != null)
                params.putAll(tokenRequestParams);
            doTokenRequest(environment, new TokenRequest.Builder(
                    getAuthorizationServiceConfiguration(), clientId)
                    .setGrantType("password")
                    .setAdditionalParameters(params)
                    .setScope(mConfiguration.getScope())
                    .build()
            );
        }
        else if (useGrantTypeClientCred()) {
            String clientId = mConfiguration.getClientId();
            if (StringUtil.isEmpty(clientId)) {
                environment.SetError(1L, "client_id is missing");
                return;
            }
            createAuthResponse(clientId);    // "Fake" an authorization request
            HashMap<String, String> params = new HashMap<>();
            String audience = mConfiguration.getAudience();
            if (audience != null)
                params.put("audience", audience);
            Map<String, String> tokenRequestParams = mConfiguration.getTokenRequestParams();
            if (tokenRequestParams != null)
                params.putAll(tokenRequestParams);
            doTokenRequest(environment, new TokenRequest.Builder(
                    getAuthorizationServiceConfiguration(), clientId)
                    .setClientId(clientId)
                    .setAdditionalParameters(params)
                    .setScope(mConfiguration.getScope())
                    .setGrantType("client_credentials")
                    .build()
            );
        }
        else if (useGrantTypeCode()) {
            // Do redirected authentication
            AuthorizationRequest authRequest = createAuthorizationRequest();
            // The browser flow: the request opens in a Custom Tab, this thread waits for the
            // result, and on success the returned code is exchanged for tokens.
            Intent authIntent=authorizationService.getAuthorizationRequestIntent(
                    authRequest,
                    getIntentForUri(authRequest.redirectUri));
            try {
                ExternalActivityStarter activityStarter = (ExternalActivityStarter)activity;
                ActivityResult activityResult = activityStarter.startActivityAndWaitForResult(authIntent);
                switch (activityResult.getResultCode()) {
                case Activity.RESULT_OK:
                    Intent resultIntent = activityResult.getData();
                    AuthorizationResponse response = AuthorizationResponse.fromIntent(resultIntent);
                    AuthorizationException ex = AuthorizationException.fromIntent(resultIntent);
                    // Both the response and the exception go into AuthState, so an error is
                    // recorded there too and not only reported to the environment.
                    authState.update(response, ex);
                    if (response != null) {
                        // The user authenticated successfully.
                        // Exchange authorization code for credentials.
                        Map<String, String> additionalParams = new HashMap<>();
                        // getTokenRequestParams is read twice here; only the extra parameters are
                        // configured, and the code and redirect URI come from the authorization
                        // response.
                        if(mConfiguration.getTokenRequestParams() != null)
                            additionalParams.putAll(mConfiguration.getTokenRequestParams());
                        doTokenRequest(environment, response.createTokenExchangeRequest(additionalParams));
                    } else {
                        if (ex != null)
                            environment.SetError(1L, ErrorMessage(ex));
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    environment.SetError(1L, "Aborted");
                    break;
                default:
                    throw new IllegalStateException();
                }
            } catch (ActivityNotFoundException e) {
                environment.SetError(1L, "Activity not found. " + e.getMessage());
            }
        } else {
            environment.SetError(1L, "unsupported login_mode");
        }
    }

    private boolean useGrantTypePassword() {
        return "Password".equalsIgnoreCase(mConfiguration.getLoginMode());
    }

    private boolean useGrantTypeClientCred() {
        return "ClientCredentials".equalsIgnoreCase(mConfiguration.getLoginMode());
    }

    private boolean useGrantTypeCode() {
        return "Browser".equalsIgnoreCase(mConfiguration.getLoginMode());
    }

    private AuthorizationService.TokenResponseCallback makeTokenResponseCallback(final CountDownLatch latch, final MclEnvironment environment, final String errorMsg) {
        // Runs when AppAuth delivers the token result; the success path persists the new state
        // together with the configuration hash and login time through saveLoginState.
        return (tokenResponse, ex) -> {
            try {
                authState.update(tokenResponse, ex);
                if (tokenResponse != null)
                    saveLoginState();
                else
                    environment.SetError(1L, ex != null ? ErrorMessage(ex) : errorMsg);
            } finally {
                // Releasing the latch in finally keeps the waiting thread from blocking forever if
                // updating or saving throws.
                latch.countDown();
            }
        };
    }

    /**
     * Does nothing unless AuthState reports that a refresh is needed; otherwise it performs the
     * refresh through AppAuth and waits for the outcome.
     */
    public void refreshTokens() throws AuthorizationException {
        if (authState.getNeedsTokenRefresh()) {
            // should perform fresh tokens before making sensitive calls to the backend
            final CountDownLatch latch = new CountDownLatch(1);
            final StrongReference<AuthorizationException> refAuthorizationException = new StrongReference<>();
            // AppAuth refreshes tokens inside this call and updates authState itself; the callback
            // only passes any exception back to the waiting thread.
            authState.performActionWithFreshTokens(authorizationService, getTokenEndpointClientAuthentication(),
                    (accessToken, idToken, ex) -> {
                        try {
                            refAuthorizationException.set(ex);
                        } finally {
                            latch.countDown();
                        }
                    });
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            AuthorizationException ex = refAuthorizationException.get();
            // A failed refresh is thrown and nothing is saved; a success saves through saveState
            // rather than saveLoginState.
            if (ex != null)
                throw ex;
            mAuthStateManager.saveState(authState.jsonSerializeString());
        }
    }

    public void saveLoginState() {
        mAuthStateManager.saveLoginState(authState.jsonSerializeString(), mConfiguration.getHash());
    }


    public String getClientId() {
        return mConfiguration.getClientId();
    }

    /**
     * Returns whole seconds until the access token expires: with 90,500 ms left the result is 90.
     * It is 0 when not authenticated, when the token is missing or empty, when no expiration is
     * known, or when it has already passed.
     */
    public long getTokenValidity() {
        if (isAuthenticated()) {
            String tokenStr = getAccessToken();
            if (tokenStr == null || tokenStr.isEmpty())
                return 0;
            Long expiration = authState.getAccessTokenExpirationTime();
            if (expiration == null)
                return 0;
            long validity = expiration - System.currentTimeMillis();
            return validity >= 0 ? validity / 1000 : 0;
        }
        return 0;
    }

    /**
     * Decodes one URL-safe Base64 JWT part with the platform default charset and parses it as a
     * JSON object; input that is not valid Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static JSONObject parseJwtSection(String section) throws JSONException {
        byte[] decode = Base64.decode(section, Base64.URL_SAFE);
        String str = new String(decode);
        return new JSONObject(str);
    }

    /**
     * Every failure, including configuration errors, a missing endpoint, not being logged in and
     * HTTP errors, surfaces as an unchecked RuntimeException.
     */
    public String getUserInfo() {
        try {
            Uri userInfoEndpoint;
            try {
                userInfoEndpoint = getUserInfoEndpoint();
            } catch (Configuration.InvalidConfigurationException e) {
                throw new RuntimeException(e.getMessage());
            }
            if (userInfoEndpoint == null)
                throw new RuntimeException("user_info_endpoint is missing");
            if (!isLogged())
                throw new RuntimeException("User is not authenticated");
            HttpURLConnection conn = HttpUrlConnectionBuilder.INSTANCE.openConnection(userInfoEndpoint);
            try {
                // getAuthorization may refresh tokens first, so the header carries the newest
                // access token.
                conn.setRequestProperty("Authorization", getAuthorization());
                conn.setRequestProperty("Accept", "application/json, application/jwt, */*");
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                conn.setDoInput(true);
                int status = conn.getResponseCode();
                if (!(status < 200 || status >= 300)) {
                    // Assume success !!
                    String contentType = conn.getContentType();
                    if (contentType != null) {
                        // Media-type parameters are removed before comparing, so "application/jwt;
                        // charset=utf-8" is treated as "application/jwt".
                        int semicolon = contentType.indexOf(';');
                        if (semicolon != -1)
                            contentType = contentType.substring(0, semicolon);
                    }
                    try {
                        String response = IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
                        // For a JWT response both leading parts must decode as JSON, and the
                        // decoded payload text is returned instead of the raw token; the signature
                        // is not checked.
                        if (contentType != null && contentType.equalsIgnoreCase("application/jwt")) {
                            String[] jwt = response.split("\\.");
                            if (jwt.length > 1) {
                                parseJwtSection(jwt[0]);
                                parseJwtSection(jwt[1]);
                                return new String(Base64.decode(jwt[1], Base64.URL_SAFE));
                            } else
                                throw new RuntimeException("Invalid response");
                        } else {
                            return response;
                        }
                    } catch (IOException | JSONException e) {
                        throw new RuntimeException("Invalid response", e);
                    }
                } else {
                    // The error body, when present, is appended to the status in the exception
                    // message; otherwise only the status is reported.
                    InputStream is = conn.getErrorStream();
                    if (is != null)
                        try {
                            String response = IOUtils.toString(is, StandardCharsets.UTF_8);
                            throw new RuntimeException("HTTP " + status + "\r\n" + response);
                        } catch (IOException e) {
                            throw new RuntimeException("Invalid response", e);
                        }
                    throw new RuntimeException("HTTP " + status);
                }
            }
            finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a readable message from an AppAuth error, for example "invalid_grant (bad
     * credentials)", falling back to the exception message when neither code nor description is
     * set.
     */
    String ErrorMessage(AuthorizationException ex) {
        if (ex.error != null && ex.errorDescription != null)
            return ex.error + " (" + ex.errorDescription + ")";
        if (ex.error != null)
            return ex.error;
        if (ex.errorDescription != null)
            return ex.errorDescription;
        return ex.getMessage();
    }

    /**
     * Mutable holder that carries a value out of an asynchronous callback; the CountDownLatch
     * release guarantees the waiting thread sees the value that was set before countDown.
     */
    class StrongReference<T> {
        private T reference;
        public void set(T reference) {
            this.reference = reference;
        }
        public T get() {
            return reference;
        }
    }

    @Override
    public void setCredentials(AuthScope authScope, Credentials credentials) {}
    @Override
    public Credentials getCredentials(AuthScope authScope) {
        return null;
    }
    @Override
    public void clear() {
    }
}
