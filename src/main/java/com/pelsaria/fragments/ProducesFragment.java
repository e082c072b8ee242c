/*
 * Shows a product page in a WebView hosted by MenuActivity. The page runs with JavaScript, DOM
 * storage, a MyWebChromeClient and a JavaScriptObject bridge exposed as "myObj". The URL carries
 * the stored phone number as accountName, a trade value chosen from countrytype and the locale
 * country, and the current time. The host's loading indicator is shown after loadUrl and dismissed
 * when a page finishes. The host can call onKeyDown to learn whether the web view used a back
 * press for its own history.
 */
package com.pelsaria.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.pelsaria.R;
import com.pelsaria.tools.JavaScriptObject;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.MyWebChromeClient;
import com.pelsaria.views.MenuActivity;

import java.util.Date;

@SuppressLint("SetJavaScriptEnabled")
public class ProducesFragment extends BaseFragment {
	private View parentView;
	private ResideMenu resideMenu;
	private Context context;
	private WebView webview;
	private String codename;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_products, container,
				false);
		initViews();
		addLisener();
		Log.d("ProducesFragment=","onCreateView");
		return parentView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		MenuActivity parentActivity = (MenuActivity) getActivity();
		if (parentActivity != null) {
			parentActivity.myHandler
					.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
		}
		resideMenu = parentActivity.getResideMenu();
		context = getActivity();
		TextView tvTittle = (TextView) resideMenu.findViewById(R.id.nav_tittle);
		resideMenu.findViewById(R.id.delete).setVisibility(View.GONE);
		tvTittle.setText(getString(R.string.products));
		webview = (WebView) parentView.findViewById(R.id.webview);
		WebSettings ws = webview.getSettings();
		// The later SINGLE_COLUMN call replaces this setting, so SINGLE_COLUMN is the layout that
		// takes effect.
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		ws.setLoadWithOverviewMode(true);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.getSettings().setJavaScriptEnabled(true);
		String usertype=LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","countrytype");
		String systemlanguage = getResources().getConfiguration().locale.getCountry();
		MyWebChromeClient myWebChromeClient = new MyWebChromeClient(usertype,systemlanguage);
		webview.setWebChromeClient(myWebChromeClient);
		// A fully transparent background lets the fragment's own background show through the page.
		webview.setBackgroundColor(Color.argb(0, 0, 0, 0));
		webview.addJavascriptInterface(new JavaScriptObject(context), "myObj");
		// Kept in a field because onKeyDown rebuilds the start URL prefix from it.
		codename = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","phone_num");
		// trade=1 for mainland users and Taiwan locale, trade=2 otherwise
		if("0".equals(usertype)){
			webview.loadUrl("http://server.example/mobile/product.jsp?accountName=" + codename + "&accessType=0&trade=1&time=" + (new Date()).getTime());
		}else {
			if (systemlanguage.equals("TW")) {
				webview.loadUrl("http://server.example/mobile/product.jsp?accountName=" + codename + "&accessType=0&trade=1&time=" + (new Date()).getTime());
			} else {
				webview.loadUrl("http://server.example/mobile/product.jsp?accountName=" + codename + "&accessType=0&trade=2&time=" + (new Date()).getTime());
			}
		}
		// The indicator is raised after loading begins and is cleared by onPageFinished below.
		if ((MenuActivity) getActivity() != null) {
			((MenuActivity) getActivity()).myHandler
					.sendEmptyMessage(MenuActivity.SHOW_LOADING);
		}
		webview.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				if ((MenuActivity) getActivity() != null) {
					((MenuActivity) getActivity()).myHandler
							.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
				}
				super.onPageFinished(view, url);
			}
		});
	}

	private void addLisener() {

	}

	/**
	 * Returns true only when it navigated back. It returns false when there is no history or the
	 * current page is the start page, which lets the host handle the key instead.
	 */
	public boolean onKeyDown() {
		boolean flag = false;
		if (webview.canGoBack()) {
			// the start page's URL carries more parameters after the account name
			String url = webview.getUrl();
			// A null URL is treated like the start page, so no back navigation is attempted.
			if (url == null || url.startsWith(
					"http://server.example/mobile/product.jsp?accountName=" + codename + "&")) {
				flag = false;
			} else {
				webview.goBack();
				flag = true;
			}
		}
		return flag;
	}

}
