/*
 * Shows and edits the signed-in account's profile inside MenuActivity's slide menu: nickname, sex,
 * birthday, account id and an acnumber value, plus entries for changing the password, recharging,
 * invoices and logging out. onCreateView binds the views first. getData then fills the profile
 * from "pelsaria" shared preferences when an "id" is stored; otherwise it sends an encrypted
 * request with function "40965". getNumber always sends function "40977". Both replies arrive
 * asynchronously, and their callbacks update fields, views and preferences. A reply whose
 * resultInfor reports a login elsewhere passes the text after the comma to loginOut.
 */
package com.pelsaria.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.special.ResideMenu.ResideMenu;
import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.tools.PackUtils;
import com.pelsaria.views.InvoiceManageActivity;
import com.pelsaria.views.LoginActivity;
import com.pelsaria.views.MenuActivity;
import com.pelsaria.views.PayOrderActivity;
import com.pelsaria.views.SettingLoginPasswordActivity;
import com.pelsaria.views.UpdateNickNameActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A single onClick serves every clickable view and tells them apart by comparing the clicked view
 * with the stored fields.
 */
public class MyCenterFragment extends BaseFragment implements
		View.OnClickListener{
	private ResideMenu resideMenu;
	private View parentView;
	private TextView tvNickName;
	private LinearLayout llChose;
	private RelativeLayout llInvoice;
	private ImageView ivMan;
	private ImageView ivWomen;
	private TextView tvBirth;
	private TextView loginout;
	private TextView tvID;
	/**
	 * birthday, nickname and myID are filled only from a server reply; sex is also set by the sex
	 * toggle in onClick.
	 */
	private String birthday;
	private String nickname;
	private String sex;
	private String myID;
	/**
	 * Read in getData and sent as accountName by both requests, so getData must run before
	 * getNumber.
	 */
	private String phone;
	private String number;
	private RelativeLayout llUpdatePwd;
	private TextView tvNumber;
	/**
	 * Supplies the date picker's starting date: today by default, or the stored birth date once
	 * getData has parsed it.
	 */
	private Calendar calendar;

	/**
	 * Last date chosen in the picker; mMonth is zero-based as Calendar delivers it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root element's layout parameters are not applied.
		parentView = inflater.inflate(R.layout.framgent_my_center, null);
		initView();
		// initView must come first, because getData writes into the views and the calendar it
		// creates.
		getData();
		getNumber();
		addLisener();
		return parentView;
	}

	private void initView() {
		// The cast requires a MenuActivity host and throws ClassCastException under any other
		// activity.
		MenuActivity parentActivity = (MenuActivity) getActivity();
		resideMenu = parentActivity.getResideMenu();
		// The title and delete button live in the shared ResideMenu, so each fragment sets the
		// title and hides delete itself.
		TextView tvTittle = (TextView) resideMenu.findViewById(R.id.nav_tittle);
		tvTittle.setText(getString(R.string.account_manage));
		resideMenu.findViewById(R.id.delete).setVisibility(View.GONE);
		tvNickName = (TextView) parentView.findViewById(R.id.nick_name);
		llChose = (LinearLayout) parentView.findViewById(R.id.choose_sex);
		ivMan = (ImageView) parentView.findViewById(R.id.choose_man);
		ivWomen = (ImageView) parentView.findViewById(R.id.choose_women);
		tvBirth = (TextView) parentView.findViewById(R.id.birth);
		llInvoice=(RelativeLayout)parentView.findViewById(R.id.relainvoice);

		// Invoices are only offered for the mainland build and users
		String systemlanguage = getResources().getConfiguration().locale.getCountry();
		// All three conditions must hold for the row to show. For example, a device whose locale
		// country is "TW" hides it even when countrytype is "0".
		if ("pelsaria".equals(PackUtils.getPackProperties())) {
			if(systemlanguage.equals("CN")){
				if("0".equals(LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","countrytype"))) {
					llInvoice.setVisibility(View.VISIBLE);
				}else{
					llInvoice.setVisibility(View.GONE);
				}
			}else{
				llInvoice.setVisibility(View.GONE);
			}
		}else{
			llInvoice.setVisibility(View.GONE);
		}

		tvNumber = (TextView) parentView.findViewById(R.id.acnumber);
		llUpdatePwd = (RelativeLayout) parentView.findViewById(R.id.update_pwd);
		tvID = (TextView) parentView.findViewById(R.id.my_id);
		loginout=(TextView)parentView.findViewById(R.id.login_out);
		// Calendar.getInstance() starts at the current moment, so the picker opens on today unless
		// a birth date was stored.
		calendar = Calendar.getInstance();
		tvBirth.setOnClickListener(this);
		tvNumber.setOnClickListener(this);
		llInvoice.setOnClickListener(this);
		llUpdatePwd.setOnClickListener(this);
		loginout.setOnClickListener(this);
		llChose.setOnClickListener(this);
		tvNickName.setOnClickListener(this);


	}

	private void getData() {
		phone = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","phone_num");
		String myid = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","id");
		// A non-empty stored id means an earlier server reply was cached (see the saves below), so
		// the network fetch is skipped.
		if(!TextUtils.isEmpty(myid)){
			String date = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","birth");
			if(!TextUtils.isEmpty(date)){
				tvBirth.setText(date);
				// Parses the same yyyy-MM-dd form that the date picker writes when a date is
				// chosen.
				calendar.setTime(StringToDate(date,"yyyy-MM-dd"));
			}
			tvID.setText(myid);
			tvNickName.setText(LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","nick_name"));
			// A value ending in "1" highlights man. Anything else, such as "2" or an empty string,
			// highlights women.
			if(LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","sex").endsWith("1")){
				ivMan.setImageResource(R.drawable.acc_sex_man_press);
				ivWomen.setImageResource(R.drawable.acc_sex_women);
			}else{
				ivMan.setImageResource(R.drawable.acc_sex_man);
				ivWomen.setImageResource(R.drawable.acc_sex_women_press);
			}
		}else {
			try {
				// The request is a JSON object with msgDetail {accountName, code} and a function
				// code, DES-encrypted and posted as the single "data" field.
				JSONObject jsonUser = new JSONObject();
				jsonUser.put("accountName", phone);
				jsonUser.put("code", LocalInfoUtil.getValueFromSP(getContext(),"pelsaria","code"));
				JSONObject requestParam = new JSONObject();
				requestParam.put("msgDetail", jsonUser);

				requestParam.put("function","40965");

				JSONObject paramsPost = new JSONObject();
				paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "DES_KEY_PLACEHOLDER"));
				OkHttpUtil.postAsyn("http://server.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						// The callback can arrive after the fragment has detached, when
						// getActivity() returns null, so the UI work is skipped.
						if (getActivity() != null) {
							((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
							Toast.makeText(getActivity(), getActivity().getString(R.string.Server_connection_failed), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onResponse(String response) {
						Log.e(MyCenterFragment.class.getName(), "getData() onResponse 返回的加密数据：" + response );
						try {
							Log.w("dyc", DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
							// The response is decrypted twice, once for the log line and once for
							// parsing.
							JSONObject result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
							Log.e(MyCenterFragment.class.getName(), "getData() onResponse 返回的解密数据：" + result.toString());

							// A reply whose function code ends in "1" is treated as success; other
							// replies are only checked for the logged-elsewhere message.
							if (result.getString("function").endsWith("1")) {
								JSONObject detail = result.getJSONObject("msgDetail");
								tvNickName.setText(detail.getString("nickname"));
								// Only the pressed image for the matching value is set, and the
								// other image is not reset. Any value other than "1" or "2" leaves
								// both images as laid out.
								if(detail.getString("sex").endsWith("1")){
									ivMan.setImageResource(R.drawable.acc_sex_man_press);
								}else if(detail.getString("sex").endsWith("2")){
									ivWomen.setImageResource(R.drawable.acc_sex_women_press);
								}
								tvBirth.setText(detail.getString("birthday"));
								// accId may be JSON null. In that case the id view and myID are
								// left unchanged, and myID is still passed to saveValue below.
								if(!detail.isNull("accId"))
									tvID.setText(detail.getString("accId"));
								nickname = detail.getString("nickname");
								sex = detail.getString("sex");
								birthday = detail.getString("birthday");
								if(!detail.isNull("accId"))
									myID = detail.getString("accId");
								// Caching these values lets the next getData take the local
								// branch, since "id" is saved too.
								LocalInfoUtil.saveValue(getActivity(),"pelsaria","sex",sex);
								LocalInfoUtil.saveValue(getActivity(), "pelsaria", "birth", birthday);
								LocalInfoUtil.saveValue(getActivity(), "pelsaria", "nick_name", nickname);
								LocalInfoUtil.saveValue(getActivity(), "pelsaria", "id", myID);
								// Keeps the nickname shown in the side menu in step with this
								// page.
								resideMenu.tv.setText(nickname);
							} else if (result.getJSONObject("msgDetail")
									.getString("resultInfor").indexOf("账号已在其他地方登入") != -1) {
								// Account logged in elsewhere; the login time follows the comma
								String logintime = result.getJSONObject("msgDetail")
										.getString("resultInfor").split(",")[1];
								// If the message has no comma, the [1] index throws, and the
								// generic handler below catches it.
								loginOut(logintime);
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

	/**
	 * Runs on every creation, even when the profile came from the cache. Its request has the same
	 * shape as getData's, with function "40977".
	 */
	private void getNumber() {
		try {
			JSONObject jsonUser = new JSONObject();
			jsonUser.put("accountName", phone);
			jsonUser.put("code",LocalInfoUtil.getValueFromSP(getContext(), "pelsaria","code"));
			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", jsonUser);

			requestParam.put("function","40977");

			JSONObject paramsPost = new JSONObject();
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "DES_KEY_PLACEHOLDER"));
			OkHttpUtil.postAsyn("http://server.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
				@Override
				public void onError(Request request, Exception e) {

				}

				@Override
				public void onResponse(String response) {
					Log.e(MyCenterFragment.class.getName(), "getNumber() onResponse 返回的加密数据：" + response );
					try {
						Log.w("dyc", DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
						JSONObject result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
						Log.e(MyCenterFragment.class.getName(), "getNumber() onResponse 返回的解密数据：" + result.toString());

						if (result.getString("function").endsWith("1")) {
							JSONObject detail = result.getJSONObject("msgDetail");
							tvNumber.setText(detail.getString("acnumber"));
							number = detail.getString("acnumber");
							// Stored under "number", while the reply field is "acnumber".
							LocalInfoUtil.saveValue(getActivity(),"pelsaria","number",number);
						} else if (result.getJSONObject("msgDetail")
								.getString("resultInfor").indexOf("账号已在其他地方登入") != -1) {
							String logintime = result.getJSONObject("msgDetail")
									.getString("resultInfor").split(",")[1];
							loginOut(logintime);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},paramsPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addLisener() {

	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onClick(View v) {
		if (v == llUpdatePwd) {
			Bundle bundle = new Bundle();
			bundle.putInt("is_regiester_type", 3);
			((MenuActivity) getActivity()).openActivity(SettingLoginPasswordActivity.class, bundle, 0);

		} else if (v == llChose) {
			// The toggle reads the stored sex, not the field. Stored "1" becomes "2"; any other
			// value becomes "1". The result is saved only to preferences; no request is sent here.
			String localsex = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","sex");
			if (localsex.equals("1")) {
				sex = "2";
				ivMan.setImageResource(R.drawable.acc_sex_man);
				ivWomen.setImageResource(R.drawable.acc_sex_women_press);
			} else {
				sex = "1";
				ivMan.setImageResource(R.drawable.acc_sex_man_press);
				ivWomen.setImageResource(R.drawable.acc_sex_women);
			}
			LocalInfoUtil.saveValue(getActivity(),"pelsaria","sex",sex);
		} else if (v == tvBirth) {
			// The picker opens on the calendar's date. A choice of month 0, day 5 is shown as
			// "-01-05", because the month gets +1 and both parts are zero-padded.
			new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month,
						int day) {
					mYear = year;
					mMonth = month;
					mDay = day;
					tvBirth.setText(new StringBuilder().append(mYear).append("-")
							.append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
								.append("-").append((mDay < 10) ? "0" + mDay : mDay));
					// Saved in the yyyy-MM-dd form that getData parses on the next creation.
					LocalInfoUtil.saveValue(getActivity(),"pelsaria","birth",tvBirth.getText().toString().trim());
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();
		} else if (v == tvNumber) {
			// The recharge dialog uses the same conditions as the invoice row; otherwise tapping
			// the number does nothing.
			if ("pelsaria".equals(PackUtils.getPackProperties())) {
				String nowlanguage = getResources().getConfiguration().locale.getCountry();
				if (nowlanguage.equals("CN")&& "0".equals(LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","countrytype"))) {
					View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_acnum, null);
					final AlertDialog ReAlert = new AlertDialog.Builder(getActivity()).setView(layout).create();
					ReAlert.setTitle(getString(R.string.recharge_point));
					final EditText etcode = (EditText) layout.findViewById(R.id.etcode);
					etcode.setText(LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","phone_num"));
					final EditText etnum = (EditText) layout.findViewById(R.id.etnum);
					layout.findViewById(R.id.recharge).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(etnum.getText())) {
								// A lone "0" is rejected before the regex, since the pattern
								// itself would accept it.
								if(etnum.getText().length() == 1 && etnum.getText().toString().trim().charAt(0) == '0'){
									Toast.makeText(getActivity(), getString(R.string.input_point),
											Toast.LENGTH_SHORT).show();
								}else{
									// Amount without leading zeros, at most two decimal places
									String regEx = "^(([1-9]\\d*)|0)(\\.\\d{1,2})?$";
									Pattern pattern = Pattern.compile(regEx);
									Matcher matcher = pattern.matcher(etnum.getText());
									boolean rs = matcher.find();
									if (!rs) {
										Toast.makeText(getActivity(), getString(R.string.input_point),
												Toast.LENGTH_SHORT).show();
									} else {
										ReAlert.dismiss();
										Intent intent = new Intent(getActivity(), PayOrderActivity.class);
										// The regex tests the untrimmed text, so input with
										// surrounding spaces is rejected before this trimmed value
										// is passed on.
										intent.putExtra("point", etnum.getText().toString().trim());
										getActivity().startActivity(intent);
									}
								}
							} else {
								Toast.makeText(getActivity(), getString(R.string.input_point),
										Toast.LENGTH_SHORT).show();
							}
						}

					});
					ReAlert.show();
				}
			}


		}else if (v==llInvoice){
			Intent intent=new Intent(getActivity(), InvoiceManageActivity.class);
			startActivity(intent);
		}else if(v==loginout){
			// The phone number, password and login data are read before clearValues wipes the
			// preferences, so they survive the clear and reach LoginActivity as extras.
			String accountNum = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","phone_num");
			String accountPwd = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","pwd");
			String loginUserData = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","user_login_data");
			LocalInfoUtil.clearValues(getActivity(),"pelsaria");
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			// CLEAR_TASK together with NEW_TASK drops the existing back stack, so LoginActivity
			// starts as the only activity of a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle data = new Bundle();
			data.putSerializable("phone_num", accountNum);
			data.putSerializable("pwd", accountPwd);
			data.putSerializable("user_login_data", loginUserData);
			intent.putExtras(data);
			// Written after the clear so that this setting remains in the emptied preferences.
			LocalInfoUtil.saveValue(getActivity(),"pelsaria","auto_login", false);
			startActivity(intent);
			getActivity().finish();

		}else if (v == tvNickName){
			// Request code 5 is matched in onActivityResult.
			startActivityForResult(new Intent(getActivity(),UpdateNickNameActivity.class),5);
		}

	}

	/**
	 * Parses with a SimpleDateFormat in the default locale and returns null when parsing fails,
	 * after printing the stack trace.
	 */
	public static Date StringToDate(String dateStr,String formatStr){
		DateFormat sdf = new SimpleDateFormat(formatStr);
		Date date = null;
		try {
			date = sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores resultCode and the returned intent, and re-reads nick_name from preferences for
		// both this page and the side menu.
		if(requestCode==5){
			String nick = LocalInfoUtil.getValueFromSP(getActivity(), "pelsaria", "nick_name");
			tvNickName.setText(nick);
			resideMenu.tv.setText(nick);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
