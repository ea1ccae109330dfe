package com.evdazo.android.mcllauncher.configure;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.cloud.CloudUtils;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.common.util.crypto.NativeCredentialProvider;
import com.evdazo.android.comm.util.MclHttpClientFactory;
import com.evdazo.android.mcllauncher.PairingActivity;
import com.evdazo.android.mcllauncher.configure.model.ConfigurationPayload;
import com.evdazo.android.mcllauncher.configure.model.ConfigurationProgressModel;
import com.evdazo.android.mcllauncher.pairing.HttpHelper;
import com.evdazo.util.StringUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Staging: applies a configuration by pairing the device with the account's staging server, which
 * answers with the device's account, domain and credentials. Also the Wi-Fi helpers of the
 * provisioning files.
 * <p>
 * A configuration payload names the pairing as loader.ini's [REGISTRATION] section does: Account,
 * Address (the account domain), Protocol, AuthenticationID, StagingKey, GroupName and mode.
 */
public class ConfigurationAsyncTask extends AsyncTask<ConfigurationProgressModel, Void, ConfigurationAsyncTask.CONFIGURATION_RESULT> {
    private static final String TAG = "MclDroidJava";

    /**
     * Only NETWORK_ERROR is retryLater. For it, toPinCheckResults leaves out "abort", so PIN
     * polling goes on.
     */
    public enum CONFIGURATION_RESULT {
        REG_COMPLETE("Registration completed", false),
        INVALID_CONFIGURATION("Invalid configuration", false),
        AUTHENTICATION_FAILED("Authentication refused by the server", false),
        REG_FAILED("Registration refused by the server", false),
        NETWORK_ERROR("Server not reachable, will retry", true);

        public final String msg;
        public final boolean retryLater;

        CONFIGURATION_RESULT(String msg, boolean retryLater) {
            this.msg = msg;
            this.retryLater = retryLater;
        }
    }

    public static class PairingResult {
        public final CONFIGURATION_RESULT configuration_result;

        PairingResult(CONFIGURATION_RESULT configurationResult) {
            this.configuration_result = configurationResult;
        }
    }

    /**
     * The screen that shows the result, or null.
     */
    private final PairingActivity pairingActivity;
    private final Context context;

    public ConfigurationAsyncTask(PairingActivity pairingActivity, Context context) {
        this.pairingActivity = pairingActivity;
        this.context = context;
    }

    @Override
    protected CONFIGURATION_RESULT doInBackground(ConfigurationProgressModel... models) {
        // Only the first model is applied.
        return doExecute(models[0]);
    }

    @Override
    protected void onPostExecute(CONFIGURATION_RESULT result) {
        // Null when HttpHelper calls doExecute directly and reads the result itself.
        if (pairingActivity != null) {
            pairingActivity.displayPinCheckResults(toPinCheckResults(result));
        }
    }

    /**
     * The result as the pairing screen shows it: an error message unless complete, and "abort"
     * (no more tries) unless it should be retried later.
     */
    public static Map<String, String> toPinCheckResults(CONFIGURATION_RESULT result) {
        Map<String, String> results = new HashMap<>();
        // For example, NETWORK_ERROR gives only its message, REG_COMPLETE gives only "abort", and
        // the other results give both.
        if (result != CONFIGURATION_RESULT.REG_COMPLETE) {
            results.put("errorMessage", result.msg);
        }
        if (!result.retryLater) {
            results.put("abort", result.name());
        }
        return results;
    }

    /**
     * Applies the configuration in the calling thread.
     */
    public CONFIGURATION_RESULT doExecute(ConfigurationProgressModel model) {
        ConfigurationPayload payload = model.getPayload();
        String account = payload.getStringArg("Account", null);
        // The account is required: it names the host's sub-domain and is the default user.
        if (StringUtil.isEmpty(account)) {
            return CONFIGURATION_RESULT.INVALID_CONFIGURATION;
        }
        String authVersion = MclEngineProxy.GetParameterService().Get("Staging.AuthenticationVersion", "2");
        String url = HttpHelper.guessHostAndProtocol(account, payload.getStringArg("Address", null),
                payload.getStringArg("Protocol", null)) + "/md" + authVersion + "/srv-staging/3/stage";
        // AuthenticationID defaults to the account and mode defaults to 1. No extra body fields
        // are sent.
        return doPairing14(context, url, payload.getStringArg("AuthenticationID", account), payload.getStringArg("GroupName", null),
                payload.getStringArg("StagingKey", null), payload.getIntArg("mode", 1), Integer.parseInt(authVersion),
                new HashMap<String, String>()).configuration_result;
    }

