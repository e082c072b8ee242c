/*
 * The final step of the flow: the user enters a new password twice, and after local checks it is
 * sent to the server as the password for a locally stored phone number. The mode comes from
 * is_regiester_type and decides the texts and what happens on success. checkParams validates the
 * input, then calls doRegister on a Chinese locale and abroadRegister otherwise. The two request
 * methods differ only in the function code they send. On success, modes 1 and 2 return to
 * LoginActivity, while any other mode saves the password locally and closes this screen.
 */
package com.pelsaria.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.bean.User;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;

import org.json.JSONObject;

import java.util.List;

public class SettingLoginPasswordActivity extends BaseActivity {
	private EditText etPassword;
	private EditText etPasswordRepeat;
	private Button btnOk;
	private Context context;
	private String phone;
	/**
	 * Chosen in initView from the intent, and read again inside the network callbacks to choose
	 * the success path.
	 */
	private int isRegister = 0;// 1 = 找回密码，2 = 注册，3 = 修改密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settiig_password);
		context = this;
		initView();
		addlisener();
	}

	private void initView() {
		etPassword = (EditText) findViewById(R.id.etpassword);
		etPasswordRepeat = (EditText) findViewById(R.id.sure_password);
		btnOk = (Button) findViewById(R.id.done_register);
		// The default account is the one stored by the code screen; only mode 3 replaces it below.
		phone = LocalInfoUtil.getValueFromSP(SettingLoginPasswordActivity.this,
				"pelsaria", "phone_num_reg"); // 注册手机号码
		// With the extra absent, the mode defaults to 1. A sender that passes 0 gets 0, which
		// matches neither branch here and falls into the last branch of the success callbacks.
		isRegister = getIntent().getIntExtra("is_regiester_type", 1);
		// Mode 2 matches neither branch, so it keeps the layout's default button text and title.
		if (isRegister == 1) {
			btnOk.setText(getString(R.string.sure));
			setTittle(getString(R.string.set_password));
		} else if (isRegister == 3) {
			// Mode 3 reads the phone from a different key.
			phone = LocalInfoUtil.getValueFromSP(SettingLoginPasswordActivity.this,
					"pelsaria", "phone_num"); // 设置密码手机号码
			btnOk.setText(getString(R.string.over));
			setTittle(getString(R.string.update_password));
		}
	}

	private void addlisener() {
		findViewById(R.id.done_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.done_register:
			checkParams(etPassword.getEditableText().toString().trim(),
					etPasswordRepeat.getEditableText().toString().trim());
			break;
		default:
			break;
		}
	}

	/**
	 * The checks run in a fixed order and stop at the first failure: first field empty, second
	 * field empty, either shorter than 6, either longer than 32, then mismatch. For example, abc
	 * and abcdef trigger the too-short toast before the mismatch check is reached. Lengths 6 to 32
	 * inclusive pass, counted after trimming.
	 */
	private void checkParams(String password, String secondPassword) {
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(context,
					getString(R.string.please_input_password), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(secondPassword)) {
			Toast
					.makeText(context, getString(R.string.please_input_sure_password),
							Toast.LENGTH_SHORT).show();
		} else if (password.length() < 6 || secondPassword.length() < 6) {
			Toast
					.makeText(context, getString(R.string.password_max_six),
							Toast.LENGTH_SHORT).show();
		} else if (password.length() > 32 || secondPassword.length() > 32) {
			Toast
					.makeText(context,
							getString(R.string.password_max_thirty_two), Toast.LENGTH_SHORT)
					.show();
		} else if (!password.equals(secondPassword)) {
			Toast
					.makeText(context,
							getString(R.string.twice_input_password_not_same),
							Toast.LENGTH_SHORT).show();
		} else {
			// Only the locale country decides which request method runs; the mode does not.
			if (!getResources().getConfiguration().locale.getCountry().equals(
					"CN")) {
				abroadRegister(password);
			} else {
				doRegister(password);// 正式注册 && 重置密码
			}
		}
	}

	private void doRegister(String password) {
		try {
			Log.d("phone=", phone);
			JSONObject detailParam = new JSONObject();
			// The stored phone number is sent as the account name.
			detailParam.put("accountName", phone);// 注册的手机号作为用户名
			detailParam.put("accountPwd", password);
			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", detailParam);
			// This function code is what separates this request from the one in abroadRegister.
			requestParam.put("function", "40964");
			JSONObject paramsPost = new JSONObject();
			// As in the other steps, the whole request is DES-encrypted into a single data field.
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(),
					"YOUR_DES_KEY"));
			OkHttpUtil.postAsyn("http://api.example/httpAdapter",
					new OkHttpUtil.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {
							// A network failure only shows a toast; the user can tap the button
							// again to retry.
							Toast.makeText(getApplicationContext(),
									getString(R.string.net_connection_failed),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onResponse(String response) {
							try {
								Log.e(SettingLoginPasswordActivity.class.getName(),
										"doRegister() onResponse 返回的加密数据："
												+ response);
								response = DesUtil.decrypt(response,
										"YOUR_DES_KEY");
								JSONObject jsonResposne = new JSONObject(
										response);
								Log.e(SettingLoginPasswordActivity.class.getName(),
										"doRegister() onResponse 返回的解密数据："
												+ jsonResposne.toString());
								String functionNum = jsonResposne
										.getString("function");
								// A function value ending in 1 means success. Any other ending, or
								// a decrypt or parse failure, leaves the screen as it is with no
								// message.
								if (functionNum.endsWith("1")) {
									Log.d("isRegister", isRegister + "");
									if (isRegister == 1) {
										// CLEAR_TOP means that if LoginActivity is already in the
										// back stack, the activities above it, such as this flow's
										// screens, are closed.
										Intent intent = new Intent(context,
												LoginActivity.class);
										intent
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										Toast.makeText(context, getString(R.string.password_reset_success), Toast.LENGTH_SHORT).show();
									} else if (isRegister == 2) {
										Intent intent = new Intent(context,
												LoginActivity.class);
										intent
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										// For registration, non-Chinese locales show date_success
										// and Chinese locales show register_success.
										if (!getResources().getConfiguration().locale.getCountry().equals("CN")) {
											Toast
													.makeText(
															context,
															getString(R.string.date_success),
															Toast.LENGTH_SHORT)
													.show();
										} else {
										Toast
												.makeText(
														context,
														getString(R.string.register_success),
														Toast.LENGTH_SHORT)
												.show();
										}
									} else {
										// Any mode other than 1 or 2 updates the locally saved
										// password before closing, so stored credentials match the
										// new one.
										savePassword(password);
										finish();
										Toast
												.makeText(context,
														getString(R.string.upload_success), Toast.LENGTH_SHORT)
												.show();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}, paramsPost);
		} catch (Exception e1) {
		}
	}

	private void abroadRegister(String password) {
		try {
			Log.d("phone=", phone);
			JSONObject detailParam = new JSONObject();
			detailParam.put("accountName", phone);// 注册的手机号作为用户名
			detailParam.put("accountPwd", password);

			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", detailParam);
			// The request and callback are the same as in doRegister apart from this function
			// code.
			requestParam.put("function", "40975");
			JSONObject paramsPost = new JSONObject();
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(),
					"YOUR_DES_KEY"));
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
								Log.e(SettingLoginPasswordActivity.class.getName(),
										"abroadRegister() onResponse 返回的加密数据："
												+ response);
								response = DesUtil.decrypt(response,
										"YOUR_DES_KEY");
								JSONObject jsonResposne = new JSONObject(
										response);
								Log.e(SettingLoginPasswordActivity.class.getName(),
										"abroadRegister() onResponse 返回的解密数据："
												+ jsonResposne.toString());
								String functionNum = jsonResposne
										.getString("function");
								if (functionNum.endsWith("1")) {
									Log.d("isRegister", isRegister + "");
									if (isRegister == 1) {
										Intent intent = new Intent(context,
												LoginActivity.class);
										intent
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										Toast.makeText(context, getString(R.string.password_reset_success), Toast.LENGTH_SHORT).show();
									} else if (isRegister == 2) {
										Intent intent = new Intent(context,
												LoginActivity.class);
										intent
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
										if (!getResources().getConfiguration().locale.getCountry().equals("CN")) {
											Toast
													.makeText(
															context,
															getString(R.string.date_success),
															Toast.LENGTH_SHORT)
													.show();
										} else {
										Toast
												.makeText(
														context,
														getString(R.string.register_success),
														Toast.LENGTH_SHORT)
												.show();
										}
									} else {
										savePassword(password);
										finish();
										Toast
												.makeText(context,
														getString(R.string.upload_success), Toast.LENGTH_SHORT)
												.show();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}, paramsPost);
		} catch (Exception e1) {
		}
	}

	// 新密码也存入登录过的账号
	private void savePassword(String password) {
		// Stores the password under a single key, then changes it on every saved user whose id
		// equals phone. The whole list is written back, even when no user matched.
		LocalInfoUtil.saveValue(context, "pelsaria", "pwd", password);
		List<User> users = LocalInfoUtil.getUser(context);
		for (User user : users) {
			if (user.getId().equals(phone)) {
				user.setPwd(password);
			}
		}
		LocalInfoUtil.saveUser(context, users);
	}
}
