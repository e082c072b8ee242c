/*
 * Registration screen for accounts named by the phone field, checked and created in two
 * asynchronous server calls. checkData requires the agreement checkbox, then validates the inputs
 * and stores them in the String fields. doGetPhone then asks the server (function 40978) whether
 * the name is free, and only on a "1" answer calls doRegister (function 40975). A successful 40975
 * answer stores the name locally and opens SettingLoginPasswordActivity. Each request wraps
 * {"function", "msgDetail"} as JSON, encrypts it with DesUtil into a "data" field, and each
 * response is decrypted with the same key before it is read.
 */
package com.pelsaria.views;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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

/**
 * 注册
 */
public class AbroadRegisterActivity extends BaseActivity {
	private Button btnRegister;
	private CheckBox rbRead;
	private Context context;
	// 手机号，国家，邮箱，公司
	private String phone, country, email, company, qusecurity, ansecurity;
	private EditText etPhone, etCountry, etEmail, etCompany, etAnsecurity;
	private TextView tvAgree;
	private Spinner spinQuestion;
	/**
	 * Question texts shown in the spinner; the selected position indexes into this array to fill
	 * qusecurity.
	 */
	private String[] listsecurity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_abroadregister);
		initView();
		addLisener();
	}

	private void initView() {
		etPhone = (EditText) findViewById(R.id.phone);
		etCountry = (EditText) findViewById(R.id.country);
		etEmail = (EditText) findViewById(R.id.email);
		etCompany = (EditText) findViewById(R.id.company);
		spinQuestion=(Spinner)findViewById(R.id.secspinner);
		etAnsecurity=(EditText)findViewById(R.id.etanswer);
		
		// The order here fixes which spinner position maps to which question text sent to the
		// server.
		listsecurity=new String[]{getString(R.string.place_birth),getString(R.string.like_fruit),
				getString(R.string.first_phonenum),getString(R.string.first_love),getString(R.string.like_sport)};
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(AbroadRegisterActivity.this, android.R.layout.simple_list_item_1,android.R.id.text1
				,listsecurity);
		spinQuestion.setAdapter(adapter);
		
		rbRead = (CheckBox) findViewById(R.id.read_deal);
		tvAgree = (TextView) findViewById(R.id.look_deal);
		btnRegister = (Button) findViewById(R.id.doRegister);
		// setFlags replaces the paint's existing flags with the underline flag alone, making the
		// agreement text look like a link.
		tvAgree.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// 设置标题
		setTittle(getString(R.string.register));
	}

	private void addLisener() {
		// The activity itself is the click listener, and onClick dispatches by view id.
		btnRegister.setOnClickListener(this);
		tvAgree.setOnClickListener(this);
	
		// qusecurity is set only here; a Spinner also reports its initial selection after layout,
		// so the first question is used unless the user picks another.
		spinQuestion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
            	qusecurity=listsecurity[position];
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.doRegister:
			checkData();
			break;
		
		case R.id.look_deal:
			openActivity(ShowDealActivity.class);
			break;
		
		default:
			break;
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a toast: agreement, then
	 * empty country, email, company, phone and answer, then email format, then phone format. Only
	 * input that passes every check reaches doGetPhone.
	 */
	private void checkData() {
		if (!rbRead.isChecked()) {
			Toast.makeText(context, getString(R.string.please_read_and_agree),Toast.LENGTH_SHORT).show();
		}else {
			country = etCountry.getText().toString().trim();
			email = etEmail.getText().toString().trim();
			company = etCompany.getText().toString().trim();
			phone = etPhone.getText().toString().trim();
			ansecurity=etAnsecurity.getText().toString().trim();
			
			if (TextUtils.isEmpty(country)) {
				Toast.makeText(context, getString(R.string.please_input_country), Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(email)) {
				Toast.makeText(context, getString(R.string.please_input_email), Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(company)) {
				Toast.makeText(context, getString(R.string.please_input_company), Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(phone)) {
				Toast.makeText(context, getString(R.string.please_input_phone), Toast.LENGTH_SHORT).show();
			}else if (TextUtils.isEmpty(ansecurity)) {
				Toast.makeText(context, getString(R.string.secret_answer),Toast.LENGTH_SHORT).show();
			} else {
				
				Pattern pattern1 = Pattern.compile("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$");
				Matcher matcher1 = pattern1.matcher(email);
				if(!matcher1.matches()){
					Toast.makeText(context, "Email format error !", Toast.LENGTH_SHORT).show();
					return;
				}else{
					// The phone field is used as the account name, so only letters and digits
					// pass: "user01" is accepted, "user 01" or "+86123" is not.
					Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
					Matcher matcher = pattern.matcher(phone);
					if(!matcher.matches()){
						Toast.makeText(context, "The user name allows only Numbers or letters!", Toast.LENGTH_SHORT).show();
						return;
					}else{
						doGetPhone();
					}
				}
			}
		}
	}
	 /**
	  * Sends {"function":"40978","msgDetail":{"cellPhoneNum":phone,"operaType":"1"}} to check
	  * whether the account name is still free.
	  */
	 private void doGetPhone()  {
		 try {
			 JSONObject jsonRegiste = new JSONObject();
			 jsonRegiste.put("cellPhoneNum", phone);
			 jsonRegiste.put("operaType", "1");
			 JSONObject requestParam = new JSONObject();
			 requestParam.put("msgDetail", jsonRegiste);
			 requestParam.put("function", "40978");
			 Log.e(AbroadRegisterActivity.class.getName(), "doGetPhone()提交的表单是"+ requestParam.toString());
			 JSONObject paramsPost = new JSONObject();
			 paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));
			 OkHttpUtil.postAsyn("http://api.cloud.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {

				@Override
				public void onError(Request request, Exception e) {

				}

				@Override
				public void onResponse(String response) {
					Log.e(AbroadRegisterActivity.class.getName(), "doGetPhone() onResponse 返回的加密数据："+ response);
					JSONObject result;
					try {
						result = new JSONObject(DesUtil.decrypt(response, "YOUR_DES_KEY"));
						Log.e(AbroadRegisterActivity.class.getName(), "doGetPhone() onResponse 返回的解密数据："+ result.toString());
						// The outcome is read from the last character of the returned "function"
						// value: ending in "1" means the name is free and registration continues.
						String resultString = result.getString("function");
						if (resultString.endsWith("1")) {// 用户名未注册，继续注册
							doRegister();
						} else {// 服务器返回的信息
							JSONObject jb = result.getJSONObject("msgDetail");
							// Under a CN locale the server's resultInfor text is shown as is;
							// otherwise only the one "already registered" message is translated,
							// and any other message shows no toast.
							if ("CN".equals(getResources().getConfiguration().locale.getCountry())) {
								Toast.makeText(context, jb.getString("resultInfor"), Toast.LENGTH_SHORT).show();
							}else{
								if ("手机已注册".equals(jb.getString("resultInfor"))) {
									Toast.makeText(context, "The user name has been registered ", Toast.LENGTH_SHORT).show();
								} 
							}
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

	/**
	 * Builds the 40975 request from the fields checkData stored, so it must only run after a
	 * successful checkData and name check.
	 */
	private void doRegister() {
		try {
			JSONObject jsonRegiste = new JSONObject();
			jsonRegiste.put("country", country);
			jsonRegiste.put("email", email);
			jsonRegiste.put("company", company);
			jsonRegiste.put("qusecurity",qusecurity);
			jsonRegiste.put("ansecurity",ansecurity);
			jsonRegiste.put("accountName", phone);
			
			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", jsonRegiste);
			requestParam.put("function", "40975");
			JSONObject paramsPost = new JSONObject();
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));
			OkHttpUtil.postAsyn("http://api.cloud.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {

				@Override
				public void onError(Request request, Exception e) {
					// A network failure here shows a toast, unlike the name check, whose onError
					// does nothing.
					Toast.makeText(getApplicationContext(), getString(R.string.net_connection_failed),
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onResponse(String response) {
					Log.e(AbroadRegisterActivity.class.getName(),
							"doRegister() onResponse 返回的加密数据：" + response);
					JSONObject result;
					try {
						result = new JSONObject(DesUtil.decrypt(response, "YOUR_DES_KEY"));
						Log.e(AbroadRegisterActivity.class.getName(), "doRegister() onResponse 返回的解密数据："
								+ result.toString());
						String resultString = result.getString("function");
						// On success the name is saved under "pelsaria"/"phone_num_reg", and the
						// password screen opens with phone_num and is_regiester_type 2 (request
						// code 0). Any other result shows nothing.
						if (resultString.endsWith("1")) {// 注册成功
							LocalInfoUtil.saveValue(context, "pelsaria", "phone_num_reg", phone);
							Bundle bundle = new Bundle();
							bundle.putString("phone_num", phone);
							bundle.putInt("is_regiester_type", 2);
							openActivity(SettingLoginPasswordActivity.class, bundle, 0);
						}

					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, paramsPost);
		} catch (Exception e) {
		}
	}
}
