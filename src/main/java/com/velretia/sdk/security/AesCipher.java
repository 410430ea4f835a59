/*
 * Decrypts a Base64 string with AES in ECB mode with PKCS5 padding, using the raw bytes of the key
 * string as the key, and returns the UTF-8 plaintext.
 */
package com.velretia.sdk.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static String decrypt(String content, String secretKey) {
        String result;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // getBytes uses the platform default charset. AES accepts only 16, 24 or 32 key bytes,
            // so any other length fails in init.
            SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
            result = new String(decrypted, "utf-8");
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            result = null;
        }

        return result;
    }
}
