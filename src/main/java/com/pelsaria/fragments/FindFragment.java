/*
 * Shows the site from pelsaria_url in a WebView inside MenuActivity and drives the activity's
 * loading indicator through its handler. SHOW_LOADING is sent once the load is issued, and
 * DISMISS_LOADING when a page finishes or the fragment pauses. onPause swaps the page for
 * about:blank, and onResume reloads the site only when that blank page is still current.
 */
package com.pelsaria.fragments;

import android.graphics.Bitmap;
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
import com.pelsaria.views.MenuActivity;

/**
 * @ClassName： FindFragment 
 * @Description: 发现
 */
public class FindFragment  extends BaseFragment {
	
	private View parentView;
    private ResideMenu resideMenu;
    private WebView webview;
    
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_find, container, false);
		
        initViews();
        addLisener();
        return parentView;
    }
	
	
	private void initViews() {
		MenuActivity parentActivity = (MenuActivity) getActivity();
        resideMenu = parentActivity.getResideMenu();
        TextView tvTittle = (TextView) resideMenu.findViewById(R.id.nav_tittle);
    	resideMenu.findViewById(R.id.delete).setVisibility(View.GONE);
        tvTittle.setText(getString(R.string.find));
        
        
        // The WebView comes from this fragment's own layout, unlike the title views, which belong
        // to the activity's ResideMenu.
        webview = (WebView) parentView.findViewById(R.id.webview);
        //得到设置属性
        WebSettings ws = webview.getSettings();
        //设置WebView属性，运行执行js脚本
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        //设置可以支持缩放 
        ws.setSupportZoom(true); 
        //设置是否出现缩放工具
        ws.setBuiltInZoomControls(true); 

        //自适应屏幕
        ws.setUseWideViewPort(true);
        // This second layout-algorithm call replaces the NARROW_COLUMNS value set above, so
        // SINGLE_COLUMN is the one in effect.
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setLoadWithOverviewMode(true);
        
        webview.loadUrl(getString(R.string.pelsaria_url));
        
        // After this, the indicator is cleared only by onPageFinished or by onPause.
        if ((MenuActivity) getActivity() != null) {
        	((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.SHOW_LOADING);
		}
        
        //设置即使用WebView类去处理事物，不使用默认的浏览器 
        webview.setWebViewClient(new WebViewClient() {
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		Log.w("dyc", "-onPageStarted----------" + getString(R.string.pelsaria_url));
        		super.onPageStarted(view, url, favicon);
        	}
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		// getActivity is null once the fragment is detached, so a page that finishes late
        		// does not touch the handler.
        		if ((MenuActivity) getActivity() != null) {
                	((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
        		}
        		super.onPageFinished(view, url);
        	}
        });
	}
	
	

	
	private void addLisener() {
		
	}
	
	/**
	 * 当Activity不可见的时候停止刷新WebView，节约资源
	 */
	@Override
	public void onPause() {
		if (webview != null) {
			((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
			// Loading about:blank stops the site while the fragment is paused. The indicator is
			// dismissed here too, so it does not stay up over a paused screen.
			webview.loadUrl("about:blank");
			webview.removeAllViews();
        }
		super.onPause();
	}

	/**
	 * Reloads the page that onPause blanked
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Only a page blanked by onPause is reloaded; on the first resume the site URL is current,
		// so it is not loaded twice.
		if (webview != null && "about:blank".equals(webview.getUrl())) {
			webview.loadUrl(getString(R.string.pelsaria_url));
		}
	}
	
}
