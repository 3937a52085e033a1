/*
 * Turns the encrypted start-up answer text back into its JSON text.
 */
package com.scrb.baselib.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Reads the server's start-up answer: Base64 of AES (ECB, PKCS5 padding) under the key both sides hold. */
public final class AESUtil {
    private static final String KEY = "lorvivan#aes#key";

    private AESUtil() {
    }

    public static String decrypt(String data) {
        // A wrong key or broken padding raises GeneralSecurityException, which is rethrown as
        // IllegalArgumentException. Malformed Base64 throws IllegalArgumentException from
        // Base64.decode itself, so callers catch that one type.
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an answer of this app's server", e);
        }
    }
}
