/*
 * Collects a user name, an email and the answer to a chosen security question for password
 * recovery, and validates them locally. It then posts them DES-encrypted with function 40978 and
 * operaType "0". The spinner listener keeps qusecurity in step with the selected question text,
 * and the button click runs checkData, which calls doGetPhone only when all checks pass. On a
 * success reply the name is saved under phone_num_reg and SettingLoginPasswordActivity opens with
 * the name and is_regiester_type 1. Otherwise the server's resultInfor text is toasted.
 */
package com.pelsaria.views;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForgetAbroadPwdActivity extends BaseActivity {
	private Context context;
	private Button btnForgetpwd;
	private EditText etPhone;
	private EditText etEmail;
	private Spinner spinQuestion;
	private EditText etAnsecurity;
	private String[] listsecurity;
	/**
	 * Text of the selected question, sent as it is; set only by the spinner listener from
	 * listsecurity.
	 */
	private String qusecurity;
	private String phone;
	private String email;
	private String ansecurity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_abroad_forget_password);
		initView();
		addLisener();
	}

	private void initView() {
		setTittle(getString(R.string.forget_password));
		etPhone = (EditText) findViewById(R.id.mobilenum);
		etEmail = (EditText) findViewById(R.id.email);
		spinQuestion = (Spinner) findViewById(R.id.secspinner);
		etAnsecurity = (EditText) findViewById(R.id.etanswer);
		// This order is the spinner's position order, which onItemSelected uses to index back into
		// the array.
		listsecurity = new String[] {
				getString(R.string.place_birth),
				getString(R.string.like_fruit),
				getString(R.string.first_phonenum),
				getString(R.string.first_love),
				getString(R.string.like_sport) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				listsecurity);
		spinQuestion.setAdapter(adapter);

		btnForgetpwd = (Button) findViewById(R.id.forgetpwd);
	}

	private void addLisener() {
		// The activity itself handles clicks; onClick routes the forgetpwd button to checkData
		// after BaseActivity's own handling.
		btnForgetpwd.setOnClickListener(this);
		spinQuestion
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						qusecurity = listsecurity[position];

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.forgetpwd:
			checkData();
			break;
		}
	}

	/**
	 * Checks run in a fixed order: emptiness of phone, email and answer, then email format, then
	 * phone characters. Only the first failure is toasted and nothing is sent; for example "ab_1"
	 * fails the last check because an underscore is neither a letter nor a digit.
	 */
	private void checkData() {
		phone = etPhone.getText().toString().trim();
		email = etEmail.getText().toString().trim();
		ansecurity = etAnsecurity.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(context, getString(R.string.please_input_phone), Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(email)) {
			Toast.makeText(context, getString(R.string.please_input_email), Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(ansecurity)) {
			Toast.makeText(context, getString(R.string.secret_answer), Toast.LENGTH_SHORT).show();
		} else {
			Pattern pa = Pattern
					.compile("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$");
			Matcher ma = pa.matcher(email);
			if (!ma.matches()) {
				Toast.makeText(context, "Email format error !", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The phone field is used as a user name here and may only hold ASCII letters and
				// digits.
				Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
				Matcher matcher = pattern.matcher(phone);
				if (!matcher.matches()) {
					Toast.makeText(context,
							"The user name allows only Numbers or letters!", Toast.LENGTH_SHORT).show();
				} else {
					doGetPhone();
				}
			}
		}
	}

	/**
	 * Builds the request from the fields checkData has just set; qusecurity is whichever question
	 * is selected at that moment.
	 */
	private void doGetPhone() {
		try {
			JSONObject jsonRegiste = new JSONObject();
			jsonRegiste.put("cellPhoneNum", phone);
			jsonRegiste.put("operaType", "0");
			jsonRegiste.put("email", email);
			jsonRegiste.put("qusecurity", qusecurity);
			jsonRegiste.put("ansecurity", ansecurity);
			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", jsonRegiste);
			requestParam.put("function", "40978");
			Log.e(ForgetAbroadPwdActivity.class.getName(),
					"doGetCode()提交表单，功能号" + requestParam.optString("function"));
			JSONObject paramsPost = new JSONObject();
			paramsPost
					.put("data",
							DesUtil.encrypt(requestParam.toString(),
									"DES_KEY_PLACEHOLDER"));
			OkHttpUtil.postAsyn("http://cloud.example/httpAdapter",
					new OkHttpUtil.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {
							// A network failure only toasts, leaving the form as it was so the
							// user can resend.
							Toast.makeText(getApplicationContext(), getString(R.string.net_connection_failed),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onResponse(String response) {
							try {
								Log.e(ForgetAbroadPwdActivity.class.getName(),
										"doGetCode() onResponse 返回的加密数据："
												+ response);
								JSONObject result = new JSONObject(
										DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
								Log.e(SettingLoginPasswordActivity.class
										.getName(),
										"doGetCode() onResponse 返回的解密数据："
												+ result.toString());
								// On success the name is stored for the next screen, which is
								// opened with request code 0.
								if (result.getString("function").endsWith("1")) {
									LocalInfoUtil.saveValue(context, "pelsaria",
											"phone_num_reg", phone);
									Bundle bundle = new Bundle();
									bundle.putString("phone_num", phone);
									bundle.putInt("is_regiester_type", 1);
									openActivity(
											SettingLoginPasswordActivity.class,
											bundle, 0);
								} else {
									// On failure, msgDetail.resultInfor carries the server's
									// message, which is shown unchanged.
									JSONObject jb = result
											.getJSONObject("msgDetail");
									Toast.makeText(
											context,
											jb.getString("resultInfor"),
											Toast.LENGTH_SHORT).show();
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, paramsPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
