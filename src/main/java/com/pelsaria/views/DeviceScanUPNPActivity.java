/*
 * Shows a device's web HMI page full screen in the activity_device_scan_upnp layout and sizes that
 * layout so the page keeps the device screen's proportions. onCreate reads the Device and network
 * type from the intent and configures the WebView. initView then loads the device's LAN address or
 * a remote host derived from its credentials. Next the device resolution and the phone display
 * size are found, and all four values go to adjustLayout, which changes nothing if any is zero.
 */
package com.pelsaria.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.pelsaria.R;
import com.pelsaria.bean.Device;
import com.pelsaria.tools.DesUtil;

public class DeviceScanUPNPActivity extends BaseActivity{
		private View webViewView;
		private View headerView;
		private Device device;
		private View loadView;
		private WebView webview;
		/**
		 * Only 160 (0xa0) takes the LAN branch in initView; every other value, including 0 when
		 * the extra is missing, goes remote.
		 */
		private int nettype; //网络类型，0xa0 为内网
		
		/**
		 * These pixel sizes stay 0 until the resolution methods run, and any 0 disables
		 * adjustLayout.
		 */
		private int nProjectWidth, nProjectHeight; // 逻辑分辨率
		private int nPhoneWidth, nPhoneHeight; // 实际物理分辨率

		/**
		 * Only arg2 equal to 0 triggers onBackPressed. super.dispatchMessage is not called, so
		 * posted Runnables never run; their messages have arg2 0 and so close the screen as well.
		 */
		@SuppressLint("HandlerLeak")
		Handler handler = new Handler(){
			public void dispatchMessage(Message msg) {
				if(msg.arg2==0){
					onBackPressed();
				}
		};
		};
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This must precede setContentView, or the window feature request is rejected.
			requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			setContentView(R.layout.activity_device_scan_upnp);
			// initData supplies device and nettype to initView and getProjectResolution; the size
			// calls must come after its zeroing and before adjustLayout.
			initData();
			initView();
			
