/*
 * Builds a Ks3Client from an access key pair and a Context, pointed at the given endpoint.
 */
package com.garsavel.utils;

import android.content.Context;

import com.ksyun.ks3.services.Ks3Client;

public class Ks3ClientFactory {
	public static Ks3Client getDefaultClient(Context context, String accessKeyId, String accessKeySecret, String endpoint) {
		Ks3Client client = new Ks3Client(accessKeyId, accessKeySecret, context);
		client.setEndpoint(endpoint);
		return client;
	}
}
