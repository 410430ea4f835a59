/*
 * Tests DeviceInfo and AesCipher under Robolectric. The IMEI comes back empty, and the device id
 * is 32 characters and the same on repeated calls. The OAID is taken from HIOSDK's oaidListener on
 * the first call and from storage afterwards. AES decryption turns a Base64 ECB ciphertext back
 * into UTF-8 text and gives null on a wrong key or on input that is not Base64.
 */
package com.velretia.sdk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import com.velretia.sdk.HIOSDK;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void imeiIsEmptyFromApi29AndDeviceIdIsStable() {
        assertEquals("", DeviceInfo.getImei(context));
        String id = DeviceInfo.getDeviceId(context);
        assertEquals(32, id.length());
        assertEquals(id, DeviceInfo.getDeviceId(context));
    }

    @Test
    public void oaidComesFromListenerOnceThenFromStore() {
        HIOSDK.getInstance().oaidListener = () -> "first";
        assertEquals("first", DeviceInfo.getOaid(context));
        HIOSDK.getInstance().oaidListener = () -> "second";
        // The new listener is ignored: the stored "first" answer is kept.
        assertEquals("first", DeviceInfo.getOaid(context));
    }

    @Test
    public void aesCipherDecryptsEcbBase64AndAnswersNullForBadInput() throws Exception {
        // Sixteen ASCII characters make a 16-byte key, so this is AES-128.
        String key = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        // The text is encrypted here with the same key, mode and padding, as UTF-8. Base64.DEFAULT
        // also adds a line break to the encoded string.
        String content = Base64.encodeToString(cipher.doFinal("事件 ok".getBytes("utf-8")), Base64.DEFAULT);
        assertEquals("事件 ok", AesCipher.decrypt(content, key));
        assertNull(AesCipher.decrypt(content, "fedcba9876543210"));
        assertNull(AesCipher.decrypt("not base64 !", key));
    }
}
