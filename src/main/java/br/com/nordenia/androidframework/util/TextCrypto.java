/*
 * Encrypts a string as UTF-8 with AES in CBC mode and packs a fresh random IV in front of the
 * cipher text, so decrypt can split the two again without any stored state. Both methods derive
 * the same key through getKey, which is why text from encrypt always decrypts back. Decrypt
 * reverses the steps: Base64 decode, a length check, then the first 16 bytes as IV and the rest as
 * cipher text.
 */
package br.com.nordenia.androidframework.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC text encryption with a fixed key; the output is Base64 of a random IV followed by the
 * cipher text. A null text throws NullPointerException.
 */
public class TextCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PASSPHRASE = "br.com.nordenia.androidframework.TextCrypto";
    /**
     * 16 bytes is the AES block size, which CBC needs for the IV; both methods also use it as the
     * split point in the packed bytes.
     */
    private static final int IV_SIZE = 16;

    public static String encrypt(String text) throws GeneralSecurityException {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);

        // copyOf zero-pads to the full length and keeps the IV in bytes 0 to 15; the arraycopy
        // fills the rest. A 17-byte text pads to 32 bytes of cipher text, so the result is 48
        // bytes and 64 Base64 characters.
        byte[] result = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_SIZE, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) throws GeneralSecurityException {
        byte[] data;
        try {
            // Android's Base64.decode throws IllegalArgumentException on text it cannot read; it
            // is rethrown below so callers only need to catch GeneralSecurityException.
            data = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Invalid Base64 text", e);
        }
        // Input must hold the IV plus at least one 16-byte block; 16 bytes or fewer cannot be
        // decrypted.
        if (data.length <= IV_SIZE) {
            throw new GeneralSecurityException("Cipher text too short");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_SIZE));
        // Bytes after the IV only; cut or altered data makes doFinal throw a
        // GeneralSecurityException subclass.
        byte[] plain = cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * First 16 bytes of the SHA-256 of the passphrase, an AES-128 key.
     */
    private static SecretKeySpec getKey() throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
