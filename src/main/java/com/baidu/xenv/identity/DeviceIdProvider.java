/*
 * Resolves a device identifier once per process and caches it in a static field guarded by the
 * class lock. Sources are tried in order: an encrypted file in app-internal storage, an encrypted
 * system setting, and an encrypted file on external storage when a permission is held. If those
 * fail, it derives an id from plain system settings, then from a legacy external file. Encrypted
 * sources are Base64 text decrypted with AES and parsed as JSON into a two-part model. getDeviceId
 * joins the parts and returns an empty string when nothing is found.
 */
package com.baidu.xenv.identity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.baidu.xenv.device.DeviceInfoReader;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 设备标识提供器
 */
public final class DeviceIdProvider {

    /**
     * Once set, this is never recomputed. A null result is not stored, so the next call retries
     * the whole lookup chain.
     */
    private static IdModel cachedDeviceId;

    private static final String KEY_HEAD = new String(Base64Decoder.decode(new byte[]{}));

    private static final String KEY_TAIL = new String(Base64Decoder.decode(new byte[]{}));

    /**
     * Every decrypt call passes this one string as both key and IV. Its byte length must therefore
     * suit AES key sizes and the 16-byte block, or Cipher.init throws and the caller's catch
     * swallows it.
     */
    private static final String AES_KEY = KEY_HEAD + KEY_TAIL;

    private Context context;

    private DeviceIdProvider(Context context) {
        this.context = context;
    }

    private static final class IdModel {
        public String prefix;
        public String suffix;

        private IdModel() {
        }

