/*
 * Shared base for the menu fragments that handles a forced logoff. loginOut shows a dialog that
 * cannot be cancelled, with a time supplied by the caller. Its two buttons lead either to doLogin,
 * which replays the stored credentials to the server, or to exitLogin, which wipes the stored
 * prefs and returns to LoginActivity. doLogin falls back to exitLogin on a network error, a
 * rejected login, a country mismatch or a failure while parsing the response.
 */
package com.pelsaria.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.views.LoginActivity;
import com.pelsaria.views.MenuActivity;

import org.json.JSONObject;

/**
 * 
 * @ClassName: BaseFragment
 */
public class BaseFragment extends Fragment{
	
	/**
	 * The dialog is inflated from dialog_test with a null parent, hence the lint suppression;
	 * setCancelable(false) makes the user pick one of the two buttons.
	 */
	@SuppressLint("InflateParams") 
	public void loginOut(final String logintime){
		View layout = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_test,null);
		final AlertDialog ReAlert = new AlertDialog.Builder(getActivity()).setView(layout).create();
		ReAlert.setCancelable(false);
		ReAlert.setTitle(getString(R.string.logoff_notification));
	    RelativeLayout re=(RelativeLayout)layout.findViewById(R.id.pLayout);
        // The height is set in pixels on the existing layout params before the dialog is shown.
        re.getLayoutParams().height = 220;
        TextView tv = (TextView)layout.findViewById(R.id.tvhint);
        tv.setText(String.format(getString(R.string.logoff_text), logintime));
        Button exitbtn = (Button) layout.findViewById(R.id.buy);
        exitbtn.setText(getString(R.string.exit));
        Button againbtn = (Button) layout.findViewById(R.id.tryout);
        againbtn.setText(getString(R.string.againlogin));
        againbtn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				ReAlert.dismiss();
				doLogin();
			}
		});
        exitbtn.setOnClickListener(new View.OnClickListener() {			
        	@Override
			public void onClick(View v) {
				ReAlert.dismiss();
				exitLogin();				
			}
		});
		ReAlert.show();

	}
	
	private void doLogin() {
		try {
			// The credentials come from the "pelsaria" prefs file, the same file that exitLogin
			// clears.
			String phoneNum = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria", "phone_num");
			String password = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria", "pwd");
			JSONObject jsonLogin = new JSONObject();
			jsonLogin.put("accountName", phoneNum);
			jsonLogin.put("accountPwd", password);

			// The credentials go under msgDetail next to a function code; the whole JSON text is
			// then DES-encrypted and sent as the single "data" field.
			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", jsonLogin);
			requestParam.put("function", "40961");
			Log.e(LoginActivity.class.getName(), "doLogin()提交的表单");
			JSONObject paramsPost = new JSONObject();
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(),"DES_KEY_PLACEHOLDER"));

			OkHttpUtil.postAsyn("http://api.example/httpAdapter",
					new OkHttpUtil.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {
							exitLogin();
							Toast.makeText(getActivity(),getString(R.string.net_connection_failed),Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onResponse(String response) {
							try {
								Log.e(BaseFragment.class.getName(), "doLogin 返回的解密数据是" + DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
								String nowlanguage= getResources().getConfiguration().locale.getCountry();
								JSONObject Result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
								Log.e(LoginActivity.class.getName(), Result.toString());
								// Only the last character of the returned function is checked. "1"
								// continues to the country check, "0" goes to exitLogin, and any
								// other ending does nothing and shows no message.
								if (Result.getString("function").endsWith("1")) {
									JSONObject msgDetail = Result.getJSONObject("msgDetail");
									// The device locale's country decides which countrytype the
									// account must have: "CN" needs "0" and any other country
									// needs "1". A mismatch logs out and shows a login_failed
									// toast.
									if(nowlanguage.equals("CN")){
										if(!"0".equals(msgDetail.getString("countrytype"))){
								    		exitLogin();
								    		Toast.makeText(getActivity(), getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
								    		return ;
								    	}
									}else{
										if(!"1".equals(msgDetail.getString("countrytype"))){
								    		exitLogin();
								    		Toast.makeText(getActivity(), getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
								    		return ;
								    	}
									}
									
									//保存登陆数据
								    LocalInfoUtil.saveValue(getContext(),"pelsaria","code",msgDetail.getString("code"));
									
									Intent intent = new Intent(getActivity(),MenuActivity.class);
									// CLEAR_TASK together with NEW_TASK drops the whole back
									// stack, so MenuActivity starts fresh; the current activity is
									// finished as well.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									getActivity().finish();

								} else if (Result.getString("function").endsWith("0")) {
									exitLogin();
								}
							} catch (Exception e) {
								e.printStackTrace();
								// getActivity is null once the fragment is detached, and exitLogin
								// needs a live activity, so a detached fragment only prints the
								// stack trace.
								if (getActivity() != null) {
									exitLogin();
								}
							}
						}
					}, paramsPost);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
	}

	public void exitLogin() {     
		// The three values are read before clearValues wipes the prefs file, so they survive the
		// clear and reach LoginActivity as extras.
		String phoneNum = LocalInfoUtil.getValueFromSP(getActivity(), "pelsaria","phone_num");
		String pwd = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria", "pwd");
		String user_login_data = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria", "user_login_data");
		
		LocalInfoUtil.clearValues(getActivity(),"pelsaria");
		
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putSerializable("phone_num", phoneNum);
		bundle.putSerializable("pwd", pwd);
		bundle.putSerializable("user_login_data", user_login_data);
		intent.putExtras(bundle);
		// auto_login is written back as false after the clear, so the key is explicitly off rather
		// than absent.
		LocalInfoUtil.saveValue(getActivity(),"pelsaria", "auto_login", false);
		startActivity(intent);
		getActivity().finish();

	}

}
