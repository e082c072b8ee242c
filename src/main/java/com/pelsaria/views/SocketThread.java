/*
 * Asks a device at host, port 8869, for its info on a background thread and posts the reply to the
 * given Handler. run connects with a 3-second timeout, writes the command, then reads characters
 * up to the first chunk that contains "}". The text, the local time and the host are wrapped in a
 * DeviceBack and sent as message 16 for type 0 or 9 for any other type. Failures reach the
 * handler, as message 3, only for type 2. The finally block always closes the streams and the
 * socket, and type 0 then also gets message 18, even after a failure.
 */
package com.pelsaria.views;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelsaria.bean.DeviceBack;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

public class SocketThread extends Thread{
	public Reader reader = null;
	public OutputStream out=null;

	// 链接信息
	private String host;
	/**
	 * Type 0 selects messages 16 and 18; 2 alone reports failures as 3; any other value only gets
	 * 9 on success.
	 */
	private int scokettype;
	private Handler scHandler;
	public Socket socket = null;
	private String content = "";

	public SocketThread(Handler handle, String host, int scokettype) {
		this.scHandler = handle;
		this.host = host;
		this.scokettype = scokettype;
	}


	@Override
	public void run() {
		// The command ends with a carriage return and a NUL character; getBytes uses the platform
		// default charset.
		String back2C = "GetHmiInfo\r\0";
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host,8869), 3000);
			// a device that connects but never answers or closes ends the read, as a refused connect does
			socket.setSoTimeout(3000);
			
			out = socket.getOutputStream();
			//向电控板发送信息
			out.write(back2C.getBytes());
			out.flush();
			content = "";
			// The reader also decodes with the platform default charset.
			reader = new InputStreamReader(socket.getInputStream());
			if (reader != null) {
				char[] charArr = new char[1024];
				StringBuffer sb = new StringBuffer();
				int length;
				// 读到"}"为止
				while ((length = reader.read(charArr)) != -1) {
					String readerStr = new String(charArr, 0, length);
					// Only the current chunk is searched, so earlier chunks without "}" are
					// appended whole.
					int index = readerStr.indexOf("}");
					if (index != -1) {
						// Keeps "}" and at most one character after it. For the chunk "{a}\r",
						// length 4 and index 2 give substring(0, 4); when "}" is the last
						// character, index + 2 exceeds length and is capped to it.
						sb.append(readerStr.substring(0, Math.min(index + 2, length)));
						break;
					} else {
						sb.append(new String(charArr, 0, length));
					}
				}

				content = sb.toString();
				DeviceBack fadeBack = new DeviceBack();
				fadeBack.createTime = new Date(System.currentTimeMillis()).toLocaleString();
				fadeBack.fadeBack = content;
				fadeBack.ip = host;
				Message msg = scHandler.obtainMessage();
				msg.obj = fadeBack;
				// Type 2 also lands in the else branch, so a reply to a type 2 request arrives as
				// 9.
				if (scokettype == 0) {
					//连上设备
					msg.what = 16;
				}else {//发送命令
					//发送有反馈
					msg.what = 9;
				}
				scHandler.sendMessage(msg);
			}

		} catch (SocketTimeoutException e) {
			// Only type 2 tells the handler that the device was not reached (message 3).
			// Other types only log or do nothing.
			if (scokettype == 2) {
				//当请求超时，提示用户未连接设备
				scHandler.sendEmptyMessage(3);
				Log.d("SocketTimeoutException ip=", host);
				Log.d("SocketThread SocketTimeoutException连接超时的时候打印", "....scokettype==2.....");
			}
		} catch (ConnectException e) {
			if (scokettype == 2) {
				scHandler.sendEmptyMessage(3); 
				Log.d("ConnectException ip=", host);
				Log.d("SocketThread ConnectException连接超时的时候打印", "....scokettype==2.....");
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (scokettype == 2) {
				scHandler.sendEmptyMessage(3);
			}
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (out != null) {
					out.close();
				}
				socket.close();
				// Sent after the socket is closed, whether or not a reply was read.
				if (scokettype == 0) {
					//关闭连接后发送消息
					scHandler.sendEmptyMessage(18);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.run();
	}
}
