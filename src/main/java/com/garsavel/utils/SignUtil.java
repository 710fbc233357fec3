package com.garsavel.utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

public class SignUtil {
	/* A fresh random nonce for each request */
	public static String genrateKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/* Hex MD5 of the pairs in key order, joined as k1=v1&k2=v2 */
	public static String signature(SortedMap<String, String> items) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> item : items.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(item.getKey()).append('=').append(item.getValue());
		}
		return MD5Util.md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
