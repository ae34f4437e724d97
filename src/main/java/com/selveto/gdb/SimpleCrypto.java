/*
 * Turns a string into Base64 AES ciphertext and back, deriving a 128-bit key from a seed string on
 * each call.
 */
package com.selveto.gdb;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the remembered password encrypted with AES, keyed from the seed GDBApp stores under okrv2.
 */
public class SimpleCrypto {

    public static String encrypt(String cleartext, String seed) throws Exception {
        byte[] result = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(cleartext.getBytes("UTF-8"));
        // NO_WRAP gives a single line without newlines, and decrypt decodes with the same flag.
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted, String seed) throws Exception {
        byte[] result = cipher(Cipher.DECRYPT_MODE, seed).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(result, "UTF-8");
    }

    private static Cipher cipher(int mode, String seed) throws Exception {
        // The key is the first 16 bytes of the seed's SHA-256 digest, so the same seed always
        // gives the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
        return cipher;
    }
}
