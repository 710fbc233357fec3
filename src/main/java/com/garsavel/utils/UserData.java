/*
 * Keeps two password strings in files in one folder on external storage, each stored as its UTF-8
 * bytes XORed with a repeating key. Each setter encodes the string, runs it through xorData,
 * recreates the folder and file, and writes the bytes. Each getter reads the whole file back and
 * runs the same xorData to recover the text, because XORing twice with the same key restores the
 * original bytes. When the file is missing, empty or fails to read, the parent password falls back
 * to an empty string and the master password to a built-in default. I/O errors are printed and
 * swallowed rather than thrown.
 */
package com.garsavel.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class UserData {
	private static final String TAG = "UserData";
	/**
	 * Built once at class load from the external storage root; the parent methods use this file
	 * and the master methods use the next one.
	 */
	private static final String USER_DATA_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DSYSFILES/user_data.bin";
	private static final String USER1_DATA_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DSYSFILES/user1_data.bin";
	private static final String CHARSET_NAME = "UTF-8";
	private static final String MASTER_PASSWORD = "MASTER_PASSWORD_PLACEHOLDER";
	/**
	 * Cycled over the data in xorData; changing it makes files written earlier decode to different
	 * text.
	 */
	private static final int[] DATA_KEY = {0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,
										   0x08,0x09,0x0a,0x0b,0x0c,0x0d,0x0e,0x0f,
										   0x10,0x11,0x12,0x13,0x14,0x15,0x16,0x17,
										   0x18,0x19,0x1a,0x1b,0x1c,0x1d,0x1e,0x1f};
	
	/* 保存密码 */
	public static void setParentPassword(String password) {
		byte[] data = null;
		try {
			data = password.getBytes(CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i(TAG, "setParentPassword(): UnsupportedEncodingException");
			return;
		}
		// Encoding finishes before any file work, so a failure here leaves the existing file
		// untouched.
		data = xorData(data);
		if (null == data) {
			Log.i(TAG, "setParentPassword(): null == data");
			return;
		}
		File file = new File(USER_DATA_PATH);
		File parentfile = file.getParentFile();
		if (null != parentfile && !parentfile.exists()) {
			parentfile.mkdirs();
		}
		// Deleting first, together with a fresh FileOutputStream, means no bytes of a longer
		// earlier password remain after the write.
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			// try-with-resources flushes and closes the buffered stream even if write throws, and
			// that exception then reaches the IOException catch.
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
				bos.write(data);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/* 读取密码 */
	public static String getParentPassword() {
		String password = "";
		File file = new File(USER_DATA_PATH);
		if (!file.exists()) {
			Log.i(TAG, "getParentPassword(): !file.exists()");
			return password;
		}
		
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
			// available() on the freshly opened stream serves as the file size, so the whole file
			// is read into one buffer; an empty file skips decoding and returns the empty default.
			int available = bis.available();
			if (available > 0) {
				byte[] buf = new byte[available];
				bis.read(buf);
				byte[] data = xorData(buf);
				if (null != data) {
					// UTF-8 decoding mirrors the setter's getBytes, so a stored "1234" comes back
					// as "1234".
					password = new String(data, CHARSET_NAME);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return password;
	}
	
	public static void setMasterPassword(String password) {
		byte[] data = null;
		try {
			data = password.getBytes(CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i(TAG, "setParentPassword(): UnsupportedEncodingException");
			return;
		}
		data = xorData(data);
		if (null == data) {
			Log.i(TAG, "setParentPassword(): null == data");
			return;
		}
		File file = new File(USER1_DATA_PATH);
		File parentfile = file.getParentFile();
		if (null != parentfile && !parentfile.exists()) {
			parentfile.mkdirs();
		}
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
				bos.write(data);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getMasterPassword() {
		// Starts from the built-in default so that an empty file or any failure below returns it
		// instead of an empty string.
		String password = MASTER_PASSWORD;
		File file = new File(USER1_DATA_PATH);
		if (!file.exists()) {
			Log.i(TAG, "getParentPassword(): !file.exists()");
			return MASTER_PASSWORD;
		}
		
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
			int available = bis.available();
			if (available > 0) {
				byte[] buf = new byte[available];
				bis.read(buf);
				byte[] data = xorData(buf);
				if (null != data) {
					password = new String(data, CHARSET_NAME);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return password;
	}
	
	/* XORs a copy of the data with the repeating DATA_KEY */
	private static byte[] xorData(byte[] data) {
		if (null == data) {
			Log.i(TAG, "xorData(): null == data");
			return null;
		}
		// Works on a clone so the caller's array is left unchanged.
		byte[] buf = data.clone();
		if (null == buf) {
			Log.i(TAG, "xorData(): null == buf");
			return null;
		}
		
		// j walks the key in step with i and wraps to 0 after the last entry; with the 32-entry
		// key, bytes 0 and 32 use the same key entry, and byte 33 uses entry 1.
		int j = 0;
		for (int i = 0; i < buf.length; i ++) {
			// XOR is its own inverse: for data byte b and key byte k, (b ^ k) ^ k == b, which is
			// why the setters and getters share this routine.
			buf[i] = (byte) (buf[i] ^ DATA_KEY[j]);
			j ++;
			if (j >= DATA_KEY.length) {
				j = 0;
			}
		}
		
		return buf;
	}
}
