package com.evdazo.android.comm.openid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OAuth 2.0 / OpenID Connect server of the tests on 127.0.0.1: discovery document,
 * authorization, token, user info, revocation and end-session endpoints, and a resource (/api)
 * that records the Authorization header it gets. Tokens are HS256-signed JWTs built from the
 * request; the user info, revocation and end-session endpoints accept only tokens they signed.
 */
class OAuthTestServer {

    static final String CLIENT_ID = "agent";
    /**
     * The ':' and '+' make a Basic header match only when each part is form-encoded, and a form
     * field only once form-decoded.
     */
    static final String CLIENT_SECRET = "s3cr:t+1";
    static final String USER = "jdoe";
    /**
     * The space checks form encoding of the password grant.
     */
    static final String PASSWORD = "pa ss";

    /**
     * Every token is signed and checked with this key; a token signed with another key fails
     * verify().
     */
    private static final byte[] KEY = "test-signing-key".getBytes(StandardCharsets.UTF_8);

    final String base;
    /** Seconds of validity of the access tokens it issues. */
    volatile long expiresIn = 3600;
    /** Content type of the user info answer: application/json or application/jwt. */
    volatile String userInfoType = "application/json";
    /** The form of each token request, in order. */
    final BlockingQueue<Map<String, String>> tokenRequests = new LinkedBlockingQueue<>();
    /** "type_hint:token" of each revocation. */
    final BlockingQueue<String> revocations = new LinkedBlockingQueue<>();
    /** The Authorization header of each /api request ("" when none). */
    final BlockingQueue<String> apiAuthorizations = new LinkedBlockingQueue<>();
    /** The id_token_hint of each end-session request. */
    final BlockingQueue<String> endSessions = new LinkedBlockingQueue<>();