    /**
     * Posts the device information to the staging url and registers the account the server
     * answers with.
     *
     * @param creds       the user's password, or null to take the credentials the key chain holds
     *                    for the server
     * @param authVersion above 0, the request names the device and the account in MCL headers
     */
    public static PairingResult doPairing14(Context context, String url, String user, String group, String creds,
                                            int mode, int authVersion, Map<String, String> bodyParams) {
        // Device info goes in first, so bodyParams and the fields set below override its keys of
        // the same name.
        Map<String, String> body = new HashMap<>(CloudUtils.deviceInfo());
        body.putAll(bodyParams);
        body.put("mode", String.valueOf(mode));
        if (user != null) {
            body.put("user", user);
        }
        if (group != null) {
            body.put("group_name", group);
        }
        CredentialsProvider credentials;
        if (creds != null) {
            credentials = new BasicCredentialsProvider();
            // With AuthScope.ANY, the password is offered to any host that challenges.
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, creds));
        } else {
            credentials = new NativeCredentialProvider();
        }
        HttpPost request = new HttpPost(url);
        request.addHeader("Accept", "application/json");
        if (authVersion > 0) {
            // String.valueOf writes "null" for a null user instead of throwing.
            request.addHeader("MCL-Account", String.valueOf(user));
            request.addHeader("MCL-SourceID", NamedVariableProvider.getInstance().getDeviceUsn());
            request.addHeader("MCL-SourceType", "CLT");
        }
        // A fresh client per call, so these credentials are not shared. The client and the
        // response are closed by try-with-resources.
        try (CloseableHttpClient client = MclHttpClientFactory.makeFreshClient(credentials)) {
            ObjectMapper json = new ObjectMapper();
            request.setEntity(new StringEntity(json.writeValueAsString(body), "UTF-8"));
            // Set on the request because the StringEntity(String, charset) constructor labels the
            // entity text/plain.
            request.setHeader("Content-Type", "application/json");
            try (CloseableHttpResponse response = client.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read before the status checks so that a refusal can be logged. It is
                // "" when there is no entity.
                String reply = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                if (status == 401 || status == 403) {
                    return new PairingResult(CONFIGURATION_RESULT.AUTHENTICATION_FAILED);
                }
                if (status != 200) {
                    Log.w(TAG, "Staging refused: HTTP " + status + " " + reply);
                    return new PairingResult(CONFIGURATION_RESULT.REG_FAILED);
                }
                @SuppressWarnings("unchecked")
                Map<String, String> registration = json.readValue(reply, Map.class);
                return new PairingResult(register(registration));
            }
        } catch (IOException e) {
            Log.w(TAG, "Staging server not reachable: " + url, e);
            return new PairingResult(CONFIGURATION_RESULT.NETWORK_ERROR);
        }
    }

    /**
     * Makes the engine's account those of the server's answer, and keeps the device's credentials
     * for the account domain in the key chain.
     */
    private static CONFIGURATION_RESULT register(Map<String, String> registration) {
        String account = registration.get("account");
        String domain = registration.get("domain");
        // Both are required; otherwise nothing is stored.
        if (StringUtil.isEmpty(account) || StringUtil.isEmpty(domain)) {
            return CONFIGURATION_RESULT.REG_FAILED;
        }
        if (registration.get("user") != null && registration.get("password") != null) {
            MclEngineProxy.GetKeyChainService().SetKey("HTTP", domain.replaceFirst("^(?i)https?://", ""),
                    "normal:" + registration.get("user") + ":" + registration.get("password"));
        }
        MclEngineProxy.SetNamedVariable("ADM_DOMAIN", domain);
        MclEngineProxy.SetNamedVariable("ADM_ACCOUNT", account);
        return CONFIGURATION_RESULT.REG_COMPLETE;
    }

    /**
     * @return the Wi-Fi manager with Wi-Fi on, or null when it cannot be turned on
     */
    @SuppressWarnings("deprecation")
    public static WifiManager ensureWifiAvailable() {
        // Can sleep up to 10 s, so this must not run on the main thread.
        WifiManager wfm = (WifiManager) MclAndroidApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wfm == null) {
            return null;
        }
        if (!wfm.isWifiEnabled()) {
            wfm.setWifiEnabled(true);
            // Wi-Fi turns on asynchronously: waits up to 10 s for it
            for (int i = 0; i < 20 && !wfm.isWifiEnabled(); i++) {
                SystemClock.sleep(500);
            }
        }
        // Also null when Wi-Fi is still off after the wait.
        return wfm.isWifiEnabled() ? wfm : null;
    }

    /**
     * @param type WPA (default), WEP, EAP (PEAP with the identity and the password) or NONE
     */
    @SuppressWarnings("deprecation")
    public static WifiConfiguration makeWifiConfiguration(WifiManager wfm, String ssid, String pwd, String type,
                                                          String identity, String anonymousIdentity) {
        WifiConfiguration wc = new WifiConfiguration();
        // Android expects a UTF-8 SSID in quotes: MyNet becomes "\"MyNet\"".
        wc.SSID = "\"" + ssid + "\"";
        if ("NONE".equalsIgnoreCase(type)) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if ("WEP".equalsIgnoreCase(type)) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // A quoted WEP key is read as text rather than hex digits.
            wc.wepKeys[0] = "\"" + pwd + "\"";
            wc.wepTxKeyIndex = 0;
        } else if ("EAP".equalsIgnoreCase(type)) {
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            wc.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
            wc.enterpriseConfig.setIdentity(identity);
            wc.enterpriseConfig.setAnonymousIdentity(anonymousIdentity);
            wc.enterpriseConfig.setPassword(pwd);
        } else {
            // Any other type, null included, is WPA; the comparisons above are null-safe.
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.preSharedKey = "\"" + pwd + "\"";
        }
        return wc;
    }

    @SuppressWarnings("deprecation")
    public static boolean alreadyConnectedToWifi(Context context, WifiConfiguration wc) {
        WifiManager wfm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wfm == null ? null : wfm.getConnectionInfo();
        // getSSID returns a UTF-8 name quoted, which matches wc.SSID. The active network must also
        // be connected, whatever its type.
        return info != null && wc.SSID.equals(info.getSSID()) && isConnected(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
