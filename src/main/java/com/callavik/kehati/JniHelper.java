/*
 * Supplies the database key and turns audio track keys into file names. GetStringFromNative always
 * returns null here. encrypt applies AES/CBC with the caller's key and IV and renders the result
 * as uppercase hex. The tests pair it with the database's getAesKey and getAesIv.
 */
package com.callavik.kehati;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The database key and the file-name encoding of the audio store.
 */
public class JniHelper
{
    public JniHelper(Context context) {
    }

    /**
     * The database key comes from a native library that is not part of these sources. The shipped
     * database is plain, so there is no key.
     */
    public String GetStringFromNative(Context context) {
        return null;
    }

    /**
     * Encrypts the text with AES/CBC and PKCS5 padding and returns it as hex, or null on failure
     * (for example a missing key or IV).
     */
    public static String encrypt(String text, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // SecretKeySpec accepts any length, but init rejects a key that is not 16, 24 or 32
            // bytes, so a 5-byte key ends in the catch and yields null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : encrypted) {
                // Two uppercase digits per byte; a two-character key such as "m1" pads to one
                // 16-byte block and so gives 32 characters, and callers needing lower case convert
                // it.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
