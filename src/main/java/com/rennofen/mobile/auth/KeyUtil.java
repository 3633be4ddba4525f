package com.rennofen.mobile.auth;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Formats codes for display and keeps the secret key encrypted in the preferences.
 */
public class KeyUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * @param key a code, such as 12345678
     * @return its two halves joined by a dash (1234-5678), or the key as given when null or blank
     */
    public static String formatKey(String key) {
        if (key == null || key.trim().length() == 0) {
            return key;
        }
        int half = key.length() / 2;
        return key.substring(0, half) + "-" + key.substring(half);
    }

    /**
     * Encrypts the key for storing, as Base64 text.
     */
    public static String encrypt(Context context, String key) {
        try {
            return Base64.encodeToString(cipher(context, Cipher.ENCRYPT_MODE).doFinal(key.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // AES is on every device
            throw new IllegalStateException(e);
        }
    }

    /**
     * Undoes {@link #encrypt(Context, String)}.
     *
     * @return the key, or null when none is stored
     * @throws GeneralSecurityException when the text was not encrypted by this app on this device
     */
    public static String decrypt(Context context, String encrypted) throws GeneralSecurityException {
        if (encrypted == null) {
            return null;
        }
        return new String(cipher(context, Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), UTF8);
    }

    /**
     * An AES cipher whose key is derived from this app's package and this device's id.
     */
    private static Cipher cipher(Context context, int mode) throws GeneralSecurityException {
        String device = context.getPackageName()
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(device.getBytes(UTF8)), 16);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