			this.getProjectResolution();
		    this.getPhoneResolution();
		    this.adjustLayout(nPhoneWidth, nPhoneHeight, nProjectWidth, nProjectHeight);
		}


		private void initData() {
			Intent intent = this.getIntent();
			Bundle bundle = intent.getExtras();
			// Without a device extra, device stays null, nettype stays 0 and no page is loaded.
			if(bundle!=null && bundle.getSerializable("device")!=null){
				device = (Device) bundle.getSerializable("device");
				nettype = bundle.getInt("nettype");
			}
			// Zero marks an unknown size, which adjustLayout treats as "do not adjust".
			nProjectWidth = 0;
   		    nProjectHeight = 0;
   		    nPhoneWidth = 0;
   		    nPhoneHeight = 0;
		}
		
		@SuppressLint("NewApi")
		private void getPhoneResolution()
		{
			Point phoneSize = new Point();
			WindowManager windowManager= this.getWindowManager();
		    Display display = windowManager.getDefaultDisplay();
			// Pixel size of the usable display in its current orientation.
			display.getSize(phoneSize);
		    this.nPhoneWidth = phoneSize.x;
			this.nPhoneHeight = phoneSize.y;
		}
		
		private void getProjectResolution()
		{
			String[] resolutions;
			
			// Lcd holds "width,height", e.g. "1024,600" yields 1024 and 600; a non-numeric or
			// space-padded part throws NumberFormatException, uncaught here.
			if(device.getLcd()!=null && !"".equals(device.getLcd()))
			{
				resolutions = device.getLcd().split(",");
				if((resolutions != null) && (resolutions.length == 2) )
				{
					nProjectWidth = Integer.valueOf(resolutions[0]);
			    	nProjectHeight = Integer.valueOf(resolutions[1]);
				}
				else
				{
					// Fallback when Lcd does not give two parts: substring checks in order, first
					// match wins, and no match keeps both sizes at 0.
					if(device.getDeviceType().indexOf("8070")!=-1 || device.getDeviceType().indexOf("8102") !=-1) {
			    		nProjectWidth = 800;
			    		nProjectHeight = 480;
				    }else if(device.getDeviceType().indexOf("8104")!=-1){
				    	nProjectWidth = 800;
			    		nProjectHeight = 600;
				    }else if(device.getDeviceType().indexOf("8150")!=-1){
				    	nProjectWidth = 1024;
			    		nProjectHeight = 768;
				    }else if(device.getDeviceType().indexOf("9070")!=-1){
				    	nProjectWidth = 1024;
			    		nProjectHeight = 600;
				    }else if(device.getDeviceType().indexOf("9120")!=-1||device.getDeviceType().indexOf("9150")!=-1){
				    	nProjectWidth = 1920;
			    		nProjectHeight = 1080;
				    }
				}
			}
			else
			{
			   // Empty or null Lcd uses the same device-type table with identical results.
			   if(device.getDeviceType().indexOf("8070")!=-1 || device.getDeviceType().indexOf("8102") !=-1) {
		    		nProjectWidth = 800;
		    		nProjectHeight = 480;
			    }else if(device.getDeviceType().indexOf("8104")!=-1){
			    	nProjectWidth = 800;
		    		nProjectHeight = 600;
			    }else if(device.getDeviceType().indexOf("8150")!=-1){
			    	nProjectWidth = 1024;
		    		nProjectHeight = 768;
			    }else if(device.getDeviceType().indexOf("9070")!=-1){
			    	nProjectWidth = 1024;
		    		nProjectHeight = 600;
			    }else if(device.getDeviceType().indexOf("9120")!=-1||device.getDeviceType().indexOf("9150")!=-1){
			    	nProjectWidth = 1920;
		    		nProjectHeight = 1080;
			    }
			}
		}
		
		private void adjustLayout(int phoneX, int phoneY, int projectX, int projectY)
		{
			this.headerView = this.findViewById(R.id.header);	
			// The header must exist in the layout, since its params are fetched before the zero
			// check returns.
			RelativeLayout.LayoutParams lph = (RelativeLayout.LayoutParams)headerView.getLayoutParams();
			if((phoneX == 0) || (phoneY == 0) || (projectX == 0) || (projectY == 0)) // 获取信息不全，不做调整
				return;
		    // Width the page needs at full phone height keeping the device ratio, with integer
		    // truncation. Example: phone 2560x1440, device 1920x1080 gives 1920*1440/1080 = 2560,
		    // so balanceX is 0 and the else branch runs.
		    int balanceX = phoneX - projectX * phoneY / projectY;	 //计算竖屏X轴方向剩余大小
			if(balanceX > 0)
			{	
				// Positive spare width is given to the header so the remaining area matches the
				// device ratio.
				lph.width = balanceX;
				this.headerView.setLayoutParams(lph);
			}
		    else
		    {	
		    	// Here the WebView height becomes (phone width minus header width) times projectY
		    	// / projectX. Example: phone 1080x1920 with device 1024x768 sets the height to
		    	// (1080 - header width) * 768 / 1024.
		    	this.webViewView = this.findViewById(R.id.webview);
		    	RelativeLayout.LayoutParams lpweb = (RelativeLayout.LayoutParams)this.webViewView.getLayoutParams();
		    	lpweb.height = (phoneX - lph.width) * projectY / projectX;
		    	this.webViewView.setLayoutParams(lpweb);
		    }
		}
		@SuppressLint("SetJavaScriptEnabled")
		private void initView() {
		 	webview = (WebView) findViewById(R.id.webview);
			loadView = findViewById(R.id.progress);
			
			WebSettings ws = webview.getSettings();
			// Because setLayoutAlgorithm is called last with SINGLE_COLUMN, that is the algorithm
			// in effect.
			ws.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
			ws.setLoadWithOverviewMode(true);// 自适应屏幕
			ws.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
			ws.setJavaScriptEnabled(true);
			ws.setDomStorageEnabled(true);
			ws.setSupportZoom(true);
			ws.setBuiltInZoomControls(true);
			ws.setUseWideViewPort(true);
			ws.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
			ws.setLoadWithOverviewMode(true);
			
			if(device != null) {
				setTittle(device.getDeviceType());
				// LAN access loads the device's IP directly over HTTP and shows the progress view
				// until the client below hides it.
				if(160 == nettype){  //内网
					webview.loadUrl("http://" + device.getIpLan()); 
					Log.d("内网加载","。。。。。。。。");
					loadView.setVisibility(View.VISIBLE);
				}else{                               //外网
			   	    Log.d("外网加载","。。。。。。。。");
					// Remote access builds the host from the DesUtil.getMD5 result of device code,
					// user password and a fixed suffix, on port 9999; "1" selects the first
					// domain, any other or null country type the second.
					if(null != device.getCountryType()){
						if("1".equals(device.getCountryType())){
			              webview.loadUrl("http://"+DesUtil.getMD5(device.getDeviceCode()+device.getUserPwd()+"acme")+".hmi.acme-cloud.example:9999/");
			              loadView.setVisibility(View.VISIBLE);
						}else{
			              webview.loadUrl("http://"+DesUtil.getMD5(device.getDeviceCode()+device.getUserPwd()+"acme")+".hmi.acme.example:9999/");
						  loadView.setVisibility(View.VISIBLE);
						}
					}else{
						webview.loadUrl("http://"+DesUtil.getMD5(device.getDeviceCode()+device.getUserPwd()+"acme")+".hmi.acme.example:9999/");
						loadView.setVisibility(View.VISIBLE);
					}		
				}
				// The progress view is hidden when the page finishes or reports an error;
				// onPageStarted only defers to the default.
				webview.setWebViewClient(new WebViewClient(){
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
					}
					public void onPageFinished(WebView view, String url) {
						loadView.setVisibility(View.GONE);
					}
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						loadView.setVisibility(View.GONE);
					}
				});
				}
				// Set regardless of device, so a null device can be handed to
				// DeviceDetailActivity.
				findViewById(R.id.detail).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("device", device);
						openActivity(DeviceDetailActivity.class, bundle, 0);
					}
				});
					
			}

		@Override
		public void onBackPressed() {
			// Destroys the WebView before finishing so it is released with the screen; finish, not
			// super.onBackPressed, closes the activity.
			WebView webview = (WebView) findViewById(R.id.webview);
			if(webview!= null){
				webview.destroy();
			}
			this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
		}
}
