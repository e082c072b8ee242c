/*
 * Runs on its own thread to send the text command GetHmiInfo to host on TCP port 8869 and read the
 * reply up to its first closing brace. The reply goes to scHandler as message 24, wrapped in a
 * DeviceBack with the host and the local time. When scokettype is 1, the cleanup also posts
 * message 25 after closing the socket.
 */
package com.pelsaria.views;

import android.os.Handler;
import android.os.Message;

import com.pelsaria.bean.DeviceBack;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

public class GetStateScoket extends Thread {

	public Reader reader = null;
	public OutputStream out = null;
	public Socket socket = null;
	private String content = "";
	private Handler scHandler = null;
	private String host = null;
	// 为1时，连接结束后发送消息25 (arg1: the reply's length, 0 when the device did not answer)
	private int scokettype = 0;

	public GetStateScoket(Handler handle, String host, int scokettype) {
		this.scHandler = handle;
		this.host = host;
		this.scokettype = scokettype;
	}

	@Override
	public void run() {

		try {
			socket = new Socket();
			// The connection wait is capped at 3000 ms; a failure skips straight to cleanup with
			// content still empty.
			socket.connect(new InetSocketAddress(host, 8869), 3000);

			out = socket.getOutputStream();
			out.write("GetHmiInfo\r\0".getBytes());
			out.flush();
			int size = -1;
			content = "";
			reader = new InputStreamReader(socket.getInputStream());

			if (reader != null) {
				char[] chars = new char[1024];
				StringBuffer sb = new StringBuffer();
				while ((size = reader.read(chars)) != -1) {
					String temp = new String(chars, 0, size);
					// Chunks without a } are appended whole, and reading stops at the first chunk
					// that has one, keeping up to one character past it. For example, chunk
					// "{a:1}\r" of size 6 has end 4, and Math.min(6, 6) keeps all six characters.
					int end = temp.indexOf("}");
					if (end != -1) {
						sb.append(temp.substring(0, Math.min(end + 2, size)));
						break;
					} else {
						sb.append(new String(chars, 0, size));
					}
				}

				content = sb.toString();
				DeviceBack back = new DeviceBack();
				back.createTime = new Date(System.currentTimeMillis())
						.toLocaleString();
				back.fadeBack = content;
				back.ip = host;

				Message msg = scHandler.obtainMessage();
				msg.obj = back;
				msg.what = 24;
				scHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {

				if (reader != null)
					reader.close();
				if (out != null)
					out.close();
				socket.close();

				if (scokettype == 1)
					scHandler.obtainMessage(25, content.length(), 0).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		super.run();
	}

}
