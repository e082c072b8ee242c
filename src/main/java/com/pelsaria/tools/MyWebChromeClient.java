package com.pelsaria.tools;

import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {
	private String usertype;
	private String systemlanguage;

	public MyWebChromeClient(String usertype, String systemlanguage) {
		this.usertype = usertype;
		this.systemlanguage = systemlanguage;
	}
}
