/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding, using the class's key and IV
 * constants, and returns the UTF-8 plain text.
 */
package com.garsavel.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncrypt {
	/**
	 * Each string gives 16 UTF-8 bytes: a 128-bit key, and an IV of one 16-byte AES block.
	 */
	private static final String KEY = "jxw4upload7cfg2k";
	private static final String IV = "jxw0init5vector9";

	/* Base64 of AES/CBC/PKCS5 cipher text back to the plain text */
	public static String desEncrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
		return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}
}
