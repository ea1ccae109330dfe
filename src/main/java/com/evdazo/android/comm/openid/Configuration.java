/*
 * Loads an OpenID settings file through MclProperties and computes a SHA-256 hex hash of its raw
 * bytes. The getters read keys from the AUTH section. A missing value, or one that is blank after
 * trimming, comes back as null unless the getter supplies a default. URI getters check each value
 * when it is read and throw InvalidConfigurationException for bad values. Named sections are
 * returned as maps. hasChanged compares this file's hash with the hash that
 * AuthStateManager.saveLoginState stored.
 */
package com.evdazo.android.comm.openid;

import android.net.Uri;
import android.text.TextUtils;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclParameterService;
import com.evdazo.android.common.util.MclProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.spongycastle.util.encoders.Hex;

/**
 * A static representation of the auth state configuration. URI values are validated when read.
 */
@SuppressWarnings("TryFinallyCanBeTryWithResources")
public final class Configuration {

    private MclProperties mProperties;
    private String mHash;

    /**
     * Loads the configuration from the given file and computes its SHA-256 hash.
     */
    public Configuration(File configFile) {

        try {
            // The file is opened twice: once here to parse it, and again below to hash it.
            try (FileInputStream configStream = new FileInputStream(configFile)) {
                mProperties = new MclProperties(configStream);
            }
            // calculate hash
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (DigestInputStream dIs = new DigestInputStream(new FileInputStream(configFile), digest)) {
                while (dIs.read() != -1);
                // The 32-byte digest becomes a 64-character hex string.
                mHash = Hex.toHexString(digest.digest());
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable file, or a missing algorithm, surfaces as an unchecked
            // exception, so the constructor never leaves a half-built object.
            throw new RuntimeException(e);
        }
    }

    public boolean hasChanged(AuthStateManager assetMgr) {
        String configHash = assetMgr.getConfigHash();
        // A missing stored hash, for example after clearLoginState, counts as a change. Otherwise
        // the two hashes are compared trimmed and case-insensitively.
        return configHash == null || !mHash.trim().equalsIgnoreCase(configHash.trim());

    }

    public String getClientId() {
        return getConfigString("client_id");
    }

    public String getClientSecret(){
        return getConfigString("client_secret");
    }

    public Uri getDiscoveryUri()
            throws InvalidConfigurationException {
        return getConfigWebUri("discovery_uri");
    }

    public Uri getAuthEndpointUri() throws InvalidConfigurationException {
        return getConfigWebUri("authorization_endpoint_uri");
    }

    /**
     * Raw string for the same key as getAuthEndpointUri, with no validation.
     */
    public String getAuthEndpoint() {
        return getConfigString("authorization_endpoint_uri");
    }

    public Uri getTokenEndpointUri() throws InvalidConfigurationException {
        return getConfigWebUri("token_endpoint_uri");
    }

    public Uri getRedirectUri() throws InvalidConfigurationException {
        // This uses the non-web check, so a custom scheme is accepted here, unlike the endpoint
        // getters.
        return getConfigUri("redirect_uri");
    }

    public Uri getUserInfoEndpointUri() throws InvalidConfigurationException {
        return getConfigWebUri("user_info_endpoint_uri");
    }

    public Uri getRevocationEndpointUri()
            throws InvalidConfigurationException {
        return getConfigWebUri("revocation_endpoint_uri");
    }

    public Uri getEndSessionEndpointUri()
            throws InvalidConfigurationException {
        return getConfigWebUri("end_session_endpoint");
    }

    public String getEndSessionEndpoint() {
        return getConfigString("end_session_endpoint");
    }

    public String getScope() {
        return getConfigString("authorization_scope");
    }

    public String getHosts() {
        return getConfigString("hosts");
    }

    public String getAudience() {
        return getConfigString("audience");
    }

    public String getLoginMode() {
        // A missing or blank login_mode falls back to "Browser".
        String loginMode = getConfigString("login_mode");
        if (loginMode == null) {
            loginMode = "Browser";
        }
        return loginMode;
    }

    public long getMaxDurationSeconds() {
        String s = getConfigString("max_duration");
        // The default is 12 * 60 * 60 = 43200 seconds. A non-numeric value throws
        // NumberFormatException.
        return s != null ? Long.valueOf(s) : 12L * 60 * 60;
    }

    public boolean ClientSecretBasicFormUrlEncode() {
        String value = getConfigString("client_secret_basic_form_url_encode");
        if (value == null) {
            // With no value in the file, the engine parameter decides. If no parameter service is
            // available, the result is true.
            MclParameterService paramSvc = MclEngineProxy.GetParameterService();
            return (paramSvc != null) ? paramSvc.GetAsBool("OAuth20.ClientSecretBasicFormUrlEncode",
                    true) : true;
        } else {
            // Only Y, YES, TRUE or 1, in any case, count as true. Any other value, such as "on",
            // gives false.
            return meansTrue(value);
        }
    }

    public String getTokenEndpointAuthMethod() {
        return getConfigString("token_endpoint_auth_method");
    }

    public Map<String, String> getAuthRequestParams() {
        return mProperties.getSection("AUTH_PARAMS");
    }

    public Map<String, String> getTokenRequestParams() {
        return mProperties.getSection("TOKEN_PARAMS");
    }


    public Map<String, String> getTokenRequestHeaders() {
        return mProperties.getSection("TOKEN_HEADERS");
    }

    public Map<String, String> getEndSessionParams() {
        return mProperties.getSection("END_SESSION_PARAMS");
    }

    public String getHash() {
        return mHash;
    }

    private String getConfigString(String propName) {
        String value = mProperties.get("AUTH", propName);
        if ( value == null) {
            return null;
        }
        // Trimming first means a value of only spaces is treated as absent.
        value = value.trim();

        if (TextUtils.isEmpty(value)) {
            return null;
        }

        return value;

    }

    private Uri getConfigUri(String propName)
            throws InvalidConfigurationException {
        String uriStr = getConfigString(propName);
        if (uriStr == null) {
            return null;
        }

        Uri uri;
        try {
            uri = Uri.parse(uriStr);
        } catch (Throwable ex) {
            throw new InvalidConfigurationException(propName + " could not be parsed", ex);
        }

        // A value like "mailto:x" is opaque, and a value like "/cb" has no scheme, so both are
        // rejected.
        if (!uri.isHierarchical() || !uri.isAbsolute()) {
            throw new InvalidConfigurationException(propName + " must be hierarchical and absolute");
        }

        if (!TextUtils.isEmpty(uri.getEncodedUserInfo())) {
            throw new InvalidConfigurationException(propName + " must not have user info");
        }

        if (!TextUtils.isEmpty(uri.getEncodedQuery())) {
            throw new InvalidConfigurationException(propName + " must not have query parameters");
        }

        if (!TextUtils.isEmpty(uri.getEncodedFragment())) {
            throw new InvalidConfigurationException(propName + " must not have a fragment");
        }

        return uri;
    }

    private Uri getConfigWebUri(String propName) throws InvalidConfigurationException {
        Uri uri = getConfigUri(propName);
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme) || (!"http".equals(scheme) && !"https".equals(scheme))) {
            throw new InvalidConfigurationException(propName
                    + " must have an http or https scheme");
        }

        return uri;
    }

    private boolean meansTrue (String value) {
        return !TextUtils.isEmpty(value) &&
                (value.equalsIgnoreCase("Y") ||
                        value.equalsIgnoreCase("YES") ||
                        value.equalsIgnoreCase("TRUE") ||
                        value.equalsIgnoreCase("1"));
    }

    /**
     * A checked exception, so callers of the URI getters must handle bad configuration explicitly.
     */
    public static final class InvalidConfigurationException extends Exception {

        InvalidConfigurationException(String reason) {
            super(reason);
        }

        InvalidConfigurationException(String reason, Throwable cause) {
            super(reason, cause);
        }
    }
}