    private final HttpServer server;
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    OAuthTestServer() throws IOException {
        // Port 0 picks a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers run on pool threads, so one exchange in progress does not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/.well-known/openid-configuration", this::discovery);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/userinfo", this::userInfo);
        server.createContext("/revoke", this::revoke);
        server.createContext("/endsession", this::endSession);
        server.createContext("/api", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            apiAuthorizations.add(auth == null ? "" : auth);
            send(exchange, 200, "text/plain", "ok");
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private void discovery(HttpExchange exchange) throws IOException {
        try {
            // private_key_jwt is listed first, so a client taking the first method it supports
            // must pass over it.
            JSONObject doc = new JSONObject()
                    .put("issuer", base)
                    .put("authorization_endpoint", base + "/authorize")
                    .put("token_endpoint", base + "/token")
                    .put("userinfo_endpoint", base + "/userinfo")
                    .put("revocation_endpoint", base + "/revoke")
                    .put("end_session_endpoint", base + "/endsession")
                    .put("jwks_uri", base + "/jwks")
                    .put("response_types_supported", new JSONArray().put("code"))
                    .put("subject_types_supported", new JSONArray().put("public"))
                    .put("id_token_signing_alg_values_supported", new JSONArray().put("HS256"))
                    .put("token_endpoint_auth_methods_supported", new JSONArray().put("private_key_jwt").put("client_secret_post"));
            send(exchange, 200, "application/json", doc.toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Plays the user who signs in: answers with a code on the redirect URI. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        // Only the client id and response type are checked; any user "signs in".
        if (!CLIENT_ID.equals(query.get("client_id")) || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, "text/plain", "bad request");
            return;
        }
        // A fresh code per request, stored with the whole query for the token step.
        String code = UUID.randomUUID().toString();
        codes.put(code, query);
        redirect(exchange, query.get("redirect_uri") + "?code=" + code + "&state=" + encode(query.get("state")));
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String client = client(exchange, form);
        // Recorded after client(), so a Basic pair appears as "basic", and before the check, so
        // rejected requests are recorded too.
        tokenRequests.add(form);
        if (!(CLIENT_ID + ":" + CLIENT_SECRET).equals(client)) {
            error(exchange, 401, "invalid_client", null);
            return;
        }
        String scope = form.get("scope");
        String subject;
        String nonce = null;
        // A missing grant_type becomes "null" and falls to the default branch.
        switch (String.valueOf(form.get("grant_type"))) {
            case "password":
                if (!USER.equals(form.get("username")) || !PASSWORD.equals(form.get("password"))) {
                    error(exchange, 400, "invalid_grant", "Bad credentials");
                    return;
                }
                subject = USER;
                break;
            case "client_credentials":
                subject = CLIENT_ID;
                break;
            case "authorization_code":
                // remove() makes a code single-use, so a second exchange fails. The challenge must
                // equal base64url(SHA-256(verifier)), S256 only.
                Map<String, String> request = codes.remove(String.valueOf(form.get("code")));
                if (request == null || !request.get("redirect_uri").equals(form.get("redirect_uri"))
                        || !request.get("code_challenge").equals(sha256(form.get("code_verifier")))) {
                    error(exchange, 400, "invalid_grant", null);
                    return;
                }
                subject = USER;
                // For this grant, scope and nonce come from the authorize request, not the token
                // form.
                scope = request.get("scope");
                nonce = request.get("nonce");
                break;
            case "refresh_token":
                // Refresh tokens are never removed; each answer issues a new one and old ones keep
                // working.
                subject = refreshTokens.get(String.valueOf(form.get("refresh_token")));
                if (subject == null) {
                    error(exchange, 400, "invalid_grant", null);
                    return;
                }
                break;
            default:
                error(exchange, 400, "unsupported_grant_type", null);
                return;
        }
        try {
            long now = System.currentTimeMillis() / 1000;
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, subject);
            JSONObject answer = new JSONObject()
                    .put("access_token", jwt(new JSONObject().put("sub", subject).put("client_id", CLIENT_ID)
                            .put("jti", UUID.randomUUID().toString()).put("exp", now + expiresIn)))
                    .put("token_type", "bearer")
                    .put("expires_in", expiresIn)
                    .put("refresh_token", refreshToken);
            // With no scope in the request the answer has neither scope nor ID token.
            if (scope != null) {
                answer.put("scope", scope);
                // Spaces around both sides match the whole word: "openid profile" matches,
                // "openidx" would not.
                if ((" " + scope + " ").contains(" openid ")) {
                    JSONObject claims = new JSONObject().put("iss", base).put("sub", subject).put("aud", CLIENT_ID)
                            .put("iat", now).put("exp", now + 600);
                    if (nonce != null) {
                        claims.put("nonce", nonce);
                    }
                    answer.put("id_token", jwt(claims));
                }
            }
            send(exchange, 200, "application/json", answer.toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject claims = auth != null && auth.startsWith("Bearer ") ? verify(auth.substring(7)) : null;
        // optLong gives 0 when exp is missing, so such a token is refused as expired.
        if (claims == null || claims.optLong("exp") < System.currentTimeMillis() / 1000) {
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        try {
            JSONObject info = new JSONObject().put("sub", claims.getString("sub")).put("name", "John Doe");
            send(exchange, 200, userInfoType + "; charset=utf-8",
                    userInfoType.equals("application/jwt") ? jwt(info) : info.toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void revoke(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!(CLIENT_ID + ":" + CLIENT_SECRET).equals(client(exchange, form))) {
            error(exchange, 401, "invalid_client", null);
            return;
        }
        // A missing hint is recorded as "null:token".
        revocations.add(form.get("token_type_hint") + ":" + form.get("token"));
        send(exchange, 200, "text/plain", "");
    }

    /** Plays the browser's sign-out page: answers on the post-logout redirect URI. */
    private void endSession(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String hint = query.get("id_token_hint");
        if (hint == null || verify(hint) == null) {
            send(exchange, 400, "text/plain", "bad id_token_hint");
            return;
        }
        endSessions.add(hint);
        redirect(exchange, query.get("post_logout_redirect_uri") + "?state=" + encode(query.get("state")));
    }

    /**
     * "id:secret" of the client: from the Basic header (each part form-encoded, RFC 6749 2.3.1),
     * noted in the form as "basic", else from the form's client_id and client_secret.
     */
    private static String client(HttpExchange exchange, Map<String, String> form) throws IOException {
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic == null) {
            return form.get("client_id") + ":" + form.get("client_secret");
        }
        // Assumes a "Basic " prefix of 6 characters.
        String pair = new String(Base64.getDecoder().decode(basic.substring("Basic ".length())), StandardCharsets.UTF_8);
        // Split at the first colon, so the secret may hold colons but the id may not.
        int colon = pair.indexOf(':');
        form.put("basic", pair);
        return URLDecoder.decode(pair.substring(0, colon), "UTF-8") + ":" + URLDecoder.decode(pair.substring(colon + 1), "UTF-8");
    }

    static String jwt(JSONObject claims) throws Exception {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        // The header is fixed to HS256; only the signature and payload are read back.
        String signed = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + enc.encodeToString(hmac(signed));
    }

    /** The claims of a token this server signed, or null. */
    static JSONObject verify(String token) {
        try {
            int dot = token.lastIndexOf('.');
            // The signature follows the last dot and covers everything before it; the comparison
            // takes constant time.
            if (!MessageDigest.isEqual(hmac(token.substring(0, dot)), Base64.getUrlDecoder().decode(token.substring(dot + 1)))) {
                return null;
            }
            // Payload lies between the first and last dots; the header is never checked.
            String payload = token.substring(token.indexOf('.') + 1, dot);
            return new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any malformed token, bad Base64 or JSON included, gives null.
            return null;
        }
    }

    private static byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
    }

    private static String sha256(String verifier) {
        try {
            // A null verifier hashes as "null" and never matches a challenge.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                // When a key repeats, the last value wins.
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String encode(String value) throws IOException {
        // null is sent as the text "null".
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
        send(exchange, status, "application/json", "{\"error\":\"" + error + "\""
                + (description == null ? "" : ",\"error_description\":\"" + description + "\"") + "}");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        // -1 means no body.
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        // HttpServer reads length 0 as chunked, so an empty body must be sent as -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Writes a .mauth file into a preference folder ("<PRF>" or "<SYS>prf").
     */
    static File writeMauth(String folder, String name, String text) throws IOException {
        // The engine resolves the folder name to a directory.
        File dir = new File(MclEngineProxy.GetFileLocation(folder));
        dir.mkdirs();
        File file = new File(dir, name + ".mauth");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Runs an instruction on its own thread, as the engine's interpreter thread does, while this
     * (main) thread runs the main looper, where AppAuth delivers its answers.
     */
    static MclEnvironment run(String name, Object... params) throws Exception {
        FutureTask<MclEnvironment> task = new FutureTask<>(() -> MclEngineProxy.RunInstruction(new MclEnvironment(10000), name, params));
        new Thread(task, "interpreter").start();
        // Gives up after 20 s, idling the main looper every 5 ms until then.
        long deadline = System.currentTimeMillis() + 20000;
        while (!task.isDone()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(name + " did not end");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }
}
