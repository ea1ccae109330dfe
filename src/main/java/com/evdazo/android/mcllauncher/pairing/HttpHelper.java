package com.evdazo.android.mcllauncher.pairing;

import android.util.Base64;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.common.util.MclProperties;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.comm.util.MclHttpClientFactory;
import com.evdazo.android.mcllauncher.PairingActivity;
import com.evdazo.android.mcllauncher.configure.ConfigurationAsyncTask;
import com.evdazo.android.mcllauncher.configure.model.ConfigurationPayload;
import com.evdazo.android.mcllauncher.configure.model.ConfigurationProgressModel;
import com.evdazo.util.StringUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.util.InetAddressUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The pairing calls to the staging server.
 */
public class HttpHelper {

    /**
     * One round of the PIN pairing: asks the staging server whether an administrator entered the
     * PIN. Once one did, the server answers with the device's configuration, which is applied.
     *
     * @return "errorMessage" for an error, "abort" when no more round is needed; empty while the
     * PIN waits
     */
    public static Map<String, String> executePinCheck(PairingActivity pairingActivity, String pin) {
        Map<String, String> results = new HashMap<>();
        String domain = pairingActivity.getAccountDomain();
        // An empty advanced field falls back to the enterprise admin domain.
        if (StringUtil.isEmpty(domain)) {
            domain = CloudUtils.getEnterpriseAdminDomain();
        }
        String authVersion = MclEngineProxy.GetParameterService().Get("Staging.AuthenticationVersion", "2");
        // With no account code, the PIN check goes to the domain itself, e.g.
        // ".../md2/srv-staging/1/pinCheck".
        HttpPost request = new HttpPost(guessHostAndProtocol(null, domain, null) + "/md" + authVersion + "/srv-staging/1/pinCheck");
        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type", "application/json");
        request.addHeader("MCL-SourceID", NamedVariableProvider.getInstance().getDeviceUsn());
        request.addHeader("MCL-SourceType", "CLT");
        Map<String, String> body = new HashMap<>(CloudUtils.deviceInfo());
        // "0042 7315" is sent as "00427315".
        body.put("pin", pin.replaceAll(" ", ""));
        // An empty credentials provider: the device is identified only by the MCL headers.
        try (CloseableHttpClient client = MclHttpClientFactory.makeFreshClient(new BasicCredentialsProvider())) {
            ObjectMapper json = new ObjectMapper();
            request.setEntity(new StringEntity(json.writeValueAsString(body), "UTF-8"));
            try (CloseableHttpResponse response = client.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                if (status == 200) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> reply = json.readValue(EntityUtils.toString(response.getEntity(), "UTF-8"), Map.class);
                    // The configuration comes Base64-encoded in "data". A failure here or while
                    // applying it is caught below as a RuntimeException.
                    String configuration = new String(Base64.decode(reply.get("data"), Base64.DEFAULT), StandardCharsets.UTF_8);
                    // Applied synchronously on this thread through doExecute, so no onPostExecute
                    // runs and the result is returned for this round.
                    ConfigurationAsyncTask.CONFIGURATION_RESULT result = new ConfigurationAsyncTask(null, pairingActivity)
                            .doExecute(new ConfigurationProgressModel(new ConfigurationPayload(configuration)));
                    return ConfigurationAsyncTask.toPinCheckResults(result);
                } else if (status == 204) {
                    // no administrator has entered the PIN yet
                } else if (status == 403 || status == 410) {
                    // A refused or expired PIN ends the polling.
                    results.put("errorMessage", "The PIN was refused or has expired (HTTP " + status + ")");
                    results.put("abort", "true");
                } else {
                    // Without "abort", the next round tries again.
                    results.put("errorMessage", "Pairing server error (HTTP " + status + ")");
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w("MclDroidJava", "PIN check failed", e);
            results.put("errorMessage", "Pairing server not reachable");
        }
        return results;
    }

    /**
     * @param accountCode  the account, whose host is a sub-domain of the account domain (an IP
     *                     address has none); null for the domain itself
     * @param accountHost  the account domain, with or without its protocol; the default account
     *                     domain when empty
     * @param protocol     the protocol when the host names none; https when empty
     * @return protocol://host
     */
    public static String guessHostAndProtocol(String accountCode, String accountHost, String protocol) {
        // An empty host falls back to the default account domain.
        String host = StringUtil.isEmpty(accountHost) ? CloudUtils.DEFAULT_ACCOUNT_DOMAIN : accountHost.trim();
        int separator = host.indexOf("://");
        if (separator > 0) {
            protocol = host.substring(0, separator);
            host = host.substring(separator + 3);
        }
        if (StringUtil.isEmpty(protocol)) {
            protocol = "https";
        }
        if (!StringUtil.isEmpty(accountCode) && !InetAddressUtils.isIPv4Address(host.split(":")[0])) {
            host = accountCode + "." + host;
        }
        return protocol + "://" + host;
    }

    /**
     * Keeps the staging credentials of loader.ini's [REGISTRATION] section (AuthenticationID, else
     * Account, and AuthenticationPW) in the key chain, for its Address.
     *
     * @return false when the file holds no credentials
     */
    public static boolean registerAccountCredentials(MclProperties loader) {
        String user = loader.get("REGISTRATION", "AuthenticationID");
        // AuthenticationID takes precedence over Account.
        if (StringUtil.isEmpty(user)) {
            user = loader.get("REGISTRATION", "Account");
        }
        String password = loader.get("REGISTRATION", "AuthenticationPW");
        if (StringUtil.isEmpty(user) || StringUtil.isEmpty(password)) {
            return false;
        }
        String host = loader.get("REGISTRATION", "Address");
        // Without Address, the host is built from the user name.
        if (StringUtil.isEmpty(host)) {
            host = user + ".devicecloud.example";
        }
        // Same entry format as the staging registration: "normal:user:password" under HTTP.
        MclEngineProxy.GetKeyChainService().SetKey("HTTP", host, "normal:" + user + ":" + password);
        return true;
    }
}
