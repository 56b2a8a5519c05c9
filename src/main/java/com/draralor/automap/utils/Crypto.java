/*
 * Passwords go through encrypt before they are stored and through decrypt when they are read; both
 * rebuild the same key through getKey, which needs getSalt and the package name, so text decrypts
 * only in the same install with its salt kept. Every cipher failure comes out as an
 * IllegalStateException.
 */
package com.draralor.automap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords of the saved profiles: AES-CBC with a key derived (PBKDF2) from the
 * package name and a random salt made once per install and kept in the app's "crypto"
 * preferences. The text form is Base64 of IV + cipher text.
 */
public class Crypto {
    private static final String PREFS_FILE = "crypto";
    private static final String SALT = "salt";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES uses 16-byte blocks, so the IV takes the first 16 bytes of the stored data.
     */
    private static final int IV_LENGTH = 16;
    private static final int ITERATIONS = 1000;
    /**
     * In bits, giving an AES-128 key.
     */
    private static final int KEY_LENGTH = 128;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * A null text stays null.
     */
    public static String encrypt(Context context, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call makes the same password encrypt to different text each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(UTF_8));
            // IV first, then cipher text: a 5-byte password pads to 16 bytes of cipher text, 32
            // bytes in all, which Base64 turns into 44 characters.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            // NO_WRAP keeps the text on one line; decrypt uses the same flag.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encrypt; a null text stays null.
     */
    public static String decrypt(Context context, String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(context),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            // Only the bytes after the IV are the cipher text.
            byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, UTF_8);
        } catch (GeneralSecurityException e) {
            // A wrong key or altered text, for example, fails in doFinal and lands here.
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec getKey(Context context) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(context.getPackageName().toCharArray(), getSalt(context),
                ITERATIONS, KEY_LENGTH);
        // The key is derived anew on each call, running 1000 PBKDF2 iterations every time.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Made on first use and kept for the life of the install.
     */
    private static synchronized byte[] getSalt(Context context) {
        // Being synchronized keeps two first callers from making two different salts.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String salt = prefs.getString(SALT, null);
        if (salt == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // commit writes before returning, so the salt is stored before any text is encrypted
            // with it.
            prefs.edit().putString(SALT, salt).commit();
        }
        return Base64.decode(salt, Base64.NO_WRAP);
    }
}
