/*
 * Loads every stored Device from the local xUtils database and sends the code and model of each
 * device that has a type to the server. The request uses function 40968, includes the saved phone
 * number and is DES-encrypted. The update entries in the reply are then shown in a list. initData
 * builds and posts the request, and on a success reply hands the device codes and the reply's
 * msgDetail to getDataByRequest. That method turns each device's image and project entries into
 * ImageProjectInfo items keyed by device code in udateInfo. Errors, non-success replies and empty
 * results hide the list and progress and show the no-data view.
 */
package com.pelsaria.views;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.adapter.UpdateInfoAdapter;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.ImageProjectInfo;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirewareUpdateActivity extends BaseActivity {
	private ListView listview;
	private LinearLayout llProgress;
	private DbUtils db;
	private List<Device> devices = new ArrayList<Device>();
	private UpdateInfoAdapter adapter;
	// 手机号码
	private String phone;
	/**
	 * Maps each device code the reply answered to its update entries, firmware images first (type
	 * 1) then projects (type 2); only getDataByRequest fills it, and it is never cleared.
	 */
	Map<String, ArrayList<ImageProjectInfo>> udateInfo = new HashMap<String, ArrayList<ImageProjectInfo>>();
	private View nodata;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_fireware_update);
		initView();
		initData();
		addLisener();
	}

	private void initView() {
		setTittle(getString(R.string.update_firmware));
		listview = (ListView) findViewById(R.id.listview);
		llProgress = (LinearLayout) findViewById(R.id.progress);
		phone = LocalInfoUtil.getValueFromSP(FirewareUpdateActivity.this,
				"pelsaria", "phone_num");
		nodata = findViewById(R.id.no_data);
	}

	private void initData() {
		try {
			// Reuses MenuActivity's shared database handle when it is set; otherwise opens wk.db
			// here with transactions and debug logging enabled.
			db = MenuActivity.db;
			if (db == null) {
				db = DbUtils.create(getApplicationContext(), "wk.db");
				db.configAllowTransaction(true);
				db.configDebug(true);
			}
			devices = db.findAll(Device.class);
			JSONArray array = new JSONArray();
			// Sized to all devices so each code keeps the same index as in devices; slots for
			// devices with an empty type stay null, and only typed devices go into the request
			// array.
			String[] devceCODE = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				JSONObject jb = new JSONObject();
				if (!TextUtils.isEmpty(devices.get(i).getDeviceType())) {
					jb.put("machineCode", devices.get(i).getDeviceCode());
					jb.put("devModel", devices.get(i).getDeviceType());
					array.put(jb);
					devceCODE[i] = devices.get(i).getDeviceCode();
				}
			}
			// Progress is shown before the post, and each outcome of the callback hides it again.
			llProgress.setVisibility(View.VISIBLE);
			JSONObject json = new JSONObject();
			json.put("devInfo", array);
			json.put("accountName", LocalInfoUtil.getValueFromSP(this,
					"pelsaria", "phone_num"));
			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", json);
			// The function number selects the server operation; a reply whose function ends in 1
			// is treated as success.
			requestParam.put("function", "40968");
			Log.e(FirewareUpdateActivity.class.getName(),
					"initData()提交的表单是" + requestParam.toString());
			JSONObject paramsPost = new JSONObject();
			// The whole request JSON is DES-encrypted and sent as the single data field, and the
			// reply is decrypted with the same key.
			paramsPost
					.put("data",
							DesUtil.encrypt(requestParam.toString(),
									"DES_KEY_PLACEHOLDER"));
			OkHttpUtil.postAsyn("http://cloud.example/httpAdapter",
					new OkHttpUtil.ResultCallback<String>() {
						@Override
						public void onError(Request arg0, Exception arg1) {
							llProgress.setVisibility(View.GONE);
							listview.setVisibility(View.GONE);
							nodata.setVisibility(View.VISIBLE);
						}

						@Override
						public void onResponse(String response) {
							Log.e(FirewareUpdateActivity.class.getName(),
									"initData() onResponse 返回的加密数据：" + response);
							try {
								JSONObject result = new JSONObject(DesUtil
										.decrypt(response, "DES_KEY_PLACEHOLDER"));
								Log.e(FirewareUpdateActivity.class.getName(),
										"initData() onResponse 返回的解密数据："
												+ result.toString());
								if (result.getString("function").endsWith("1")) {
									JSONObject msgDetail = result
											.getJSONObject("msgDetail");
									getDataByRequest(devceCODE, msgDetail);
								} else {
									// A non-success reply reuses the error path so the no-data
									// view appears.
									onError(null, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
								// Decryption or parse failures also fall back to the error view.
								onError(null, e);
							}
						}
					}, paramsPost);
		} catch (Exception e1) {
			Log.w("dyc", e1.toString());
		}
	}

	/**
	 * msgDetail holds one object per device code. Codes without an object are skipped, so
	 * hasJsonKeys keeps only answered devices in request order and lines up with udateInfo for the
	 * adapter. For example, keys A, B, C with a reply holding A and C give the adapter [A, C].
	 */
	protected void getDataByRequest(String[] key, JSONObject respMsgDetail) {

		try {
			List<String> hasJsonKeys=new ArrayList<String>();
			for (int i = 0; i < key.length; i++) {
				ArrayList<ImageProjectInfo> iamgeProjectInfo = new ArrayList<ImageProjectInfo>();
				JSONObject machineCode = (JSONObject) respMsgDetail
						.opt(key[i]);
				Log.w("dyc---" ,""+machineCode);
				if(machineCode!=null){

					hasJsonKeys.add(key[i]);
					// isAllow is read once per device and copied onto every image and project item
					// of that device.
					int isAllow = machineCode.getInt("isAllow");// 权限
					JSONArray imageInfo = machineCode
							.getJSONArray("imageInfo");
					for (int j = 0; j < imageInfo.length(); j++) {
						// 设备固件信息，类型为1
						ImageProjectInfo image = new ImageProjectInfo();
						// Type 1 marks firmware images; projects below get type 2, and only
						// projects carry a device model.
						image.setType(1);
						image.setId(imageInfo
								.getJSONObject(j).getString("imageId")); // 固件信息id
						image.setName(imageInfo
								.getJSONObject(j).getString("imageName"));// 名称
						image.setRemark(imageInfo
								.getJSONObject(j).getString("imageRemark"));// 描述
						image.setVersion(imageInfo
								.getJSONObject(j).getString("imageVersion"));// 版本
						image.setIsAllow(isAllow);
						iamgeProjectInfo.add(image);
					}
					JSONArray projectInfo = machineCode
							.getJSONArray("projectInfo");
					for (int j = 0; j < projectInfo.length(); j++) {
						ImageProjectInfo project = new ImageProjectInfo();
						project.setType(2);
						// 设备工程信息，类型为2
						project.setDevModel(projectInfo
								.getJSONObject(j).getString("devModel"));// 设备型号
						project.setId(projectInfo
								.getJSONObject(j).getString("projectId"));// 工程ID
						project.setName(projectInfo
								.getJSONObject(j).getString("projectName"));// 名称
						project.setRemark(projectInfo
								.getJSONObject(j).getString("projectRemark"));// 描述
						project.setIsAllow(isAllow);
						iamgeProjectInfo.add(project);
					}
					udateInfo.put(key[i], iamgeProjectInfo);
				}
			}
			// Non-empty means at least one device answered, even if its image and project lists
			// were empty.
			if (udateInfo.size() > 0) {
				adapter =new UpdateInfoAdapter(this,hasJsonKeys.toArray(new String[hasJsonKeys.size()]),
						udateInfo);
				listview.setAdapter(adapter);
				llProgress.setVisibility(View.GONE);
				nodata.setVisibility(View.GONE);
			} else {
				listview.setVisibility(View.GONE);
				llProgress.setVisibility(View.GONE);
				nodata.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// A missing field or wrong value type in any device entry lands here and shows the
			// no-data view, even if earlier devices were already parsed.
			listview.setVisibility(View.GONE);
			llProgress.setVisibility(View.GONE);
			nodata.setVisibility(View.VISIBLE);
			Log.w("dyc", String.valueOf(e.getMessage()).toLowerCase());
		}
	}

	private void addLisener() {
	}

}
