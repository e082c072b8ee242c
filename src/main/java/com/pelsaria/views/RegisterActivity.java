/*
 * Lets a user enter a phone number or email and asks the server to send a verification code. When
 * the server reports success, it opens RegisterCodeActivity. onClick sends the register button to
 * checkPhone. checkPhone shows the progress panel and disables the button, then calls doGetCode.
 * doGetCode chooses the validation rule from the device locale's country. It wraps the fields in a
 * msgDetail object with a function code, DES-encrypts that into a data field and posts it
 * asynchronously. The validation failures and both network callbacks hide the panel through
 * myHandler and re-enable the button, undoing what checkPhone set.
 */
package com.pelsaria.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.tools.PackUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	private EditText etPhone;
	private Button btnRegister;
	private Context context;
	private LinearLayout llprogress;
	private View registerView;
	private TextView tvAgree;
	private CheckBox rbRead;

	/**
	 * Shows or hides the progress panel by message code: 1 shows it, 2 hides it, and any other
	 * code is ignored. It is built while the activity is constructed, so it handles messages on
	 * the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				llprogress.setVisibility(View.VISIBLE);
				break;
			case 2:
				llprogress.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_register);

		initView();
		addLisener();
	}

	private void initView() {
		etPhone = (EditText) findViewById(R.id.mobilenum);
		btnRegister = (Button) findViewById(R.id.doRegister);
		registerView = findViewById(R.id.register_message);
		rbRead = (CheckBox) findViewById(R.id.read_deal);
		tvAgree = (TextView) findViewById(R.id.look_deal);
		// Paint.setFlags replaces the whole flag set, so the underline becomes the only paint flag
		// on this text.
		tvAgree.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		llprogress = (LinearLayout) findViewById(R.id.progress);
		// The loading label is looked up inside the progress layout rather than the whole window.
		TextView tvProgress = (TextView) llprogress.findViewById(R.id.loading);
		tvProgress.setText(getString(R.string.loading));
		setTittle(getString(R.string.register));
	}

	private void addLisener() {
		// The activity itself is the listener for all four views, and onClick below dispatches on
		// the view id.
		btnRegister.setOnClickListener(this);
		tvAgree.setOnClickListener(this);
		findViewById(R.id.register_tips).setOnClickListener(this);
		findViewById(R.id.close_tips).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, and only then does this switch run.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.doRegister:
			// The value is trimmed before checking, so input that is only spaces counts as empty.
			checkPhone(etPhone.getEditableText().toString().trim());
			break;
		case R.id.look_deal:
			openActivity(ShowDealActivity.class);
			break;
		case R.id.close_tips:
			// INVISIBLE hides the tips panel but keeps its layout space.
			registerView.setVisibility(View.INVISIBLE);
			break;
		case R.id.register_tips:
			registerView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * The agreement box is checked before the field, so with the box unchecked the agreement toast
	 * appears even for empty input. Only when both checks pass are the panel shown and the button
	 * disabled. From then on, doGetCode and its callbacks are what restore them.
	 */
	private void checkPhone(String phone) {
		if (!rbRead.isChecked()) {
			Toast.makeText(context,
					getString(R.string.please_read_and_agree), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(phone)) {
			Toast.makeText(context, getString(R.string.please_input_phone),
					Toast.LENGTH_SHORT).show();
		} else {
			myHandler.sendEmptyMessage(1);
			btnRegister.setClickable(false);
			doGetCode(phone);
		}
	}

	/** 请求获取验证码的接口 */
	private void doGetCode(final String phone) {
		// Builds the send-code request. On a Chinese locale the input must be a mobile number and
		// userType is 0; otherwise it must be an email and userType is 1. A failed match undoes
		// checkPhone's UI changes and returns without any request.
		try {
			JSONObject jsonRegiste = new JSONObject();
			jsonRegiste.put("cellPhoneNum", phone);
			jsonRegiste.put("operaType", "1");// 注册
			// sendType is 0 when the package property equals one fixed value and 1 for every other
			// value.
			if("pelsaria".equals(PackUtils.getPackProperties())){
				jsonRegiste.put("sendType", "0");
			}else{
				jsonRegiste.put("sendType", "1");
			}
			// 国内，用手机号验证码
			if (getResources().getConfiguration().locale.getCountry().equals(
					"CN")) {
				// Accepts exactly 11 digits: a 3-digit prefix of 13x, 14x, 15x (except 154), 17x
				// or 18x, then 8 more digits. For example, 13812345678 matches, 15412345678 fails
				// on the prefix, and a 10-digit number fails on length.
				Pattern p = Pattern
						.compile("^((17[0-9])|(14[0-9])|(13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");// 国内验证手机号
				Matcher m = p.matcher(phone);
				boolean isNum = m.matches();
				if (isNum) {
					jsonRegiste.put("userType", "0");
				} else {
					// checkPhone already showed the panel and disabled the button, so both must be
					// reverted before returning.
					myHandler.sendEmptyMessage(2);
					btnRegister.setClickable(true);
					Toast
							.makeText(context,
									getString(R.string.please_input_right_phone),
									Toast.LENGTH_SHORT).show();
					return;
				}
				// 国外，用邮箱验证码
			} else {
				// The whole input must match: word characters and listed symbols, optionally
				// dot-separated, then @ and at least one dotted domain label. Input with no @, or
				// with no dot after the @, fails.
				Pattern p = Pattern
						.compile("[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?");// 邮箱验证
				Matcher m = p.matcher(phone);
				boolean isEmail = m.matches();
				if (isEmail) {
					jsonRegiste.put("userType", "1");
				} else {
					myHandler.sendEmptyMessage(2);
					btnRegister.setClickable(true);
					Toast
							.makeText(context,
									getString(R.string.please_input_right_email),
									Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// The server expects the fields nested under msgDetail, with a function code naming
			// the operation.
			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", jsonRegiste);
			requestParam.put("function", "40962");
			Log.e(RegisterActivity.class.getName(), "doGetCode()提交的表单是"
					+ requestParam.toString());
			// Only the encrypted form of the whole request travels, under the single key data.
			JSONObject paramsPost = new JSONObject(); // 以传递data为参数
			// 用DES秘钥加密requestParam
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(),
					"YOUR_DES_KEY"));
			// The request runs asynchronously. Each callback first hides the panel and re-enables
			// the button, so a new attempt is possible whatever the outcome.
			OkHttpUtil.postAsyn("http://api.example/httpAdapter",
					new OkHttpUtil.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {
							myHandler.sendEmptyMessage(2);
							btnRegister.setClickable(true);
							Toast.makeText(getApplicationContext(),
									getString(R.string.net_connection_failed),
									Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onResponse(String response) {
							myHandler.sendEmptyMessage(2);
							btnRegister.setClickable(true);
							try {
								Log.e(RegisterActivity.class.getName(),
										"doGetCode() onResponse 返回的加密数据："
												+ response);
								// The reply is DES-decrypted with the same key before it is parsed
								// as JSON. Any parse or decrypt failure lands in the catch blocks
								// below and shows nothing to the user.
								response = DesUtil.decrypt(response,
										"YOUR_DES_KEY");
								JSONObject jsonResposne = new JSONObject(
										response);
								Log.e(RegisterActivity.class.getName(),
										"doGetCode() onResponse 返回的解密数据："
												+ jsonResposne.toString());
								// Success is judged only by the returned function value ending in
								// 1. Any other ending shows the server's msgDetail.resultInfor
								// text instead.
								String functionNum = jsonResposne
										.getString("function");
								if (functionNum.endsWith("1")) {
									Toast.makeText(RegisterActivity.this,
											getString(R.string.get_code_success),
											Toast.LENGTH_SHORT).show();
									Bundle bundle = new Bundle();
									// RegisterCodeActivity reads these exact keys; the stored
									// value may be an email on non-Chinese locales. Type 2 marks
									// registration.
									bundle.putString("phone_num", phone);
									bundle.putInt("is_regiester_type", 2);// 1 = 找回密码，2 = 注册
									openActivity(RegisterCodeActivity.class,
											bundle, 0); // 跳转到带验证码页面
								} else {
									// The country is only logged here and does not change which
									// message is shown.
									String nowlanguage = getResources()
											.getConfiguration().locale
											.getCountry();
									Log.d("nowlanguage=", nowlanguage);
									
										Toast.makeText(
												RegisterActivity.this,
												jsonResposne.getJSONObject("msgDetail").getString("resultInfor"),
												Toast.LENGTH_SHORT).show();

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
}