        /**
         * Returns null on empty input, malformed JSON, a missing field (getString throws), or an
         * empty prefix. An empty suffix is accepted.
         */
        public static IdModel parse(String str) {
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONObject json = new JSONObject(str);
                    String devId = json.getString("");
                    String suffix = json.getString("");
                    if (!TextUtils.isEmpty(devId) && suffix != null) {
                        IdModel ret = new IdModel();
                        ret.prefix = devId;
                        ret.suffix = suffix;
                        return ret;
                    }
                } catch (Throwable t) {
                    ErrorLog.report();
                }
            }
            return null;
        }

        /**
         * The suffix is reversed before joining. For example, prefix "AB" with suffix "123" gives
         * "AB", then the literal separator, then "321".
         */
        public final String combine() {
            try {
                String suffix = this.suffix;
                // A null suffix is replaced first, because new StringBuffer(null) would throw.
                if (TextUtils.isEmpty(suffix)) {
                    suffix = "";
                }
                suffix = new StringBuffer(suffix).reverse().toString();
                String devId = this.prefix + "" + suffix;
                return devId;
            } catch (Throwable t) {
                ErrorLog.report();
                return null;
            }
        }
    }

    /**
     * Returns null both when the setting is absent and when the lookup throws.
     */
    private String readSetting(String key) {
        String ret = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            ret = Settings.System.getString(resolver, key);
        } catch (Throwable t) {
            ErrorLog.report();
        }
        return ret;
    }

    /**
     * Reads the id and suffix from two settings; a missing suffix comes from fromMemory. With no
     * id, it hashes a decoded prefix, the suffix and device info, and reads the setting named by
     * that hex digest. The result may carry a null suffix.
     */
    private IdModel computeFromSettings() {
        try {
            String devId = readSetting(ErrorLog.decode(""));
            String suffix = readSetting(ErrorLog.decode(""));
            if (TextUtils.isEmpty(suffix)) {
                suffix = fromMemory("");
            }

            if (TextUtils.isEmpty(devId)) {
                String macTmp = "";
                // Device info is added to the hashed text only with the permission, so the digest
                // key differs with and without it.
                if (PermissionUtil.isGranted(context)) {
                    macTmp = DeviceInfoReader.read(context);
                }
                // 摘要结果作为系统设置的键再次读取
                String devIdTmp = ErrorLog.decode("") + suffix + macTmp;
                devId = readSetting(DigestUtil.toHexDigest(devIdTmp.getBytes()));
            }
            if (!TextUtils.isEmpty(devId)) {
                IdModel ret = new IdModel();
                ret.prefix = devId;
                ret.suffix = suffix;
                return ret;
            }
        } catch (Throwable t) {
            ErrorLog.report();
        }
        return null;
    }

    /**
     * Reads the whole file in 8K chunks until read returns -1 (or 0). Any I/O error yields null
     * rather than partial text.
     */
    private static String readFile(File file) {
        FileReader fr = null;
        String ret = null;
        try {
            fr = new FileReader(file);
            char[] buf = new char[8192];
            CharArrayWriter w = new CharArrayWriter();
            while (true) {
                int len = fr.read(buf);
                if (len <= 0) {
                    break;
                }
                w.write(buf, 0, len);
            }
            ret = w.toString();
        } catch (Throwable t) {
            ErrorLog.report();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Throwable t) {
                    ErrorLog.report();
                }
            }
        }
        return ret;
    }

    /**
     * 解密 Base64 编码的内容；空输入返回 null，解密失败返回空串
     */
    private static String decryptContent(String content) {
        // Null and "" both make IdModel.parse return null, so callers treat them alike.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return new String(AesCipher.decrypt(AES_KEY, AES_KEY,
                    Base64Decoder.decode(content.getBytes())));
        } catch (Throwable t) {
            ErrorLog.report();
            return "";
        }
    }

    /**
     * The blob is Base64 of AES ciphertext of the same JSON that IdModel.parse expects. Any decode
     * or decrypt error returns null.
     */
    private static IdModel loadFromExternalFile() {
        try {
            File f = new File(Environment.getExternalStorageDirectory(),
                    ErrorLog.decode("") + "" + ErrorLog.decode(""));
            if (f.exists()) {
                String fileContent = readFile(f);
                if (!TextUtils.isEmpty(fileContent)) {
                    try {
                        byte[] content = AesCipher.decrypt(AES_KEY,
                                AES_KEY, Base64Decoder.decode(fileContent.getBytes()));
                        String jsonString = new String(content);
                        return IdModel.parse(jsonString);
                    } catch (Throwable t) {
                        ErrorLog.report();
                    }
                }
            }
        } catch (Throwable t) {
            ErrorLog.report();
        }
        return null;
    }

    /**
     * Each stage runs only while ret is still null, so the first source that yields a model wins
     * and later sources are never read.
     */
    private IdModel loadIdModel() {
        IdModel ret = null;
        try {
            // 内部存储
            File file = new File(context.getFilesDir(), ErrorLog.decode(""));
            if (file.exists()) {
                ret = IdModel.parse(decryptContent(readFile(file)));
            }

            // 系统设置
            if (null == ret) {
                ret = IdModel.parse(decryptContent(readSetting(ErrorLog.decode(""))));
                if (null == ret) {
                    // 根据权限获得是否需要读取外部存储
                    String perm = "";
                    // The permission is checked for this process's own pid and uid. The result
                    // gates both external-storage reads below.
                    boolean hasPerm = context.checkPermission(perm, Process.myPid(),
                            Process.myUid()) == PackageManager.PERMISSION_GRANTED;

                    // 外部存储
                    if (hasPerm) {
                        ret = loadFromExternalFile();
                    }

                    if (null == ret) {
                        // 第一次运算ID
                        ret = computeFromSettings();

                        // 旧版本的外部存储文件
                        if (null == ret && hasPerm) {
                            // The legacy file is tried only after the computed id fails, and only
                            // with the same permission.
                            ret = loadFromLegacyFile(fromMemory(""));
                        }
                    }
                }
            }
        } catch (Throwable t) {
            ErrorLog.report();
        }
        return ret;
    }

    /**
     * Before Android M, a suffix must be supplied and must equal the file's first field. From M
     * on, the file's second field is accepted, and its first field fills in a missing suffix.
     */
    private static IdModel loadFromLegacyFile(String suffix) {
        boolean preM = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (preM && TextUtils.isEmpty(suffix)) {
            return null;
        }

        String devId = "";
        File f = new File(Environment.getExternalStorageDirectory(),
                ErrorLog.decode("") + "" + ErrorLog.decode(""));
        // Falls back to a second path when the first file is absent. If neither exists, FileReader
        // throws and the catch leaves devId empty.
        if (!f.exists()) {
            f = new File(Environment.getExternalStorageDirectory(),
                    ErrorLog.decode("") + "" + ErrorLog.decode(""));
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(f));
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                // Line breaks are re-added between lines. Base64Decoder skips CR, LF, space and
                // tab, so they do not corrupt decoding.
                builder.append("\r\n");
            }
            reader.close();

            byte[] bytes = AesCipher.decrypt(AES_KEY, AES_KEY,
                    Base64Decoder.decode(builder.toString().getBytes()));
            String dec = new String(bytes);
            String delimiter = "";
            String[] items = dec.split(delimiter);
            // Only a split into exactly two fields is used; any other count leaves devId empty.
            if (items != null && items.length == 2) {
                if (preM && suffix.equals(items[0])) {
                    devId = items[1];
                } else if (!preM) {
                    if (TextUtils.isEmpty(suffix)) {
                        suffix = items[0];
                    }
                    devId = items[1];
                }
            }
        } catch (Throwable t) {
            ErrorLog.report();
        }

        if (!TextUtils.isEmpty(devId)) {
            IdModel ret = new IdModel();
            ret.prefix = devId;
            ret.suffix = suffix;
            return ret;
        }
        return null;
    }

    /**
     * Returns the literal picked inside the check when it is non-empty; otherwise returns src
     * unchanged.
     */
    private static String fromMemory(String src) {
        String ret = "";
        if ("".contains("")) {
            ret = "";
        }
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }
        return src;
    }

    public final static class DigestUtil {

        /**
         * 输出数据摘要
         */
        public static String toHexDigest(byte[] data) {
            try {
                String algorithm = "";
                MessageDigest md = MessageDigest.getInstance(algorithm);
                md.reset();
                md.update(data);
                byte[] hash = md.digest();
                StringBuilder sb = new StringBuilder();

                for (byte b : hash) {
                    // Masking stops sign extension. Byte -1 becomes 255 and prints as "FF" rather
                    // than "FFFFFFFF".
                    int h = b & 0x000000ff;
                    String hex = Integer.toHexString(h);
                    String upperCase = hex.toUpperCase();
                    // Single-digit values get the prefix literal so each byte keeps a fixed width.
                    if (upperCase.length() == 1) {
                        sb.append("");
                    }
                    sb.append(upperCase).append("");
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                // An unknown algorithm is rethrown unchecked. Callers in this class catch
                // Throwable, so it ends as a failed lookup.
                throw new RuntimeException(e);
            }
        }
    }

    public final static class AesCipher {

        /**
         * The IV comes first and the key second. Both are built from String.getBytes, so they
         * depend on the default charset.
         */
        public static byte[] decrypt(String iv, String key, byte[] data) throws Exception {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            String transform = "";
            Cipher cipher = Cipher.getInstance(transform);
            IvParameterSpec ivParam = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParam);
            return cipher.doFinal(data);
        }
    }

    public final static class Base64Decoder {

        /**
         * encode这个数组是字节到字符的编码 MIME RFC2045
         */
        private final static byte[] ALPHABET = new byte[]{
                // 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
                65, 66, 67, 68, 69, 70, 71, 72,
                // 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
                73, 74, 75, 76, 77, 78, 79, 80,
                // 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                81, 82, 83, 84, 85, 86, 87, 88,
                // 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
                89, 90, 97, 98, 99, 100, 101, 102,
                // 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
                103, 104, 105, 106, 107, 108, 109, 110,
                // 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
                111, 112, 113, 114, 115, 116, 117, 118,
                // 'w', 'x', 'y', 'z', '0', '1', '2', '3',
                119, 120, 121, 122, 48, 49, 50, 51,
                // '4', '5', '6', '7', '8', '9', '+', '/'
                52, 53, 54, 55, 56, 57, 43, 47};

        /**
         * 解码编码过的字节
         */
        public static byte[] decode(byte[] encoded) {
            int len = encoded.length;// 编码数组的长度
            // This is an upper bound on the output size. For example, 8 chars allow 6 bytes, and
            // the array is trimmed after decoding.
            int out = (len / 4) * 3;// 解码后字节数
            // Input shorter than 4 bytes decodes to an empty array. This also keeps encoded[len -
            // 1] below from indexing an empty array.
            if (out == 0)
                return (new byte[0]);
            byte[] decode = new byte[out];
            int padding = 0;// 结尾'='的个数
            // 移除结尾的'\r''\n''\t'' '等字符，以得到正确的长度
            while (encoded[len - 1] == '\n' || encoded[len - 1] == '\r'
                    || encoded[len - 1] == ' ' || encoded[len - 1] == '\t'
                    || encoded[len - 1] == '=') {
                len--;
                if (encoded[len] == '=')
                    padding++;
            }
            int count = 0;// 已处理的有效字符数
            int accum = 0;
            int index = 0;
            byte value = 0;// 存放截取的6bit码片的临时变量
            for (int i = 0; i < len; i++) {
                if (encoded[i] == '\n' || encoded[i] == '\r'
                        || encoded[i] == ' ' || encoded[i] == '\t') {
                    continue;
                }

                if (encoded[i] >= 'A' && encoded[i] <= 'Z') {
                    // 处理base64编码时出现的A～~Z  取出其差值也就是其在base64编码中的坐标位置
                    value = (byte) (encoded[i] - 'A');
                } else if (encoded[i] >= 'a' && encoded[i] <= 'z') {
                    // 处理base64编码时出现的a～~z  取出其差值+26也就是其在base64编码中的坐标位置
                    value = (byte) (encoded[i] - 'G');
                } else if (encoded[i] >= '0' && encoded[i] <= '9') {
                    // 处理base64编码时出现的0～~9  取出其差值+52也就是其在base64编码中的坐标位置
                    value = (byte) (encoded[i] + 4);
                } else if (encoded[i] == '+') {
                    // 处理base64编码时出现的+，对应62
                    value = 62;
                } else if (encoded[i] == '/') {
                    // 处理base64编码时出现的/，对应63
                    value = 63;
                } else {
                    // Any character outside the alphabet and whitespace makes the whole decode
                    // return null.
                    return null;
                }
                // Each character adds 6 bits. Only the low 24 bits are read when a group of four
                // completes.
                accum = accum << 6 | value;
                // 每4个字符输出3个字节
                if (count % 4 == 3) {
                    decode[index++] = (byte) ((0xff0000 & accum) >> 16);
                    decode[index++] = (byte) ((0xff00 & accum) >> 8);
                    decode[index++] = (byte) (accum & 0xff);
                }
                count++;
            }

            // 按'='的个数输出最后一组剩余的字节
            if (padding > 0) {
                // A partial group is shifted left to fill 24 bits. For "QUI=": accum = 16<<12 |
                // 20<<6 | 8 = 66824, shifted by 6 gives 0x414200, which yields bytes 0x41 and
                // 0x42. With two '=' signs, only one byte is written.
                int last = accum << padding * 6;
                decode[index++] = (byte) ((0xff0000 & last) >> 16);
                if (padding == 1) {
                    decode[index++] = (byte) ((last & 0xff00) >> 8);
                }
            }

            // The result is copied into an array of the exact decoded length, dropping unused
            // slack from the size estimate.
            byte[] array = new byte[index];
            System.arraycopy(decode, 0, array, 0, index);
            return array;
        }
    }

    /**
     * 获取设备标识
     *
     * @param context 上下文环境
     * @return 设备标识
     */
    public static String getDeviceId(Context context) {
        // Any failure, including a null model, ends in the empty string, so callers never receive
        // null from here.
        try {
            IdModel devId = obtainDeviceId(context);
            if (null != devId) {
                return devId.combine();
            }
        } catch (Throwable t) {
            ErrorLog.report();
        }
        return "";
    }

    private static IdModel obtainDeviceId(Context context) {
        // The class lock makes concurrent first calls run the lookup only once. After the id is
        // cached, later contexts are ignored.
        synchronized (DeviceIdProvider.class) {
            if (null == cachedDeviceId) {
                cachedDeviceId = new DeviceIdProvider(context).loadIdModel();
            }
            return cachedDeviceId;
        }
    }

}
