/*
 * Background thread that polls a manual-pairing endpoint with a PIN and account code until the
 * server returns a configuration or the thread is cancelled. run waits up to five seconds, calls
 * getMyConfig, and stops on the first non-null result, setting CONFIG_PRESENT; IS_RUNNING turns
 * false on every exit, so a foreground caller can poll both flags and then read getConfigBytes.
 * getMyConfig posts device info and the PIN as JSON and, on a 401, mints a short-lived JWT from
 * the server's clock and retries once, keeping the token for later rounds.
 */
package com.evdazo.android.mcllauncher.pairing;

import android.content.Context;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evdazo.MclEngineProxy;
import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.comm.util.MclHttpClientFactory;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.common.util.crypto.JwtHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.DateUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This thread does the work of talking to the server over and over using the contents of the PIN48 dialog.
 */
public class Pin48CheckThreadFromProgressDialog extends Thread {
    /**
     * Static lock used only for the timed pause between requests.
     */
    private static final Object[] WAITER = new Object[0];
    private WeakReference<Context> foregroundContext;
    private AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * Public flags read by other threads: CONFIG_PRESENT turns true only after configBytes holds a
     * result, and IS_RUNNING turns false once run exits.
     */
    public AtomicBoolean CONFIG_PRESENT = new AtomicBoolean(false);
    public AtomicBoolean IS_RUNNING = new AtomicBoolean(true);
    private byte[] configBytes;
    private String accountCode;
    private String accountHost;
    private String protocol;
    private String pin;
    /**
     * Bearer token kept between rounds so later requests send it up front; null until the first
     * 401.
     */
    private String jws = null;

    public Pin48CheckThreadFromProgressDialog(Context context, String accountCode, String pin, String accountHost, String protocol) {
        this.accountCode = accountCode;
        this.accountHost = accountHost;
        this.protocol = protocol;
        this.pin = pin;
        this.foregroundContext = new WeakReference<>(context);
    }

    /**
     * Only sets a flag; run notices it after the current wait or request, not in the middle of a
     * call.
     */
    public void cancel() {
        isCancelled.set(true);
    }

    public byte[] getConfigBytes() {
        return configBytes;
    }

    @Override
    public void run() {

        try {
            while (!isCancelled.get()) {
                if (isCancelled.get()) {
                    return;
                }
                synchronized (WAITER) {
                    try {
                        WAITER.wait(5000);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
                // Checked around the request so that a cancel during the wait skips the call, and
                // one during the call discards its result without setting CONFIG_PRESENT.
                if (isCancelled.get()) {
                    return;
                }
                configBytes = getMyConfig(this.pin, this.accountCode, this.accountHost, this.protocol);
                if (isCancelled.get()) {
                    return;
                }
                // A null result (I/O error, non-200 status or missing data) just means another
                // round after the next wait.
                if (configBytes != null) {
                    CONFIG_PRESENT.set(true);
                    break;
                }
            }
        } finally {
            // Runs on cancel, on success and on an unchecked exception, so callers polling
            // IS_RUNNING see the thread's end.
            IS_RUNNING.set(false);
        }

    }

    private byte[] getMyConfig(String pin, String accountCode, String accountHost, String protocol) {
        HttpPost request = null;
        Map<String, String> creds = new HashMap<>();
        creds.putAll(CloudUtils.deviceInfo());
        // Spaces are removed, so a PIN typed as 12 34 56 is sent as 123456; accountCode is sent
        // under both accountCode and account.
        creds.put("pin", pin.replaceAll(" ", ""));
        creds.put("accountCode", accountCode);
        creds.put("account", accountCode);
        String json = null;
        try {
            ObjectMapper om = new ObjectMapper();
            json = om.writeValueAsString(creds);
        } catch (JsonProcessingException jpe) {
            jpe.printStackTrace();
        }

        String authVersion = MclEngineProxy.GetParameterService().Get("Staging.AuthenticationVersion", "2");
        // Drop a leading "<accountCode>." from the host
        if (accountHost.startsWith(accountCode + ".")) {
            // For example accountCode acme and host acme.cloud.example leave cloud.example; only
            // the parameter changes, so the field keeps its value for every round.
            accountHost = accountHost.substring(accountCode.length() + 1);
        }

        String host = HttpHelper.guessHostAndProtocol(accountCode, accountHost, protocol);
        // With version 2 this yields <host>/md2/srv-staging/1/manualPairing, the host part coming
        // from HttpHelper.guessHostAndProtocol.
        String manualPairingURL = host + "/md" + authVersion + "/srv-staging/1/manualPairing";
        request = new HttpPost(manualPairingURL);

        StringEntity params = new StringEntity(json, "UTF-8");
        request.setEntity(params);
        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type", "application/json");
        request.addHeader("MCL-Account", accountCode);
        request.addHeader("MCL-SourceID", NamedVariableProvider.getInstance().getDeviceUsn());
        request.addHeader("MCL-SourceType", "CLT");
        if (jws != null) {
            request.addHeader("Authorization", "Bearer " + jws);
        }

        // Getting a connection is bounded at 5 s, while a read may block for up to 5 minutes
        // (300000 ms).
        request.setConfig(RequestConfig.custom().setConnectionRequestTimeout(5000).setConnectTimeout(5000).setSocketTimeout(5 * 60 * 1000).build());

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        // A new client is made for each round and is closed in the finally block together with the
        // response.
        CloseableHttpClient httpClient = MclHttpClientFactory.makeFreshClient(credsProvider);
        CloseableHttpResponse response = null;
        ObjectMapper objectMapper = null;
        try {
            response = httpClient.execute(request);
            if (response == null) return null;
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 401) {
                // The JWT expiry is based on the server's Date header so that a skewed device
                // clock does not produce an already-expired token; local time is the fallback.
                Header dateHeader = response.getFirstHeader("date");
                Date d = null;
                if (dateHeader != null) {
                    d = DateUtils.parseDate(dateHeader.getValue());
                }
                if (d == null) {
                    d = new Date();
                    d.setTime(System.currentTimeMillis());
                }
                // Expiry is the reference time plus 300000 ms, that is five minutes.
                jws = JwtHelper.generateJwt(accountCode, d.getTime() + 300000);
                // Replaces the expired token of an earlier round, if any.
                request.setHeader("Authorization", "Bearer " + jws);
                // The first response is closed before the same request is executed again on this
                // client.
                response.close();
                response = httpClient.execute(request);
            }
            statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 after the optional retry, a second 401 included, yields
            // null.
            if (statusCode != 200) return null;
            if (response.getEntity() != null) {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                response.getEntity().writeTo(bao);
                objectMapper = new ObjectMapper();
                String jsonResponse = bao.toString("UTF-8");
                // Expects a JSON object whose data field holds the configuration as Base64; an
                // empty or missing field gives null.
                java.util.Map<String, String> map = objectMapper.readValue(jsonResponse, java.util.Map.class);
                String base64Resp = map.get("data");
                if (base64Resp != null && base64Resp.length() > 0) {
                    return Base64.decode(base64Resp, Base64.DEFAULT);
                } else {
                    return null;
                }
            }
        } catch (IOException ioe) {
            // No configuration this round; the caller tries again
        } finally {
            IOUtils.closeQuietly(response);
            IOUtils.closeQuietly(httpClient);
        }
        return null;
    }

}
