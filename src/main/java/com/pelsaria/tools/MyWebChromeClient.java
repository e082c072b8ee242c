/*
 * Hands WebViews a WebChromeClient that behaves exactly like its base class.
 */
package com.pelsaria.tools;

import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {

	public MyWebChromeClient(String usertype, String systemlanguage) {
	}
}
