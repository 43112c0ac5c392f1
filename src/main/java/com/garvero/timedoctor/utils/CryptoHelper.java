/*
 * generateAuthKey and decryptAuthKey are inverses that share one key from secretKey, which creates
 * and saves that key on first use. The stored string is Base64 of a 12-byte random IV followed by
 * the GCM ciphertext and its 128-bit tag. Decryption works only while the same preference key
 * exists, so clearing those preferences makes older values unreadable.
 */
package com.garvero.timedoctor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.garvero.timedoctor.app.TimeDoctorApplication;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored password with AES-GCM under a random key kept in the app's private
 * preferences.
 */
public class CryptoHelper {

    private static final String PREFERENCES = "CryptoHelper";
    private static final String KEY = "authKeySecret";

    public static String generateAuthKey(String password) {
        try {
            // A fresh random IV is used for each encryption, because reusing an IV under the same
            // GCM key is not allowed.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext plus tag; a 5-byte password gives 12 + 5 + 16 = 33
            // bytes, which is 44 Base64 characters, and NO_WRAP keeps it on one line.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (Exception e) {
            // On any failure the result is "", and decryptAuthKey turns that into null.
            return "";
        }
    }

    /**
     * Null when the key is missing or cannot be decrypted.
     */
    public static String decryptAuthKey(String authKey) {
        if (authKey == null || authKey.isEmpty())
            return null;
        try {
            byte[] data = Base64.decode(authKey, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are read back as the IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, data, 0, 12));
            // A tag that does not verify, altered data or input shorter than 12 bytes throws, and
            // the catch returns null.
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKey secretKey() throws Exception {
        SharedPreferences preferences = TimeDoctorApplication.context().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY, null);
        // A 256-bit key is made only on first use; commit writes it synchronously, so the next
        // call reads the same key.
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            preferences.edit().putString(KEY, stored).commit();
        }
        // The key is decoded from preferences on every call rather than kept in memory.
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
