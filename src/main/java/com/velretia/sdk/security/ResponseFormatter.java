/*
 * Hashes text; any failure is logged and yields an empty string instead of an exception.
 */
package com.velretia.sdk.security;

import java.security.MessageDigest;

public class ResponseFormatter {
    // MD5 of the text, as lower-case hex
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0 to 255, so %02x always prints two
                // digits: byte -1 gives ff and byte 10 gives 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return "";
        }
    }
}
