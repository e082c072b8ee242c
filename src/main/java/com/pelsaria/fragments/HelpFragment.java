/*
 * Shows the help screen with two tabs: a local expandable list of help text and an online help
 * page in a WebView. initViews binds the views, initData configures the WebView and fills the
 * list, and addLisener wires the tab buttons and page callbacks. The three must run in that order
 * because each uses fields set by the one before. clickNormal and clickOnline switch which view is
 * visible and swap the button backgrounds, and only clickOnline loads the online page.
 */
package com.pelsaria.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenu;
import com.pelsaria.R;
import com.pelsaria.views.MenuActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName： HelpFragment 
 * @Description: 帮助
 */
public class HelpFragment extends BaseFragment {
	
	private View parentView;
    private ResideMenu resideMenu;
    private Button btnNormal, btnOnline;
    private ExpandableListView expandList;//普通页面
	/**
	 * Bound in initData rather than initViews, so addLisener depends on initData having run first.
	 */
	private WebView webView;// 在线帮助
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_help, container, false);
		initViews();
		initData();
        addLisener();
        return parentView;
	}
	
	
	private void initViews() {
		MenuActivity parentActivity = (MenuActivity) getActivity();
        resideMenu = parentActivity.getResideMenu();
        TextView tvTittle = (TextView) resideMenu.findViewById(R.id.nav_tittle);
        tvTittle.setText(getString(R.string.help));
        resideMenu.findViewById(R.id.delete).setVisibility(View.GONE);
        btnNormal = (Button) parentView.findViewById(R.id.help_normal);
		btnOnline = (Button) parentView.findViewById(R.id.help_online);
        
        
        expandList = (ExpandableListView) parentView.findViewById(R.id.expandlist);
		// Passing null removes the default expand indicator; initListData expands every group
		// anyway.
		expandList.setGroupIndicator(null);  //去掉箭头
	}
	
	
	private void initData() {
		webView = (WebView) parentView.findViewById(R.id.webview);
		
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
	    ws.setSupportZoom(true); //可以缩放
	    ws.setBuiltInZoomControls(true); //扩大比例的缩放
	    ws.setUseWideViewPort(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setLoadWithOverviewMode(true);
        // The indicator is dismissed at once because no page loads until the online tab is chosen.
        if ((MenuActivity) getActivity() != null) {
        	((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
		}
        initListData();
	}
	
	
	private void addLisener() {
		
		btnNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 普通帮助
				clickNormal();
			}
		});
		
		btnOnline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 在线帮助
				clickOnline();
			}
		});
		
		// Unlike FindFragment, this fragment shows the indicator from onPageStarted, so each load
		// started by clickOnline raises it and then clears it.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if ((MenuActivity) getActivity() != null) {
		        	((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.SHOW_LOADING);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if ((MenuActivity) getActivity() != null) {
		        	((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
				}
				super.onPageFinished(view, url);
			}
		});
	}
	
	
	/**
	 * 普通帮助
	 */
	private void clickNormal(){
		// The dark background marks the selected tab; clickOnline applies the reverse pair.
		btnNormal.setBackgroundResource(R.drawable.timer_bg_dark);
		btnOnline.setBackgroundResource(R.drawable.timer_bg_light);
		expandList.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the hidden view's space in the layout.
		webView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 在线帮助
	 */
	private void clickOnline(){
		btnNormal.setBackgroundResource(R.drawable.timer_bg_light);
		btnOnline.setBackgroundResource(R.drawable.timer_bg_dark);
		expandList.setVisibility(View.INVISIBLE);
		webView.setVisibility(View.VISIBLE);
		// loadUrl is issued on every click of the online tab, even when the page is already
		// showing.
		webView.loadUrl(getString(R.string.pelsaria_help_url));
	}
	


	/**
	 * Builds parallel lists for SimpleExpandableListAdapter: gruops.get(i) is a header map under
	 * the key "group", and childs.get(i) is that group's list of maps under the key "child". These
	 * keys must match the from arrays passed to the adapter.
	 */
	private void initListData() {
		//初始化组数据
		Map<String,String> title_1=new HashMap<String, String>();
		Map<String,String> title_2=new HashMap<String, String>();
		title_1.put("group",getString(R.string.What_is_Remote_mode));
		title_2.put("group",getString(R.string.How_to_setting_Romete_mode));
		
		List<Map<String,String>> gruops=new ArrayList<Map<String,String>>();
		gruops.add(title_1);
		gruops.add(title_2);
		
		
		//添加第一组的子数据
		Map<String,String> content_1=new HashMap<String,String>();
		Map<String,String> content_2=new HashMap<String,String>();
		content_1.put("child", getString(R.string.Help_document_one));
		content_2.put("child", getString(R.string.Help_document_two));
		List<Map<String,String>> childs_1=new ArrayList<Map<String,String>>();
		childs_1.add(content_1);
		childs_1.add(content_2);
		
		//添加第二组的子数据
		Map<String,String> content_3=new HashMap<String,String>();
		Map<String,String> content_4=new HashMap<String,String>();
		// The second group reuses the same two help strings as the first, so both groups show
		// identical children.
		content_3.put("child", getString(R.string.Help_document_one));
		content_4.put("child", getString(R.string.Help_document_two));
		List<Map<String,String>> childs_2=new ArrayList<Map<String,String>>();
		childs_2.add(content_3);
		childs_2.add(content_4);
		
		
		//将每一组内的数据添加到子项组数据中
		List<List<Map<String,String>>> childs=new ArrayList<List<Map<String,String>>>();
		childs.add(childs_1);
		childs.add(childs_2);
		
		
		//初始化适配器
		SimpleExpandableListAdapter sela=new SimpleExpandableListAdapter(
				getActivity(), 
				gruops, 
				R.layout.expand_list_group, 
				new String[]{"group"}, 
				new int[]{R.id.textGroup}, 
				childs, 
				R.layout.expand_list_child, 
				new String[]{"child"}, 
				new int[]{R.id.textChild});
		expandList.setAdapter(sela);
		
		//展开所有的组
		int groupCount = expandList.getCount();
		for (int i = 0; i < groupCount; i++) {
			expandList.expandGroup(i);
		}
	}
	
	
	/**
	 * 当Activity不可见的时候停止刷新WebView，节约资源
	 */
	@Override
	public void onPause() {
		if (webView != null) {
			((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
			// This blanks the WebView like FindFragment does, but there is no onResume reload, so
			// the online tab stays blank until clickOnline runs again.
			webView.loadUrl("about:blank");
			webView.removeAllViews();
        }
		super.onPause();
	}
	
}
