package com.sollebex.app.util;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the key's UTF-8 bytes, which must be 16, 24 or 32 long. A failure
 * gives an empty array, which the callers treat as "no code".
 */
public class AESTool {

    public static byte[] encrypt(String content, String key) {
        return run(Cipher.ENCRYPT_MODE, content.getBytes(StandardCharsets.UTF_8), key);
    }

    public static byte[] decrypt(byte[] content, String key) {
        return run(Cipher.DECRYPT_MODE, content, key);
    }

    private static byte[] run(int mode, byte[] content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return cipher.doFinal(content);
        } catch (Exception e) {
            Log.e("AESTool", "run: " + e);
            return new byte[0];
        }
    }
}
