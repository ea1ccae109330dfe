package com.evdazo.android.common.util.crypto;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the secrets of the provisioning files (e.g. a Wi-Fi password in loader.ini): Base64 of a
 * 16-byte IV followed by AES-128/CBC data, keyed by the first 16 bytes of the SHA-256 of the key.
 */
public class MclCrypterImpl {

    /**
     * @return the plain text, or null when the text is missing or cannot be decrypted
     */
    public String decrypt(String key, String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            // Bad Base64 throws IllegalArgumentException, which is caught below.
            byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
            // SHA-256 gives 32 bytes, and the first 16 form the AES-128 key.
            byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 decoded bytes are the IV. Shorter input throws IllegalArgumentException
            // and gives null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(data, 0, 16));
            // The cipher text starts after the IV. A wrong key usually fails the padding check and
            // gives null.
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e("MclDroidJava", "Cannot decrypt", e);
            return null;
        }
    }
}
