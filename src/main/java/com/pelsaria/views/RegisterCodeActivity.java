/*
 * The second step of the flow: the user types the received verification code, which is sent to the
 * server for checking. When the server reports success, SettingLoginPasswordActivity opens.
 * initData reads phone_num and is_regiester_type from the launching intent. It also stores the
 * phone locally under phone_num_reg, the key SettingLoginPasswordActivity reads it from. A MyCount
 * timer is started in onCreate, updates the resend label every second for sixty seconds, and is
 * cancelled in onDestroy. The request uses the same envelope as the send-code step: msgDetail plus
 * a function code, DES-encrypted into data and posted asynchronously.
 */
package com.pelsaria.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;

import java.io.IOException;

import org.json.JSONObject;

public class RegisterCodeActivity extends BaseActivity {
	private EditText etCode;
	private Button btnRegister;
	private Context context;
	private View registerView;
	private TextView tvFrom;
	private String phone;
	/**
	 * 2 means registration and 1 means password recovery. It stays 0 when the intent carries no
	 * phone, which is then treated like recovery for the title.
	 */
	private int isRegister;
	private TextView tvDownCount;
	private MyCount myCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_register_code);
		initView();
		initData();
		addLisener();
		// Runs 60000 ms in total with a tick every 1000 ms.
		myCount = new MyCount(60000, 1000);//第一个参数是获取验证码的时间，第二参数是显示倒计时的速度。1000=1秒
		myCount.start();//计时开始
	}

	private void initView() {
		tvFrom = (TextView) findViewById(R.id.from_phone);
		etCode = (EditText) findViewById(R.id.register_code);
		btnRegister = (Button) findViewById(R.id.doRegister);
		registerView = findViewById(R.id.register_message);
		tvDownCount = (TextView) findViewById(R.id.get_code_again);
	}

	private void initData() {
		setTitle(getString(R.string.get_code));
		Intent inten = getIntent();
		Bundle bundle = inten.getExtras();
		// Without extras or with an empty phone_num, nothing is read or saved, so phone stays null
		// and isRegister stays 0.
		if (bundle != null && !TextUtils.isEmpty(bundle.getString("phone_num"))) {
			tvFrom.setText(String.format(getString(R.string.from_custom_code),
					bundle.getString("phone_num")));
			phone = bundle.getString("phone_num");
			isRegister = bundle.getInt("is_regiester_type");
			// Saved so the password screen can find the account later, since the phone is not
			// passed in its intent.
			LocalInfoUtil.saveValue(context, "pelsaria", "phone_num_reg",
					bundle.getString("phone_num"));
		}
		// Any value other than 2, including the default 0, selects the forget-password title.
		if (isRegister == 2) {
			setTittle(getString(R.string.please_input_code));
		} else {
			setTittle(getString(R.string.forget_password));
		}
	}

	private void addLisener() {
		btnRegister.setOnClickListener(this);
		findViewById(R.id.register_tips).setOnClickListener(this);
		findViewById(R.id.close_tips).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.doRegister:
			Log.e(null, "1111111112");
			// Despite its name, checkPhone receives and validates the typed code.
			checkPhone(etCode.getEditableText().toString().trim());

			break;
		case R.id.close_tips:
			registerView.setVisibility(View.INVISIBLE);
			break;
		case R.id.register_tips:
			registerView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void checkPhone(String code) {

		// Only emptiness is checked here; format and length are left to the server.
		if (TextUtils.isEmpty(code)) {
			Toast.makeText(context, getString(R.string.please_input_code),
					Toast.LENGTH_SHORT).show();
		} else {
			checkCode(code);
		}
	}

	private void checkCode(final String code) {
		try {
			JSONObject detailParam = new JSONObject();
			// phone comes from initData and is null if the intent carried none.
			detailParam.put("cellPhoneNum", phone);
			detailParam.put("verificaCode", code);

			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", detailParam);
			requestParam.put("function", "40963"); // 验证验证码的接口
			Log.e(RegisterCodeActivity.class.getName(), "doGetCode()提交的表单是"
					+ requestParam.toString());
			JSONObject paramsPost = new JSONObject(); // 以传递data为参数
			// 用DES秘钥加密requestParam
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(),
					"YOUR_DES_KEY"));
			// Unlike the send-code screen, nothing is disabled while the request runs, so each tap
			// posts another request.
			OkHttpUtil.postAsyn("http://api.example/httpAdapter",
					new OkHttpUtil.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.net_connection_failed),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onResponse(String response) {
							try {
								Log.e(RegisterCodeActivity.class.getName(),
										"checkCode() onResponse 返回的加密数据："
												+ response);
								response = DesUtil.decrypt(response,
										"YOUR_DES_KEY");
								JSONObject jsonResposne = new JSONObject(
										response);
								Log.e(RegisterCodeActivity.class.getName(),
										"checkCode() onResponse 返回的解密数据："
												+ jsonResposne.toString());
								String functionNum = jsonResposne
										.getString("function");
								// As in the send-code step, a function value ending in 1 means the
								// code was accepted.
								if (functionNum.endsWith("1")) {
									Toast.makeText(RegisterCodeActivity.this,
											getString(R.string.valid_code_success),
											Toast.LENGTH_SHORT).show();
									Bundle bundel = new Bundle();
									// The mode is forwarded so the password screen picks the right
									// texts and success path. The phone itself travels through
									// local storage instead.
									bundel.putInt("is_regiester_type",
											isRegister);// 1 = 找回密码，2 = 注册
									openActivity(SettingLoginPasswordActivity.class, bundel, 0);
								} else {
									// Chinese locales show the server's resultInfor text; others
									// get a fixed English message.
									if (getResources().getConfiguration().locale
											.getCountry().equals("CN")) {
										Toast
												.makeText(
														RegisterCodeActivity.this,
														"" + jsonResposne.getJSONObject("msgDetail")
														.getString("resultInfor"),
														Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
														RegisterCodeActivity.this,
														"Validation failure ", Toast.LENGTH_SHORT)
														.show();
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}, paramsPost);
		} catch (Exception e1) {
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling before teardown stops onTick from writing to the label after the activity is
		// gone.
		myCount.cancel();
		super.onDestroy();
	}

	/**
	 * An inner class that writes to the outer activity's tvDownCount on each tick and when
	 * finished.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {//millisInFuture总计时长  countDownInterval表示时间间隔(单位毫秒)
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {//表示按照计时间隔(countDownInterval)调用一次，次参数为距离终结时间的时间长度
			// Whole seconds are obtained by integer division; with 45500 ms left, the label shows
			// the text followed by (45).
			tvDownCount.setText(getString(R.string.get_code_again) + "("
					+ millisUntilFinished / 1000 + ")");

		}

		@Override
		public void onFinish() {//表示计时正常完成后调用
			// Restores the label without a count once the 60 seconds have elapsed.
			tvDownCount.setText(getString(R.string.get_code_again));
		}
	}

}
