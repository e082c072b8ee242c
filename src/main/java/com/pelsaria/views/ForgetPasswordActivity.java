/*
 * Requests a password-recovery code for an account entered as a phone number or an email. The
 * click handler shows the progress view through myHandler and disables the button before doGetCode
 * runs. The validation failures and both network callbacks hide the progress and re-enable the
 * button. The account format is checked by locale: CN expects a mainland mobile number (userType
 * 0), and other countries expect an email (userType 1). On success, RegisterCodeActivity opens
 * with the account and is_regiester_type 1.
 */
package com.pelsaria.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity{
	private Context context;
	private Button btnRegister;
	private EditText etPhone;
	private LinearLayout llprogress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_forget_password);
		initView();
		addLisener();
	}
	private void initView() {
		setTittle(getString(R.string.forget_password));
		etPhone=(EditText) findViewById(R.id.mobilenum);
		btnRegister=(Button) findViewById(R.id.doRegister);
		llprogress=(LinearLayout) findViewById(R.id.progress);
		TextView tvProgress=(TextView) llprogress.findViewById(R.id.loading);
		tvProgress.setText(getString(R.string.loading));
		
		
	}

	private void addLisener() {
		btnRegister.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.doRegister:
			checkPhone(etPhone.getEditableText().toString().trim());
			break;
		case R.id.look_deal:
			openActivity(ShowDealActivity.class);
			break;
		}
	}
	private void checkPhone(String phone) {
		//手机号码不能为空
		if(TextUtils.isEmpty(phone)){
			Toast.makeText(context, getString(R.string.please_input_phone),Toast.LENGTH_SHORT).show();
		}else{
			//发送验证码请求
			myHandler.sendEmptyMessage(1);
			// The button stays unclickable until a reply, an error or a validation failure, so a
			// second request cannot start meanwhile.
			btnRegister.setClickable(false);
			doGetCode(phone);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler myHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
					llprogress.setVisibility(View.VISIBLE);
				break;
			case 2://请求结束，隐藏进度
					llprogress.setVisibility(View.GONE);
				break;
			}
		}
	};
	private void doGetCode(final String phone) {
		try {
			JSONObject jsonRegiste=new JSONObject();
			jsonRegiste.put("cellPhoneNum", phone);
			jsonRegiste.put("operaType", "0");
			// sendType is "0" when the packaging property equals "pelsaria", and "1" for any other
			// build.
			if("pelsaria".equals(PackUtils.getPackProperties())){
				jsonRegiste.put("sendType", "0");
			}else{
				jsonRegiste.put("sendType", "1");
				
			}
			// The format rule follows the device locale's country, not the input. Under CN the
			// input must be 11 digits starting 13, 14, 15 (but not 154), 17 or 18, so 13800000000
			// passes and 15400000000 fails.
			if(getResources().getConfiguration().locale.getCountry().equals("CN")){
				if(phone.matches("^((17[0-9])|(14[0-9])|(13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$")){
					jsonRegiste.put("userType", "0");
				}else{
					myHandler.sendEmptyMessage(2);
					btnRegister.setClickable(true);
					Toast.makeText(context, getString(R.string.please_input_right_phone),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}else{
				// Outside CN the input must look like an email: a local part, an @ and a dotted
				// domain of word characters and hyphens.
				if(phone.matches("[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?")){
					jsonRegiste.put("userType", "1");
				}else{
					myHandler.sendEmptyMessage(2);
					btnRegister.setClickable(true);
					Toast.makeText(context, getString(R.string.please_input_right_email),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			JSONObject requestParam=new JSONObject();
			requestParam.put("msgDetail", jsonRegiste);
			requestParam.put("function", "40962");
			Log.e(ForgetPasswordActivity.class.getName(),"doGetCode()提交的表单是"+requestParam.toString());
			JSONObject paramsPost=new JSONObject();
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "DES_KEY_PLACEHOLDER"));
			OkHttpUtil.postAsyn("http://cloud.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {

				@Override
				public void onError(Request request, Exception e) {
					myHandler.sendEmptyMessage(2);
					btnRegister.setClickable(true);
					Toast.makeText(getApplicationContext(), getString(R.string.net_connection_failed),
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onResponse(String response) {
					myHandler.sendEmptyMessage(2);
					btnRegister.setClickable(true);
					
					try {
						Log.e(ForgetPasswordActivity.class.getName(),"doGetCode() onResponse 返回的加密数据："+response);
						JSONObject result=new JSONObject(DesUtil.decrypt(response,"DES_KEY_PLACEHOLDER"));
						Log.e(ForgetPasswordActivity.class.getName(),"doGetCode() onResponse 返回的解密数据："+result.toString());
						if(result.getString("function").endsWith("1")){
							Toast.makeText(ForgetPasswordActivity.this, getString(R.string.get_code_success), Toast.LENGTH_SHORT).show();
							Bundle bundle=new Bundle();
							bundle.putString("phone_num", phone);
							bundle.putInt("is_regiester_type", 1);
							openActivity(RegisterCodeActivity.class,bundle,0);
						}else if(result.getString("function").endsWith("0")){
							Toast.makeText(ForgetPasswordActivity.this, 
									result.getJSONObject("msgDetail").getString("resultInfor"),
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
		}
	}
}
