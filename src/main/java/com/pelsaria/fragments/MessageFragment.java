/*
 * Lists server messages for the logged-in account. getData shows the loading indicator and posts a
 * DES-encrypted request carrying the stored phone number, app version and server code. On success
 * each returned entry becomes a Message appended to the list that MessageAdapter displays. Any
 * other response is checked for the other-device login notice and passed to BaseFragment.loginOut,
 * and tapping a row opens its URL in an external viewer.
 */
package com.pelsaria.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.special.ResideMenu.ResideMenu;
import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.adapter.MessageAdapter;
import com.pelsaria.bean.Message;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.views.MenuActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  消息
 */
public class MessageFragment extends BaseFragment {

	private View parentView;
	private ResideMenu resideMenu;
	private ListView listview;
	
	/**
	 * Filled by getData's response and read by position in the item click handler; entries are
	 * only appended.
	 */
	private ArrayList<Message> messages = new ArrayList<Message>();
	private MessageAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.fragment_message, container, false);
		initViews();
		getData();
		addLisener();
		return parentView;
	}

	private void initViews() {
		MenuActivity parentActivity = (MenuActivity) getActivity();
		resideMenu = parentActivity.getResideMenu();
		TextView tvTittle = (TextView) resideMenu.findViewById(R.id.nav_tittle);
		tvTittle.setText(getString(R.string.message));
		resideMenu.findViewById(R.id.delete).setVisibility(View.GONE);
		listview = (ListView) parentView.findViewById(R.id.listview);
		// The adapter is built over messages before getData runs, so the list starts empty.
		adapter = new MessageAdapter(this.getActivity(), messages);
		listview.setAdapter(adapter);
	}
	
	private void getData() {
		if (getActivity() != null) {
			((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.SHOW_LOADING);
		}
		String phone = LocalInfoUtil.getValueFromSP(getActivity(), "pelsaria","phone_num");
		try {
				JSONObject jsonUser = new JSONObject();
				jsonUser.put("accountName", phone);
				// The version is sent with a leading "v": a versionName of "3.1" goes out as
				// "v3.1".
				jsonUser.put("clientVersion", "v" + getVersionName());
				jsonUser.put("clientType", "1");
				// code is the value BaseFragment.doLogin stores after a successful login.
				jsonUser.put("code", LocalInfoUtil.getValueFromSP(getContext(),"pelsaria", "code"));
				
				JSONObject requestParam = new JSONObject();
				requestParam.put("msgDetail", jsonUser);
				requestParam.put("function", "40967");
				Log.e(MessageFragment.class.getName(), "getData()提交的表单是" + requestParam.toString());

				JSONObject paramsPost = new JSONObject();
				paramsPost.put("data", DesUtil.encrypt(requestParam.toString(),"DES_KEY_PLACEHOLDER"));
				OkHttpUtil.postAsyn("http://api.example/httpAdapter",new OkHttpUtil.ResultCallback<String>() {
					@Override
					public void onError(Request request, Exception e) {
						if (getActivity() != null) {
							((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
							Toast.makeText(getActivity(),getActivity().getString(R.string.Server_connection_failed),Toast.LENGTH_LONG).show();
				        }
					}

					@Override
					public void onResponse(String response) {
						Log.e(MessageFragment.class.getName(), "getData() onResponse 返回的加密数据：" + response);
						// The indicator is dismissed before parsing, so it clears even when
						// decryption or JSON parsing then fails.
						if (getActivity() != null) {
				        	((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
						}
						try {
							JSONObject JsonMsg = new JSONObject( DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
							Log.e(MessageFragment.class.getName(),"getData() onResponse 返回的解密数据："+ JsonMsg.toString());// 解密数据
							// Here the whole function value must equal "1", unlike
							// BaseFragment.doLogin, which checks only the last character.
							if (JsonMsg.getString("function").equals("1")) {
								JSONObject msgDetail = JsonMsg.getJSONObject("msgDetail");
								JSONArray msgInfo = msgDetail.getJSONArray("msgInfo");
								// An empty msgInfo array shows the no_message toast and leaves the
								// list unchanged.
								if (msgInfo.length() > 0) {
									for (int i = 0; i < msgInfo.length(); i++) {
										JSONObject mess = msgInfo.getJSONObject(i);
										Message ms = new Message();
										// msgLogo holds Base64 image data; a value that does not
										// decode leaves the picture null instead of dropping the
										// message.
										ms.setPic(stringtoBitmap(mess.getString("msgLogo")));
										ms.setContent(mess.getString("msgDetail"));
										ms.setTittle(mess.getString("msgTitle"));
										ms.setDate(mess.getString("msgDate"));
										ms.setUrl(mess.getString("msgUrl"));
										messages.add(ms);
									}
									// A single notify after the loop redraws all the appended rows
									// at once.
									adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(getActivity(),getString(R.string.no_message), Toast.LENGTH_SHORT).show();
								}
							} else {
								JSONObject msgInfo = JsonMsg.getJSONObject("msgDetail");
								if (msgInfo.getString("resultInfor").indexOf("账号已在其他地方登入") != -1) {
									// The login time is the text after the first comma of
									// resultInfor, so "notice,12:30" yields "12:30". With no
									// comma, index 1 throws and the catch below only prints the
									// stack trace.
									String logintime = JsonMsg.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
									loginOut(logintime);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
					}

				}, paramsPost);
		} catch (Exception e1) {
			((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
			Toast.makeText(getActivity(), "Please try again!",Toast.LENGTH_SHORT).show();
		}
	}

	
	
	private void addLisener() {
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
				try {
					Intent it = new Intent();
					it.setAction(Intent.ACTION_VIEW);
					// The tapped row's position indexes messages directly. If no app handles the
					// URL, startActivity throws and the pealse_install_web toast is shown instead.
					Uri content_url = Uri.parse(messages.get(pos).getUrl());
					it.setData(content_url);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MessageFragment.this.startActivity(it);
				} catch (Exception e) {
					Toast.makeText(getActivity(),getString(R.string.pealse_install_web), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	
	@Override
	public void onPause() {
		Log.w("dyc", "-----messge---");
		super.onPause();
	}

	
	/**
	 * Reads the versionName of this app's own package; a failure propagates to getData's outer
	 * catch.
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getActivity().getPackageName(),0);
		String version = packInfo.versionName;
		return version;
	}

	public Bitmap stringtoBitmap(String string) {
		Bitmap bitmap = null;
		try {
			// An invalid Base64 string throws and is caught here, and bytes that are not an image
			// make decodeByteArray return null, so the caller gets null in both cases.
			byte[] bitmapArray = Base64.decode(string, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
