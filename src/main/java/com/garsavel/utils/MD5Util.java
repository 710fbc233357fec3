/*
 * Produces lowercase hex MD5 strings. getSign hashes the first signing certificate of a package,
 * and md5Hex, which SignUtil also calls, turns any bytes into 32 hex characters.
 */
package com.garsavel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	/* Hex MD5 of the package's signing certificate; "" when none can be read */
	public static String getSign(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (info.signatures == null || info.signatures.length == 0) {
				return "";
			}
			return md5Hex(info.signatures[0].toByteArray());
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	static String md5Hex(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// b & 0xff gives a value in 0..255, and %02x pads it to two digits: 10 becomes
				// "0a" and -1 becomes "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this only wraps a checked exception that
			// should not arise.
			throw new IllegalStateException(e);
		}
	}
}
