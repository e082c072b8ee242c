/*
 * Splash screen that sets a background from the pack value, then routes after 2 seconds. init
 * reads the first-run flag and schedules GO_GUIDE or GO_HOME on myHandler, whose handleMessage
 * calls goGuide or goHome. onDestroy drops pending messages so no jump fires after the screen is
 * gone. goHome picks the login or menu screen from the stored phone number and the auto_login
 * flag.
 */
package com.pelsaria.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pelsaria.R;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.PackUtils;

/**
 * 欢迎界面
 */
public class WelComeActivity extends BaseActivity {

	private static final int GO_HOME = 1000;// 跳转到主页面
	private static final int GO_GUIDE = 1001;// 跳转到新手导引页面
	// 延迟2秒
	private static final int TIME = 2000;
	private Context context;// 上下文
	private boolean isFirstIn = false;// 是否第一次进来

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activty_welcome);
		init();
	}
	
	
	/**
	 * 初始化
	 */
	private void init() {
		context = this;
		// Any pack value other than "pelsaria", null included, gets the welcome_to_my background.
		if(!"pelsaria".equals(PackUtils.getPackProperties())) {
			findViewById(R.id.welcome).setBackgroundResource(R.drawable.welcome_to_my);
		} else {
			findViewById(R.id.welcome).setBackgroundResource(R.drawable.welcome_to_wk);
		}

		// 读取是否第一次运行的标记
		isFirstIn = LocalInfoUtil.getBooleanValueFromSP(context, "navigation_pelsaria", "navigation");

		// 判断程序与第几次运行，如果是第一次运行则跳转到引导界面，否则跳转到主界面
		if (!isFirstIn) {
			// 2秒后跳转到主界面
			myHandler.sendEmptyMessageDelayed(GO_HOME, TIME);
		} else {
			myHandler.sendEmptyMessageDelayed(GO_GUIDE, TIME);
			//第一次进来标记为false
			LocalInfoUtil.saveValue(context, "navigation_pelsaria", "navigation", false);
		}

	}

	/**
	 * Handler:跳转不同页面
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// 离开欢迎界面后不再跳转
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 跳转到主界面
	 */
	private void goHome() {
		String code = LocalInfoUtil.getValueFromSP(context, "pelsaria", "phone_num");
		// The password is read only to log whether one is stored.
		String pwd = LocalInfoUtil.getValueFromSP(context, "pelsaria", "pwd");
		Log.e("welcomeactivity--->", "goHome() pwd saved=" + !TextUtils.isEmpty(pwd));
		boolean autoLogin = LocalInfoUtil.getBooleanValueFromSP(context, "pelsaria", "auto_login");
		// Without a stored phone number the user always goes to login, whatever auto_login says.
		if(TextUtils.isEmpty(code)) {//用户名为空
			openActivity(LoginActivity.class);
			finish();
		} else {
			Log.e("welcomeactivity--->", "goHome() 是否是自动登录" + autoLogin);
			// Auto-login goes straight to the menu; otherwise login is shown even though a phone
			// number is stored.
			if (autoLogin) {
				openActivity(MenuActivity.class);
			} else {
				openActivity(LoginActivity.class);
			}
			finish();
		}
	}

	/**
	 * 跳转到新手导引页
	 */
	private void goGuide() {
		openActivity(GuideActivity.class);
		finish();
	}
}
