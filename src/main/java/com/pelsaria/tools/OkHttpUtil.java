/*
 * Sends form POSTs on OkHttp's worker threads and hands results to the main thread. Each top-level
 * JSON key becomes a form field with its optString value. One shared client holds the connection
 * pool and dispatcher for every call. A non-2xx reply goes through the same failure path as a
 * network error.
 */
package com.pelsaria.tools;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 异步 POST (form), callbacks on the main thread
 */
public class OkHttpUtil {
	private static final OkHttpClient mOkHttpClient = new OkHttpClient();

	public static void postAsyn(String url, final ResultCallback<String> callback, JSONObject params) {
		FormEncodingBuilder builder = new FormEncodingBuilder();
		// Null params send an empty form body.
		if (params != null) {
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				builder.add(key, params.optString(key));
			}
		}
		Request request = new Request.Builder().url(url).post(builder.build()).build();
		// Bound to the main looper, not the caller's, so postAsyn works from any thread and
		// callbacks may touch views.
		final Handler handler = new Handler(Looper.getMainLooper());
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(final Request request, final IOException e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(request, e);
					}
				});
			}

			@Override
			public void onResponse(Response response) {
				try {
					final String body = response.body().string();
					if (!response.isSuccessful()) {
						throw new IOException("Unexpected code " + response.code());
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(body);
						}
					});
				} catch (IOException e) {
					// Calls the failure path directly, so callback.onError gets the original
					// request and the IOException.
					onFailure(response.request(), e);
				}
			}
		});
	}

	public static abstract class ResultCallback<T> {
		public abstract void onError(Request request, Exception e);

		public abstract void onResponse(T response);
	}
}
