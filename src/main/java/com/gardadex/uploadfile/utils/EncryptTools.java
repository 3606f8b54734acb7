/*
 * Hashes text with MD5 into hex, and when asked for more than one round, hashes the previous hex
 * string again each time.
 */
package com.gardadex.uploadfile.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptTools {

    /**
     * Hex MD5 of the text's UTF-8 bytes, run times over (callers pass 1).
     */
    public static String getMD5(String text, int times) {
        try {
            String md5 = text;
            // times of 0 or less returns text unchanged; times 2 hashes the hex string of the
            // first digest.
            for (int i = 0; i < times; i++) {
                md5 = FileTool.byteArrayToHexString(MessageDigest.getInstance("MD5").digest(md5.getBytes(StandardCharsets.UTF_8)));
            }
            return md5;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
