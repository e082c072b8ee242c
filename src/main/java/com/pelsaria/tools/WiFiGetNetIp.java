/*
 * Runs on a background thread, makes an HTTP GET to a fixed JSON endpoint and reports the result
 * through the supplied Handler. On status 200 it reads the whole body, parses it as JSON and sends
 * the string in its "ip" field as message what 150. A non-200 status, a JSON parse error or an I/O
 * error sends what 151 with a fixed text message instead. Callers must start() the thread, and the
 * handler receives the message on its own looper.
 */
package com.pelsaria.tools;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiGetNetIp extends Thread {

	private Handler handler;

	public WiFiGetNetIp(Handler handler) {

		this.handler = handler;
	}

	@Override
	public void run() {
		super.run();
		URL infoUrl = null;
		InputStream inStream = null;
		HttpURLConnection httpConnection = null;
		try {
			infoUrl = new URL("http://whois.pconline.com.cn/ipJson.jsp?json=true");
			URLConnection connection = infoUrl.openConnection();
			// A connect timeout of 6 s and a read timeout of 3 s bound how long the thread can
			// block before an IOException leads to a 151 message.
			connection.setConnectTimeout(6 * 1000);
			connection.setReadTimeout(3 * 1000);
			httpConnection = (HttpURLConnection) connection;
			// getResponseCode() is what actually opens the connection and sends the request.
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inStream = httpConnection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream, "utf-8"));
				StringBuffer strber = new StringBuffer();
				String line = null;
				// Each line is re-joined with a trailing "\n", so the JSON text keeps its line
				// breaks for parsing and printing.
				while ((line = reader.readLine()) != null)
					strber.append(line + "\n");
				System.out.println(strber.toString());
				String retSrc = (String) new JSONObject(strber.toString()).get("ip");
				handler.sendMessage(handler.obtainMessage(150, retSrc));
				System.out.println("ip===" + retSrc);
			} else {
				handler.sendMessage(handler.obtainMessage(151, "未找到手机外网IP"));
				System.out.println("未找到手机外网IP");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(151, "未找到手机外网IP"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(151, "未找到手机外网IP"));
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage(151, "未找到手机外网IP"));
		} finally {
			// The stream and connection are closed only if they were created, so an early failure
			// before either exists is still cleaned up without a null dereference.
			try {
				if (inStream != null)
					inStream.close();
				if (httpConnection != null)
					httpConnection.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
