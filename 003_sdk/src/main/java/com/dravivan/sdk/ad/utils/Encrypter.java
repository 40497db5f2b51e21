/*
 * Computes MD5 digests of strings as lowercase hex, which Cache uses to turn a URL into a
 * fixed-length directory name.
 */
package com.dravivan.sdk.ad.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests used to name things after their content, e.g. the id a video template gets for its
 * media path, or a cached file's directory.
 */
public final class Encrypter {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Encrypter() {
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text; "" for null.
     */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[bytes.length * 2];
            // Each byte yields two characters, high nibble first. The & 0x0f drops the sign bits
            // Java keeps when shifting a negative byte, so (byte) 0xAB gives 'a' then 'b', and a
            // 16-byte digest gives 32 characters.
            for (int i = 0; i < bytes.length; i++) {
                out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
