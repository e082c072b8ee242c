/*
 * Shows the registration agreement as HTML in a WebView, picking one of two string resources from
 * the pack value that PackUtils returns.
 */
package com.pelsaria.views;

import android.os.Bundle;
import android.webkit.WebView;

import com.pelsaria.R;
import com.pelsaria.tools.PackUtils;

/**
 * 展示注册协议
 */
public class ShowDealActivity extends BaseActivity {

	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_deal);
		setTittle(getString(R.string.register_deal));

		// The layout must hold a WebView with id webview, or the cast and the later settings call
		// fail.
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setDefaultTextEncodingName("UTF -8"); // 防止加载网页时出现乱码问题
		// Any pack value other than "pelsaria", null included, shows register_deal_content_z; only
		// "pelsaria" shows register_deal_content.
		if(!"pelsaria".equals(PackUtils.getPackProperties())) {
			webview.loadData(getString(R.string.register_deal_content_z), "text/html; charset=UTF-8", null); // 文本
		} else {
			webview.loadData(getString(R.string.register_deal_content), "text/html; charset=UTF-8", null); // 文本
		}
	}

}
