/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 uppercase hex characters; if MD5 or UTF-8 is
 * unavailable, it prints the stack trace and returns an empty string.
 */
package com.nordevik.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具，输出大写的32位十六进制串
 */
public class HYGameMD5 {

	public static String upperCaseMd5(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
}
