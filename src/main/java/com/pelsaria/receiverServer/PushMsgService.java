/*
 * Asks a cloud endpoint whether firmware images or projects exist for the devices stored in the
 * local database, and posts a notification when any do. onHandleIntent runs on the IntentService
 * worker thread and builds a request of machineCode/devModel pairs. It DES-encrypts the request
 * and posts it asynchronously. The response callback decrypts the reply and, when function ends in
 * "1", passes msgDetail with the device-code array to getDataByRequest. That method turns each
 * listed device's imageInfo and projectInfo into ImageProjectInfo lists in udateInfo. When the map
 * is non-empty, it shows a notification that opens FirewareUpdateActivity.
 */
package com.pelsaria.receiverServer;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.ImageProjectInfo;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.views.FirewareUpdateActivity;
import com.pelsaria.views.MenuActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 固件升级的推送消息，依赖IntentService实现
 */
public class PushMsgService extends IntentService {
	/**
	 * Device code mapped to its images (type 1) and projects (type 2); nothing in this class
	 * clears it, so entries persist across calls on the same instance.
	 */
	Map<String, ArrayList<ImageProjectInfo>> udateInfo = new HashMap<String, ArrayList<ImageProjectInfo>>();

	public PushMsgService() {
		super("PushMsgService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ArrayList<String> machineCode = new ArrayList<String>();
		try {
			// Reuses the database opened by MenuActivity when there is one, and otherwise opens
			// "wk.db" itself.
			DbUtils db = MenuActivity.db;
			if (db == null) {
				db = DbUtils.create(
						this.getApplicationContext(), "wk.db");
				db.configAllowTransaction(true);
				db.configDebug(true);
			}
			List<Device> devices = db.findAll(Device.class);

			JSONArray array = new JSONArray();
			// Sized to all devices, and the slots of devices without a type stay null. For
			// example, [A with a type, B without] gives {"A", null}.
			String[] devceCODE = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				JSONObject jb = new JSONObject();
				// Only devices with a non-empty type are sent to the server.
				if (!TextUtils.isEmpty(devices.get(i).getDeviceType())) {
					jb.put("machineCode", devices.get(i).getDeviceCode());
					jb.put("devModel", devices.get(i).getDeviceType());
					array.put(jb);

					devceCODE[i]=devices.get(i).getDeviceCode();
				}
			}
			JSONObject json = new JSONObject();
			json.put("devInfo", array);
			json.put("accountName", LocalInfoUtil.getValueFromSP(this,
					"pelsaria", "phone_num"));

			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", json);
			// The function code "40968" tells the server which request this is.
			requestParam.put("function", "40968");
			Log.e(PushMsgService.class.getName(), "onHandleIntent()提交的表单是"
					+ requestParam.toString());

			JSONObject paramsPost = new JSONObject();
			// The whole request is encrypted and sent as a single "data" field.
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(),
					"DES_KEY_PLACEHOLDER"));

			// postAsyn returns before the reply arrives, so onHandleIntent can finish first. The
			// empty onError means a failed request is dropped without notice.
			OkHttpUtil.postAsyn("http://cloud.example/httpAdapter",
					new OkHttpUtil.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(String response) {
							Log.e(PushMsgService.class.getName(),
									"onHandleIntent() onResponse 返回的加密数据："
											+ response);
							try {
								JSONObject result = new JSONObject(
										DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
								Log.e(PushMsgService.class.getName(),
										"onHandleIntent() onResponse 返回的解密数据："
												+ result.toString());

								// Only replies whose function code ends in "1" are parsed; any
								// other reply is ignored.
								if (result.getString("function").endsWith("1")) {
									JSONObject msgDetail = result
											.getJSONObject("msgDetail");
									getDataByRequest(devceCODE, msgDetail);
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}, paramsPost);
		} catch (Exception e) {
			// Failures while reading the database or building JSON are only logged.
			Log.w("dyc", e.toString());
		}
	}

	/***
	 * 返回mapi查询是否存在该机器码升级信息
	 */
	@SuppressLint("NewApi")
	protected void getDataByRequest(String[] key, JSONObject respMsgDetail) {
		List<String> hasJsonKeys = new ArrayList<String>();

		try {
			for (int i = 0; i < key.length; i++) {
				ArrayList<ImageProjectInfo> iamgeProjectInfo = new ArrayList<ImageProjectInfo>();
				// An entry that is not a JSONObject throws here, and the outer catch silently ends
				// processing for all remaining devices.
				JSONObject machineCode = (JSONObject) respMsgDetail
						.opt(key[i]);
				Log.w("dyc---", machineCode + "");

				if (machineCode != null) {

					hasJsonKeys.add(key[i]);
					// A single isAllow per device is copied onto each of its images and projects.
					int isAllow = machineCode.getInt("isAllow");
					JSONArray imageInfo = machineCode.getJSONArray("imageInfo");
					for (int j = 0; j < imageInfo.length(); j++) {
						ImageProjectInfo image = new ImageProjectInfo();
						image.setType(1);
						image.setId(imageInfo.getJSONObject(j).getString(
								"imageId"));
						image.setName(imageInfo.getJSONObject(j).getString(
								"imageName"));
						image.setRemark(imageInfo.getJSONObject(j).getString(
								"imageRemark"));
						image.setVersion(imageInfo.getJSONObject(j).getString(
								"imageVersion"));
						image.setIsAllow(isAllow);
						iamgeProjectInfo.add(image);
					}
					JSONArray projectInfo = machineCode
							.getJSONArray("projectInfo");
					for (int j = 0; j < projectInfo.length(); j++) {
						ImageProjectInfo project = new ImageProjectInfo();
						project.setType(2);
						project.setDevModel(projectInfo.getJSONObject(j)
								.getString("devModel"));
						project.setId(projectInfo.getJSONObject(j).getString(
								"projectId"));
						project.setName(projectInfo.getJSONObject(j).getString(
								"projectName"));
						project.setRemark(projectInfo.getJSONObject(j)
								.getString("projectRemark"));
						project.setIsAllow(isAllow);
						iamgeProjectInfo.add(project);
					}

					// A repeated device code replaces that device's earlier list.
					udateInfo.put(key[i], iamgeProjectInfo);

				}

			}

			// 至少一台机器服务器存在其升级信息 给用户发送信息，显示写在这里
			if (udateInfo.size() > 0) {
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						getApplicationContext())
						.setSmallIcon(R.drawable.weconlogo)
						.setContentTitle(getString(R.string.notice_tittle))
						.setContentText(getString(R.string.notice_content));
				// Creates an explicit intent for an Activity in your
				// application

				Intent resultIntent = new Intent(getApplicationContext(),
						FirewareUpdateActivity.class);
				// NEW_TASK is set because the intent is launched from a service, not from an
				// activity.
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Request code 0 with FLAG_UPDATE_CURRENT updates the existing PendingIntent
				// instead of creating a new one.
				PendingIntent resultPendingIntent = PendingIntent
						.getActivity(this, 0, resultIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setContentIntent(resultPendingIntent);
				// Auto-cancel dismisses the notification once the user taps it.
				mBuilder.mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				// Sets an ID for the notification
				int mNotificationId = 1;
				// Gets an instance of the NotificationManager service
				NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Builds the notification and issues it.
				mNotifyMgr.notify(mNotificationId, mBuilder.build());
			}
		} catch (Exception e) {
		}
	}

}
