package com.garsavel.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

public class MyHttpClient {
	private static final AsyncHttpClient client = new AsyncHttpClient();

	/* The handler's callbacks run on the looper of the thread that created it */
	public static void get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
		client.get(url, params, responseHandler);
	}
}
