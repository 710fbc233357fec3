/*
 * Stores and reads boolean, string and int values by key in one private preferences file named
 * "JXWINFO", and can remove keys. Every method opens that file through the passed Context on first
 * use and caches the handle in a static field, so later calls reuse it and ignore their own
 * Context. Writes go through commit(), so each put or remove has finished writing before it
 * returns.
 */
package com.garsavel.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
	/**
	 * Shared by all methods and null until the first call, after which the first caller's Context
	 * has fixed which preferences object is used for the rest of the process.
	 */
	private static SharedPreferences sharedPreferences;
	
	public static void putBoolean(Context context, String key, Boolean value) {
		// The same lazy setup is repeated in each method so that any of them can be the first
		// call.
		if (null == sharedPreferences) {
			sharedPreferences = context.getSharedPreferences("JXWINFO", Context.MODE_PRIVATE);
		}
		// commit() writes synchronously and returns a success flag, which is discarded here.
		sharedPreferences.edit().putBoolean(key, value).commit();
	}
	
	public static boolean getBoolean(Context context, String key, Boolean def_value) {
		if (null == sharedPreferences) {
			sharedPreferences = context.getSharedPreferences("JXWINFO", Context.MODE_PRIVATE);
		}
		// def_value is returned when the key is absent; since it is a Boolean, a null passed here
		// fails on unboxing with a NullPointerException.
		return sharedPreferences.getBoolean(key, def_value);
	}
	
	public static void putString(Context context, String key, String value) {
		if (null == sharedPreferences) {
			sharedPreferences = context.getSharedPreferences("JXWINFO", Context.MODE_PRIVATE);
		}
		sharedPreferences.edit().putString(key, value).commit();
	}
	
	public static String getString(Context context, String key, String def_value) {
		if (null == sharedPreferences) {
			sharedPreferences = context.getSharedPreferences("JXWINFO", Context.MODE_PRIVATE);
		}
		return sharedPreferences.getString(key, def_value);
	}
	
	public static void putInt(Context context, String key, int value) {
		if (null == sharedPreferences) {
			sharedPreferences = context.getSharedPreferences("JXWINFO", Context.MODE_PRIVATE);
		}
		sharedPreferences.edit().putInt(key, value).commit();
	}
	
	public static int getInt(Context context, String key, int def_value) {
		if (null == sharedPreferences) {
			sharedPreferences = context.getSharedPreferences("JXWINFO", Context.MODE_PRIVATE);
		}
		return sharedPreferences.getInt(key, def_value);
	}
	
	public static void remove(Context context, String key) {
		if (null == sharedPreferences) {
			sharedPreferences = context.getSharedPreferences("JXWINFO", Context.MODE_PRIVATE);
		}
		// Removing a key that does not exist leaves the stored values unchanged.
		sharedPreferences.edit().remove(key).commit();
	}
}
