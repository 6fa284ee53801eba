/*
 * Decrypts Base64 AES ciphertext using a key made from a string's UTF-8 bytes. That byte length
 * must be a valid AES key size, such as 16, or the call fails.
 */
package com.evlalio.secret;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 服务器返回数据的AES解密（AES/ECB/PKCS5Padding，密文为Base64）
 */
public class BackAES {

	/**
	 * @param text Base64密文
	 * @param key 密钥（UTF-8字节作为AES密钥）
	 * @param mode Base64解码标志
	 * @return 明文，失败返回null
	 */
	public static String decrypt(String text, String key, int mode) {
		// Null or empty input returns null without creating a cipher.
		if (text == null || text.equals("") || key == null)
			return null;
		try {
			byte[] data = Base64.decode(text, mode);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
