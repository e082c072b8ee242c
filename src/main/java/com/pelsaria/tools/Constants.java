package com.pelsaria.tools;

public class Constants {
	// 1 while DownloadService downloads a new apk
	public static int IS_DOWNLOADING = 0;
	// request code of the QR code scan
	public static final int SCAN_CODE = 100;
	// DownloadService appends <apkname>&apktype=<0|1>
	public static final String DOWNLOAD_URL = "http://server.example/mobile/download.jsp?apkname=";
}
