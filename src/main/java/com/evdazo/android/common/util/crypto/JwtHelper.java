package com.evdazo.android.common.util.crypto;

import android.util.Base64;

import com.evdazo.android.common.util.NamedVariableProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signed JSON web tokens (HS256) by which the device asks the staging server for an account's
 * configuration: issued by the device (its USN, also the signing key), for the account, valid
 * until the given time.
 */
public class JwtHelper {

    public static String generateJwt(String accountCode, long expiryEpochMs) {
        // The USN is both the issuer and the signing key, so the server must know it to verify the
        // token.
        String usn = NamedVariableProvider.getInstance().getDeviceUsn();
        try {
            JSONObject header = new JSONObject().put("alg", "HS256").put("typ", "JWT");
            JSONObject claims = new JSONObject()
                    .put("iss", usn)
                    .put("sub", accountCode)
                    .put("iat", System.currentTimeMillis() / 1000)
                    .put("exp", expiryEpochMs / 1000);
            // Signing input is header.claims, each encoded as unpadded Base64url.
            String content = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            // The HMAC key is the UTF-8 bytes of the USN.
            mac.init(new SecretKeySpec(usn.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return content + "." + encode(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the pairing token", e);
        }
    }

    private static String encode(byte[] bytes) {
        // JWT needs Base64url without = padding or line breaks. Wrapping would put newlines into
        // the token.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
