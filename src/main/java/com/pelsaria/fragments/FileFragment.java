/*
 * Shows a grid whose first tile is a built-in "my device" entry, followed by the folders stored in
 * the activity's local database. A top-bar menu lets the user create, rename or delete folders.
 * Each change is sent DES-encrypted to the server and mirrored into the database. At startup a
 * chain of async calls runs, chosen by network and the saved "lan" flag: folders (221), then
 * devices, then products, with getProductNum as the fallback. getProductNum tallies bound products
 * and starts LAN socket probes whose replies return through handler. The shared field nOperateType
 * links the menu, the cancel icon and the tile click listener, and decides what a tile tap does.
 */
package com.pelsaria.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.special.ResideMenu.ResideMenu;
import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.adapter.FileDragAdapter;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.DeviceBack;
import com.pelsaria.bean.File;
import com.pelsaria.bean.Product;
import com.pelsaria.tools.DataTools;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.tools.UUIDUtils;
import com.pelsaria.views.DeviceListActivity;
import com.pelsaria.views.GetStateScoket;
import com.pelsaria.views.MenuActivity;
import com.pelsaria.widget.DynamicGridView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method reads the database and myHandler through a cast of getActivity() to MenuActivity,
 * so the fragment must be hosted by that activity.
 */
public class FileFragment extends BaseFragment {
	private View parentView;
	private ResideMenu resideMenu;
	private ImageView ivDel, ivCancleDel;// 编辑或取消编辑
	/**
	 * Menu labels in dialog order; the chosen index is stored straight into nOperateType, so 0
	 * means create, 1 rename and 2 delete.
	 */
	private String[] areas;
	private int nOperateType;// 操作类型：-1无、0创建文件夹、1重命名文件夹、2删除文件夹
	/**
	 * Backs the adapter; both rebuild methods put the synthetic "my device" tile at index 0 and
	 * the stored folders after it.
	 */
	private ArrayList<File> fileList = new ArrayList<File>();
	/**
	 * Replaced by a new instance on every rebuild, so setStatus calls always act on whichever
	 * adapter is currently set on the grid.
	 */
	private FileDragAdapter adapter;
	/**
	 * Reused buffer: updateNoReqestGridView fills it with every stored device, and delfile fills
	 * it with the devices of the folder being deleted, which its success branch then removes from
	 * the database.
	 */
	private ArrayList<Device> deviceList = new ArrayList<Device>();
	/**
	 * Folder currently being created, renamed or deleted; getFileListInfo with any type other than
	 * 221 and delfile read its id and remark, so it must be set before those calls.
	 */
	private File itemfile;
	private DynamicGridView gridView;
	/**
	 * Passed to DeviceListActivity. It comes from the last product's dateTime in the server reply,
	 * from the server's system-time text, or from the local clock in getProductNum.
	 */
	private String datetime;
	/**
	 * Sum of productEnd over products whose name contains either cloud-monitor marker; reset to 0
	 * before each tally and passed on as "addnum".
	 */
	private int productBindNum = 0;// 绑定数量
	private AdapterView.OnItemClickListener dragItemLisener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Tile 0 is the "my device" entry; tapping it always opens the device list, whatever
			// the current mode.
			if (position == 0) {
				File file = adapter.getItem(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("file", file);
				bundle.putInt("addnum", productBindNum);
				bundle.putString("datetime", datetime);
				((MenuActivity) getActivity()).openActivity(DeviceListActivity.class,
						bundle, 0);
				// Opening the device list also leaves any rename or delete mode, so the menu icon
				// is back when the user returns.
				nOperateType = -1;
				adapter.setStatus(false);
				ivDel.setVisibility(View.VISIBLE);
				ivCancleDel.setVisibility(View.GONE);
			} else {
				// Rename mode, entered from the menu; each tap on a folder opens a rename dialog
				// and the mode stays on until cancel is tapped.
				if (nOperateType == 1) {
					final EditText text = new EditText(getActivity());
					text.setHint(getString(R.string.num_six));
					itemfile = adapter.getItem(position);
					// Pre-fills the current name so the user edits it rather than retyping it.
					if(itemfile.getReMark()!=null){
						text.setText(itemfile.getReMark());
						text.requestFocus();
					}
					new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.renamefile))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(text)
							.setPositiveButton(getString(R.string.input_Ok),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// Empty input keeps the old name, but the update and
											// server sync below still run.
											if (!"".equals(text.getText().toString())) {
												String str = text.getText().toString();
												// ASCII commas become full-width ones one for one,
												// so the length check below sees the same count; for
												// example "a,b" becomes "a，b", still 3 characters.
												if (str.indexOf(",") != -1) {
													str = str.replaceAll(",", "，");
												}
												// More than 6 characters shows a hint and returns
												// before the database update; the dialog has already
												// closed, so the user must tap the folder again.
												if(str.length()>6){
													Toast.makeText(getActivity(),
															getString(R.string.input_six),
															Toast.LENGTH_SHORT).show();
													return;
												}
												itemfile.setReMark(str);
											}
											// The local update comes first; getFileListInfo(222)
											// then sends itemfile's id and name and rebuilds the
											// grid from the database when the reply arrives.
											try {
												((MenuActivity) getActivity()).db
														.update(itemfile);
												getFileListInfo(222);
											} catch (DbException e) {
												e.printStackTrace();
											}
										}
									})
							.setNegativeButton(getString(R.string.input_Cancel), null)
							.show();
				} else if (nOperateType == 2) {
					// Delete mode: a confirm dialog built from dialog_hint names the folder, and
					// only the sure button starts the request.
					itemfile = adapter.getItem(position);
					// 删除对话框
					final View layout = getActivity().getLayoutInflater()
							.inflate(R.layout.dialog_hint, null);
					final AlertDialog ReAlert = new AlertDialog.Builder(
							getActivity()).setView(layout).create();
					ReAlert.setTitle(getString(R.string.warm_pro));
					TextView tv = (TextView) layout.findViewById(R.id.tvhint);
					tv.setText(String.format(getString(R.string.del_dev_folder),
							itemfile.getReMark()));
					layout.findViewById(R.id.sure).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// SHOW_DELETE is shown before the request; handler cases 20
									// and 21 both send DISMISS_DELETE to close it.
									ReAlert.dismiss();
									((MenuActivity) getActivity()).myHandler
											.sendEmptyMessage(MenuActivity.SHOW_DELETE);
									delfile();

								}

							});
					layout.findViewById(R.id.cancle).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ReAlert.dismiss();

								}

							});
					ReAlert.show();
				} else {
					// No edit mode: the tapped folder opens in the device list with the current
					// bound count and datetime.
					File file = adapter.getItem(position);
					
					Bundle bundle = new Bundle();
					bundle.putSerializable("file", file);
					bundle.putInt("addnum", productBindNum);
					bundle.putString("datetime", datetime);
					((MenuActivity) getActivity()).openActivity(
							DeviceListActivity.class, bundle, 0);
				}
			}
		}
	};

	/**
	 * Runs on the main thread. Messages 20 and 21 come from delfile's result, and this handler is
	 * also given to GetStateScoket, whose cases 24 and 25 read a DeviceBack object and an arg1
	 * count.
	 */
	@SuppressLint({ "HandlerLeak", "DefaultLocale" })
	private Handler handler = new Handler() {
		// 主handler
		@Override
		public void handleMessage(Message msg) {
			synchronized (msg) {
				switch (msg.what) {
				// Delete succeeded: the grid is rebuilt from the database with no request (222).
				// Delete mode stays on while any folder remains and ends when none are left.
				case 20:
					try {
						updateGridView(222);
						ArrayList<File> dbfile = (ArrayList<File>) ((MenuActivity) getActivity()).db
								.findAll(File.class);
						if (dbfile.size() > 0) {
							nOperateType = 2;
							adapter.setStatus(true);
						} else {
							nOperateType = -1;
							adapter.setStatus(false);
							ivDel.setVisibility(View.VISIBLE);
							ivCancleDel.setVisibility(View.GONE);
						}
						((MenuActivity) getActivity()).myHandler
								.sendEmptyMessage(MenuActivity.DISMISS_DELETE);

						Toast.makeText(getActivity(),
								getString(R.string.delet_device_success), Toast.LENGTH_SHORT)
								.show();

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Delete failed, or its reply could not be read: the progress is closed, the
				// database is left unchanged and a failure hint is shown.
				case 21:
					((MenuActivity) getActivity()).myHandler
							.sendEmptyMessage(MenuActivity.DISMISS_DELETE);

					Toast.makeText(getActivity(), getString(R.string.delet_device_fail),
							Toast.LENGTH_SHORT).show();

					break;
				// A device answered on the LAN: its fadeBack JSON carries a Hard_Info object, and
				// the stored device with the matching code is marked online (state 1) with its
				// password, LAN address, time and model.
				case 24:
					DeviceBack devicestate = (DeviceBack) msg.obj;
					try {
						JSONObject answer = new JSONObject(devicestate.fadeBack);
						JSONObject obj = answer.getJSONObject("Hard_Info");
						try {
							List<Device> dbdevices = ((MenuActivity) getActivity()).db
									.findAll(Device.class);
							if (dbdevices != null && dbdevices.size() > 0) {
								for (Device device : dbdevices) {
									if (!TextUtils.isEmpty(device.getDeviceCode())) {
										// The reply id is lower-cased before comparing, so a
										// reported "AB12" only matches a stored code "ab12".
										if (device.getDeviceCode().equals(
												obj.getString("id").toLowerCase())) {
											device.setUserPwd(obj.getString("UserPasswd"));
											device.setIpLan(devicestate.getIp());
											device.setCreateTime(devicestate.getCreateTime());
											device.setDeviceType(obj.getString("Model"));
											device.setDeviceState(1);
											((MenuActivity) getActivity()).db.update(device);
										}
									}

								}
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				// The probe run has ended; arg1 above 0 shows the success hint, otherwise the
				// timeout hint. The null check skips this when the fragment is no longer attached.
				case 25:
					if (getActivity() != null) {
						((MenuActivity) getActivity()).myHandler
								.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
						Toast.makeText(getActivity(), getString(msg.arg1 > 0 ? R.string.sucess_update
								: R.string.contimeout_update), Toast.LENGTH_SHORT).show();
					}

					break;
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The order must match nOperateType: index 0 create, 1 rename, 2 delete.
		areas = new String[] { getString(R.string.add_file), getString(R.string.renamefile), getString(R.string.fun_delete)};
		nOperateType = -1;
		parentView = inflater.inflate(R.layout.fragment_file, container, false);
		// initViews must run before addLisener because it assigns gridView.
		initViews();
		addLisener();
		return parentView;
	}

	private void initViews() {
		MenuActivity parentActivity = (MenuActivity) getActivity();
		resideMenu = parentActivity.getResideMenu();
		// The title and the two edit icons belong to the activity's ResideMenu bar, not to this
		// fragment's layout.
		TextView tvTittle = (TextView) resideMenu.findViewById(R.id.nav_tittle);
		ivDel = (ImageView) resideMenu.findViewById(R.id.delete);
		ivCancleDel = (ImageView) resideMenu.findViewById(R.id.cancle_delete);
		ivDel.setVisibility(View.VISIBLE);
		ivCancleDel.setVisibility(View.GONE);
		tvTittle.setText(getString(R.string.devices_list));
		gridView = (DynamicGridView) parentView.findViewById(R.id.grid_view);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		((MenuActivity) getActivity()).myHandler
				.sendEmptyMessage(MenuActivity.SHOW_LOADING);
		ConnectivityManager connectMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		// With no network or no Wi-Fi the "lan" flag is reset to "0" and the full server sync
		// starts with folders (221).
		if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
			LocalInfoUtil.saveValue(getActivity(), "pelsaria", "lan", "0");
			updateGridView(221);
		} else {
			String lastgate = LocalInfoUtil.getValueFromSP(getActivity(),
					"pelsaria", "lan");

			// On Wi-Fi with a saved "lan" of "1", the grid is filled from the database and 223
			// skips the server, going straight to getProductNum and the LAN probes.
			if ("1".equals(lastgate)) {
				updateGridView(223);
			} else {
				updateGridView(221);
			}

		}
		// Needs ivDel and ivCancleDel, which are assigned above.
		initSelfAlert();
	}

	/**
	 * 初始化对话框
	 */
	private void initSelfAlert() {
		// The menu only opens while ivDel is visible, so it cannot be opened again while a rename
		// or delete mode is active.
		ivDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ivDel.getVisibility() == View.VISIBLE)
					new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.choose_fun))
							.setItems(areas, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// which is the index into areas, and it becomes the mode
									// directly.
									nOperateType = which;

									if (nOperateType == 0) {// 创建文件夹
										// Creating is done entirely through the dialog, so the
										// mode goes back to -1 at once and tile taps keep opening
										// folders.
										nOperateType = -1;
										final EditText text = new EditText(getActivity());
										text.setHint(getString(R.string.num_six));
										new AlertDialog.Builder(getActivity())
												.setTitle(getString(R.string.folder))
												.setIcon(android.R.drawable.ic_menu_add)
												.setView(text)
												.setPositiveButton(
														getString(R.string.input_Ok),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// New folders get filetype 1 (the "my device" tile
																// uses 0) and a generated id that the server later
																// echoes back as fileId.
																File file = new File();
																file.setFiletype(1);
																file.setId(UUIDUtils
																		.generate());
																// An empty name falls back to the default folder
																// label; the comma swap and the 6-character limit
																// below work as in rename.
																if ("".equals(text.getText().toString())) {
																	file.setReMark(getString(R.string.folder));
																} else {
																	String str = text
																			.getText()
																			.toString();
																	if (str.indexOf(",") != -1) {
																		str = str
																				.replaceAll(
																						",",
																						"，");
																	}
																	if (str.length() > 6) {
																		Toast.makeText(
																				getActivity(),
																				getString(R.string.input_six),
																				Toast.LENGTH_SHORT)
																				.show();
																		return;
																	}
																	file.setReMark(str);
																}
																try {
																	// itemfile must be the new folder, because
																	// getFileListInfo(222) sends its id and name.
																	itemfile = file;
																	((MenuActivity) getActivity()).db
																			.save(file);
																	getFileListInfo(222);
																} catch (DbException e) {
																	e.printStackTrace();
																}
															}
														})
												.setNegativeButton(
														getString(R.string.input_Cancel),
														null).show();
									} else if (nOperateType == 1) {// 重命名文件夹
										// Rename mode only swaps the icons; the adapter status
										// stays false, and the next folder tap opens the rename
										// dialog.
										ivDel.setVisibility(View.GONE);
										ivCancleDel.setVisibility(View.VISIBLE);
									}  else if (nOperateType == 2) {// 删除文件夹
										// Delete mode also switches the adapter status on, the
										// same state handler case 20 keeps while folders remain.
										adapter.setStatus(true);
										ivDel.setVisibility(View.GONE);
										ivCancleDel.setVisibility(View.VISIBLE);
									}
									dialog.dismiss();

								}
							}).show();
			}
		});

		// Leaves either edit mode: the mode goes back to -1, the adapter status is cleared and the
		// menu icon is restored.
		ivCancleDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ivCancleDel.getVisibility() == View.VISIBLE) {
					nOperateType = -1;
					adapter.setStatus(false);
					ivDel.setVisibility(View.VISIBLE);
					ivCancleDel.setVisibility(View.GONE);

				}
			}
		});
	}

	// 设备列表
	private void updateGridView(int type) {
		// Rebuilds the grid from the database. Type 221 then fetches the folder list from the
		// server, 223 goes to getProductNum, and any other type, such as 222, only refreshes the
		// grid.
		fileList.clear();
		try {
			File mydevice = new File();
			// The "my device" tile gets a fresh id on each rebuild and is never saved, so tile 0
			// cannot be looked up by id.
			mydevice.setId(UUIDUtils.generate());
			mydevice.setFiletype(0);
			mydevice.setReMark(getString(R.string.my_device));
			fileList.add(mydevice);
			ArrayList<File> dbfile = (ArrayList<File>) ((MenuActivity) getActivity()).db
					.findAll(File.class);
			System.out.println("dbfile==" + dbfile);
			// A null result from findAll is treated as no folders, leaving only the "my device"
			// tile.
			if (dbfile != null) {
				fileList.addAll(dbfile);
			}
			adapter = new FileDragAdapter(getActivity(), fileList, false);
			gridView.setAdapter(adapter);
			if (type == 221) {
				getFileListInfo(type);
			} else if (type == 223) {
				getProductNum();
			}
		} catch (DbException e) {
			e.printStackTrace();

		}
	}

	// 无请求后台，更新网格窗口
	private void updateNoReqestGridView() {
		// Same rebuild as updateGridView, then every stored device is marked offline (state 0) and
		// saved before the device list is requested. It is called after a successful 221 folder
		// sync.
		fileList.clear();
		try {
			File mydevice = new File();
			mydevice.setId(UUIDUtils.generate());
			mydevice.setFiletype(0);
			mydevice.setReMark(getString(R.string.my_device));
			fileList.add(mydevice);
			ArrayList<File> dbfile = (ArrayList<File>) ((MenuActivity) getActivity()).db
					.findAll(File.class);
			if (dbfile != null) {
				fileList.addAll(dbfile);
			}
			adapter = new FileDragAdapter(getActivity(), fileList,false);
			gridView.setAdapter(adapter);
			deviceList.clear();
			ArrayList<Device> devices = (ArrayList<Device>) ((MenuActivity) getActivity()).db
					.findAll(Device.class);
			if (devices != null && devices.size() > 0) {
				for (int i = 0; i < devices.size(); i++) {
					Device d = devices.get(i);
					d.setDeviceState(0);
					((MenuActivity) getActivity()).db.update(d);
					deviceList.add(d);
				}
			}
			getDeviceListInfo();
		} catch (DbException e) {
			e.printStackTrace();

		}
	}

	private void addLisener() {
		gridView.setOnItemClickListener(dragItemLisener);

	}

	/**
	 * 获取设备列表信息
	 * 
	 */
	private void getDeviceListInfo() {
		// Without a saved phone number nothing is sent and no later step of the chain runs.
		String phone = LocalInfoUtil.getValueFromSP(getActivity(),
				"pelsaria", "phone_num");
		if (!TextUtils.isEmpty(phone)) {
			StringBuffer devesCode = new StringBuffer();
			StringBuffer remarksList = new StringBuffer();
			StringBuffer fileIdList = new StringBuffer();

			try {
				// Function 40970 asks for the account's devices; the code, remark and folder lists
				// are built empty here, so only the account name selects the result.
				JSONObject jsonUser = new JSONObject();
				jsonUser.put("accountName", phone);
				String codeList = devesCode.toString();
				String remarks = remarksList.toString();
				if (codeList.contains(",")) {
					String requestCodeList = codeList.substring(0,
							codeList.length());
					codeList = requestCodeList;
				}
				if (remarks.contains(",")) {
					String requestremarks = remarks.substring(0,
							remarks.length());
					remarks = requestremarks;
				}
				jsonUser.put("machineCodeList", codeList);
				jsonUser.put("remarks", remarks);
				jsonUser.put("fileIdList", fileIdList);
				JSONObject requestParam = new JSONObject();
				requestParam.put("msgDetail", jsonUser);
				requestParam.put("function", "40970");
				Log.e(FileFragment.class.getName(), "getDeviceListInfo()提交的表单是"
						+ requestParam.toString());
				JSONObject paramsPost = new JSONObject();
				// Every request in this fragment uses the same envelope: the JSON is DES-encrypted
				// and placed under "data", and the reply is decrypted with the same key.
				paramsPost.put("data",
						DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));
				OkHttpUtil.postAsyn("http://api.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {

							@Override
							public void onError(Request request, Exception e) {
								// A network failure falls back to getProductNum, which works from
								// products and devices already stored.
								getProductNum();
							}

							@Override
							public void onResponse(String response) {
								Log.e(FileFragment.class.getName(),
										"getDeviceListInfo() onResponse 返回的加密数据："
												+ response);
								try {
									JSONObject result = new JSONObject(DesUtil
											.decrypt(response, "YOUR_DES_KEY"));
									// 解密数据含设备密码，不写入日志
									Log.e(FileFragment.class.getName(),
											"getDeviceListInfo() onResponse 返回的解密数据：");

									// function "1" marks success. Each devInfo entry is matched to
									// a stored device by machineCode, updated if found and saved
									// as new otherwise.
									if (result.getString("function").equals("1")) {
										JSONArray ja = result.getJSONObject(
												"msgDetail").getJSONArray(
												"devInfo");
										if (ja.length() > 0) {
											for (int i = 0; i < ja.length(); i++) {
												Device device = ((MenuActivity) getActivity()).db.findFirst(Selector.from(Device.class)
														.where("deviceCode", "=",ja.getJSONObject(i).getString("machineCode")));
												if (device != null) {
													device.setUserPwd(ja.getJSONObject(i).getString("userPwd"));
													if(!ja.getJSONObject(i).isNull("devState")){
														// devState is parsed as an int; a non-numeric value
														// throws, and the catch below falls back to
														// getProductNum, keeping devices already written in
														// this loop.
														device.setDeviceState(Integer.parseInt( ja.getJSONObject(i).getString("devState")));
													}
													if(!ja.getJSONObject(i).isNull("countryType")){
														device.setCountryType(ja.getJSONObject(i).getString("countryType"));
													}
													device.setDeviceType(ja.getJSONObject(i).getString("devModel"));
													device.setIp(ja.getJSONObject(i).getString("devIp"));
													device.setPort(ja.getJSONObject(i).getString("upnpport"));
													device.setImageList(ja.getJSONObject(i).getString("imageList"));
													if(!ja.getJSONObject(i).isNull("lcd")){
														if(ja.getJSONObject(i).getString("lcd")!=null){
															device.setLcd(ja.getJSONObject(i).getString("lcd"));
														}
													}
													if(!ja.getJSONObject(i).isNull("fileId")){
														if(ja.getJSONObject(i).getString("fileId")!=null){
															device.setFileId(ja.getJSONObject(i).getString("fileId"));
														}
													}
													// The note is only changed when the reply carries a
													// non-null remark; otherwise the stored note is
													// kept.
													if(!ja.getJSONObject(i).isNull("remark")){
														if(ja.getJSONObject(i).getString("remark")==null){
															device.setDeviceNote(ja.getJSONObject(i).getString("devModel"));
														}else{
															device.setDeviceNote(ja.getJSONObject(i).getString("remark"));
														}
													}
													((MenuActivity) getActivity()).db.update(device);
												} else {
													Device device1 = new Device();
													device1.setDeviceCode( ja.getJSONObject(i).getString("machineCode"));
													device1.setUserPwd(ja.getJSONObject(i).getString("userPwd"));
													if(!ja.getJSONObject(i).isNull("devState")){
														device1.setDeviceState(Integer.parseInt( ja.getJSONObject(i).getString("devState")));
													}
													if(!ja.getJSONObject(i).isNull("countryType")){
														device1.setCountryType(ja.getJSONObject(i).getString("countryType"));
													}
													device1.setDeviceType(ja.getJSONObject(i).getString("devModel"));
													device1.setIp(ja.getJSONObject(i).getString("devIp"));
													device1.setPort(ja.getJSONObject(i).getString("upnpport"));
													device1.setImageList(ja.getJSONObject(i).getString("imageList"));
													if(!ja.getJSONObject(i).isNull("lcd")){
														if(ja.getJSONObject(i).getString("lcd")!=null){
															device1.setLcd(ja.getJSONObject(i).getString("lcd"));
														}
													}
													if(!ja.getJSONObject(i).isNull("fileId")){
														if(ja.getJSONObject(i).getString("fileId")!=null){
															device1.setFileId(ja.getJSONObject(i).getString("fileId"));
														}
													}
													if(!ja.getJSONObject(i).isNull("remark")){
														if(ja.getJSONObject(i).getString("remark")==null){
															device1.setDeviceNote(ja.getJSONObject(i).getString("devModel"));
														}else{
															device1.setDeviceNote(ja.getJSONObject(i).getString("remark"));
														}
													}
													((MenuActivity) getActivity()).db.save(device1);
												}

											}
										}
										// On success the chain moves on to products, unless the
										// fragment has been detached in the meantime.
										if (((MenuActivity) getActivity()) != null) {
											getDeviceListMessage();
										}

									} else {
										// Any other function value skips the product request and
										// goes to getProductNum.
										getProductNum();
									}

								} catch (Exception e) {
									e.printStackTrace();
									getProductNum();
								}
							}
						}, paramsPost);
			} catch (Exception e) {

			}
		}
	}

	/**
	 *获取设备列表消息
	 * 
	 */
	private void getDeviceListMessage() {
		// Function 40972 fetches the account's products, which decide productBindNum and datetime.
		String phone = LocalInfoUtil.getValueFromSP(getActivity(),
				"pelsaria", "phone_num");
		try {
			JSONObject json = new JSONObject();
			json.put("accountName", phone);
			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", json);
			requestParam.put("function", "40972");
			Log.e(FileFragment.class.getName(), "getDeviceListMessage()提交的表单是"
					+ requestParam.toString());
			JSONObject paramsPost = new JSONObject();
			paramsPost.put("data",
					DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));
			OkHttpUtil.postAsyn("http://api.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {
							// A network failure closes the loading indicator, runs getProductNum
							// from stored products and shows the timeout hint.
							if (((MenuActivity) getActivity()) != null) {
								((MenuActivity) getActivity()).myHandler
										.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
								getProductNum();
								Toast.makeText(
										getActivity(),
										getString(R.string.contimeout_update),
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onResponse(String response) {
							Log.e(FileFragment.class.getName(),
									"getDeviceListMessage() onResponse 返回的加密数据："
											+ response);
							// Reset before counting so a repeated reply cannot add to an old
							// total.
							productBindNum = 0;
							try {
								JSONObject result = new JSONObject(DesUtil
										.decrypt(response, "YOUR_DES_KEY"));
								Log.e(FileFragment.class.getName(),
										"getDeviceListMessage() onResponse 返回的解密数据："
												+ result.toString());

								if (result.getString("function").equals("1")) {
									JSONArray ja = result.getJSONObject(
											"msgDetail").getJSONArray(
											"productInfo");
									if (ja.length() > 0) {

										// 存入产品
										ArrayList<Product> products = (ArrayList<Product>) ((MenuActivity) getActivity()).db
												.findAll(Product.class);
										if (products != null) {
											((MenuActivity) getActivity()).db
													.deleteAll(Product.class);
										}
										for (int i = 0; i < ja.length(); i++) {

											Product product = new Product();
											product.setId(ja.getJSONObject(i)
													.getString("Id"));
											product.setProductId(ja
													.getJSONObject(i).getString(
															"productId"));
											String productName = ja
													.getJSONObject(i).getString(
															"productName");
											product.setProductName(productName);
											if (!ja.getJSONObject(i).isNull(
													"machineCode")) {
												product.setMachineCode(ja
														.getJSONObject(i)
														.getString("machineCode"));
											}
											product.setProductCreateDateTime(ja
													.getJSONObject(i)
													.getString(
															"productCreateDateTime"));
											product.setProductType(ja
													.getJSONObject(i)
													.getString("productType"));
											String productEnd = ja
													.getJSONObject(i).getString(
															"productEnd");
											product.setProductEnd(productEnd);
											// Overwritten for each product, so the last entry's
											// dateTime is the one kept.
											datetime = ja.getJSONObject(i)
													.getString("dateTime");
											if (productEnd != null) {
												// Only positive integers without a leading zero
												// count: "12" matches, "0", "012" and "-3" do not. A
												// name holding both markers is counted twice.
												boolean isMatch = Pattern
														.matches("^[1-9]\\d*$",
																productEnd);
												if (isMatch) {
													if (productName
															.indexOf("云监控") != -1) {
														productBindNum = productBindNum + Integer.parseInt(productEnd);
														Log.d("productBindNum  云=", 
																productBindNum + "");
													}
													if (productName
															.indexOf("Cloud Monitor") != -1) {
														productBindNum = productBindNum + Integer.parseInt(productEnd);
														Log.d("productBindNum  国外云=", 
																productBindNum + "");
													}
												}

											}
											((MenuActivity) getActivity()).db
													.save(product);
										}
									}
									((MenuActivity) getActivity()).myHandler
											.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
									Toast.makeText(
											getActivity(),
											getString(R.string.sucess_update),
											Toast.LENGTH_SHORT).show();
									} else {
										// A failure reply whose resultInfor contains the
										// system-time marker is still treated as success: the
										// marker is removed and the rest becomes datetime. Any
										// other failure goes to getProductNum.
										String sysDate = result.getJSONObject("msgDetail").getString("resultInfor");
										if(sysDate.indexOf("系统时间")!=-1){
											sysDate = sysDate.replace("系统时间",""); 
											datetime = sysDate;
											((MenuActivity) getActivity()).myHandler
													.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
											Toast.makeText(
													getActivity(),
													getString(R.string.sucess_update),
													Toast.LENGTH_SHORT).show();
										} else {
											getProductNum();
										}
									}
								} catch (Exception e1) {
									// A reply that fails to parse only closes the loading
									// indicator; neither getProductNum nor the LAN probes run.
									if (((MenuActivity) getActivity()) != null) {
										((MenuActivity) getActivity()).myHandler
												.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
									}
									e1.printStackTrace();
								}

						}
					}, paramsPost);

		} catch (Exception e1) {
			((MenuActivity) getActivity()).myHandler
					.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
			// Building or encrypting the request failed before sending; the loading indicator is
			// closed here.
			e1.printStackTrace();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public void getProductNum() {
		productBindNum = 0;
		try {
			ArrayList<Product> products = (ArrayList<Product>) ((MenuActivity) getActivity()).db
					.findAll(Product.class);
			if (products != null && products.size() != 0) {
				for (Product p : products) {
					String productName = p.getProductName();
					String productEnd = p.getProductEnd();
					if (productEnd != null) {
						boolean isMatch = Pattern.matches("^[1-9]\\d*$",
								productEnd);
						if (isMatch) {
							if (productName.indexOf("云监控") != -1) {
								productBindNum = productBindNum + Integer.parseInt(productEnd);
								Log.d("productBindNum  本地=", productBindNum + "");
							}
							if (productName.indexOf("Cloud Monitor") != -1) {
								productBindNum = productBindNum + Integer.parseInt(productEnd);
								Log.d("productBindNum  国外云=",productBindNum + "");
							}
						}

					}
				}
			} 
			// Local time in "yyyy-MM-dd HH:mm:ss" form, the same string passed to
			// DeviceListActivity.
			DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			datetime = dateformat.format(date);
			
			// Runs only if the tally above finished without throwing.
			getDeviceState();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * 文件夹列表信息
	 * 
	 */
	private void getFileListInfo(final int type) {
		// Type 221 sends empty id and name lists to fetch the whole folder list; any other type
		// sends itemfile's id and name to create or rename that one folder.
		String phone = LocalInfoUtil.getValueFromSP(getActivity(),
				"pelsaria", "phone_num");
		if (!TextUtils.isEmpty(phone)) {
			StringBuffer fileIdList = new StringBuffer();
			StringBuffer filenameList = new StringBuffer();
			if (type == 221) {
				System.out.println("fileList.size()==" + fileList.size());
			} else {
				fileIdList.append(itemfile.getId());
				// An empty name is sent as the default folder label with a trailing comma.
				if(!"".equals(itemfile.getReMark())){
					filenameList.append(itemfile.getReMark());
				}else{
					filenameList.append(getString(R.string.folder)).append(",");
				}
			}

			try {
				JSONObject jsonUser = new JSONObject();
				jsonUser.put("accountName", phone);
				String fileids = fileIdList.toString();
				String filenames = filenameList.toString();
				if (fileids.contains(",")) {
					String requestFileids = fileids.substring(0,
							fileids.length());
					fileids = requestFileids;
				}
				if (filenames.contains(",")) {
					String requestfilenames = filenames.substring(0,
							filenameList.length());
					filenames = requestfilenames;
				}
				jsonUser.put("listfileId", fileids);
				jsonUser.put("listfileName", filenames);
				jsonUser.put("code",LocalInfoUtil.getValueFromSP(getContext(),"pelsaria", "code"));
				JSONObject requestParam = new JSONObject();
				requestParam.put("msgDetail", jsonUser);
				// Function 40979 lists or updates folders; "code" is read from the same
				// preferences as the phone number.
				requestParam.put("function", "40979");
				Log.e(FileFragment.class.getName(), "getFileListInfo()提交的表单是"
						+ requestParam.toString());
				JSONObject paramsPost = new JSONObject();
				paramsPost.put("data",
						DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));
				OkHttpUtil.postAsyn("http://api.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {

							@Override
							public void onError(Request request, Exception e) {
								// Fallback on network failure: the startup sync (221) moves on to
								// getProductNum, while a single-folder change closes loading and
								// refreshes from the database.
								if (((MenuActivity) getActivity()) != null) {
									if (type == 221) {
										getProductNum();
									} else {
										((MenuActivity) getActivity()).myHandler
										.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
										updateGridView(222);
									}
								}

							}

							@Override
							public void onResponse(String response) {
								Log.e(FileFragment.class.getName(),
										"getFileListInfo() onResponse 返回的加密数据："
												+ response);
								try {
									JSONObject result = new JSONObject(DesUtil
											.decrypt(response, "YOUR_DES_KEY"));
									Log.e(FileFragment.class.getName(),
											"getFileListInfo() onResponse 返回的解密数据："
													+ result.toString());

									if (result.getString("function").equals("1")) {
										JSONArray ja = result.getJSONObject(
												"msgDetail").getJSONArray(
												"fileInfo");
										if (ja.length() > 0) {

											// Full sync replaces all stored folders with the
											// server list, but only when that list is not empty;
											// an empty list keeps the local folders.
											if (type == 221) {
												ArrayList<File> files = (ArrayList<File>) ((MenuActivity) getActivity()).db.findAll(File.class);
												if (files != null) {
													((MenuActivity) getActivity()).db.deleteAll(File.class);
												}
												for (int i = 0; i < ja.length(); i++) {
													File dbfile = new File();
													dbfile.setId(ja.getJSONObject(i).getString("fileId"));
													dbfile.setReMark(ja.getJSONObject(i).getString("fileName"));
													dbfile.setFiletype(1);
													((MenuActivity) getActivity()).db.save(dbfile);
												}
											} else {

												// Single-folder change: each returned folder is
												// upserted by id, so a new folder is saved and a
												// renamed one is updated.
												for (int i = 0; i < ja.length(); i++) {

													File dbfile = ((MenuActivity) getActivity()).db
															.findFirst(Selector.from(File.class).where("id", "=",
																	ja.getJSONObject(i).getString("fileId")));
													if (dbfile != null) {
														dbfile.setId(ja.getJSONObject(i).getString("fileId"));
														dbfile.setReMark(ja.getJSONObject(i).getString("fileName"));
														((MenuActivity) getActivity()).db.update(dbfile);
													} else {
														File filezj = new File();
														filezj.setId(ja .getJSONObject(i).getString("fileId"));
														filezj.setReMark(ja.getJSONObject(i).getString("fileName"));
														filezj.setFiletype(1);
														((MenuActivity) getActivity()).db.save(filezj);

													}

												}

											}


										}
										// The startup sync continues with devices through
										// updateNoReqestGridView; a single change closes loading
										// and only refreshes the grid.
										if (type == 221) {
											updateNoReqestGridView();
										} else {
											if (((MenuActivity) getActivity()) != null) {
												((MenuActivity) getActivity()).myHandler
												.sendEmptyMessage(MenuActivity.DISMISS_LOADING);

												updateGridView(222);
											}

										}

									} else if (result
											.getString("function")
											.equals("0")) {
										// When resultInfor holds the logged-in-elsewhere marker,
										// the part after its first comma goes to loginOut;
										// "marker,T" gives "T". Without a comma the index throws
										// and the catch below runs.
										if (result
												.getJSONObject("msgDetail")
												.getString("resultInfor")
												.indexOf("账号已在其他地方登入") != -1) {
											String logintime = result
													.getJSONObject("msgDetail")
													.getString("resultInfor")
													.split(",")[1];
											loginOut(logintime);
										}

									}

								} catch (Exception e) {
									// Same fallback as onError, so a reply that cannot be read
									// still ends the loading state or moves the chain on.
									if (((MenuActivity) getActivity()) != null) {
										if (type == 221) {
											getProductNum();
										} else {
											((MenuActivity) getActivity()).myHandler
											.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
											updateGridView(222);
										}
									}

								}
							}
						}, paramsPost);

			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * 删除文件夹
	 * 
	 */
	private void delfile() {
	
		// Deleting sends the folder id and the codes of every stored device whose fileId equals
		// it, comma-joined with a trailing comma, for example "a1,b2,", under function 40980.
		String phone = LocalInfoUtil.getValueFromSP(getActivity(),
				"pelsaria", "phone_num");
		boolean empty = TextUtils.isEmpty(phone);
		try {
			if (!empty) {
				StringBuffer fileIdList = new StringBuffer();
				StringBuffer devesCode = new StringBuffer();
				if (itemfile.getId() != null) {
					fileIdList.append(itemfile.getId());
					ArrayList<Device> devices = (ArrayList<Device>) ((MenuActivity) getActivity()).db.findAll(Device.class);
					// Refilled with exactly the folder's devices so the success branch deletes the
					// same devices locally.
					deviceList.clear();
					if (devices != null) {
						for (Device device : devices) {
							if (itemfile.getId().equals(device.getFileId())) {
								devesCode.append(device.getDeviceCode()).append(",");
								deviceList.add(device);
							}
						}
					}
				}
				JSONObject jsonUser = new JSONObject();
				jsonUser.put("accountName", phone);
				jsonUser.put("code",LocalInfoUtil.getValueFromSP(getContext(),"pelsaria", "code"));
				String fileids = fileIdList.toString();
				String devicecodes = devesCode.toString();
				if (fileids.contains(",")) {
					String requestFileids = fileids.substring(0, fileids.length());
					fileids = requestFileids;
				}
				if (devicecodes.contains(",")) {
					String requestfilenames = devicecodes.substring(0,devesCode.length());
					devicecodes = requestfilenames;
				}
				System.out.println("fileids==" + fileids);
				System.out.println("devicecodes==" + devicecodes);
				jsonUser.put("listfileId", fileids);
				jsonUser.put("machineCodeList", devicecodes);
				JSONObject requestParam = new JSONObject();
				requestParam.put("msgDetail", jsonUser);
				requestParam.put("function", "40980");
				Log.e(FileFragment.class.getName(), "doGetCode()提交的表单是"
						+ requestParam.toString());
				JSONObject paramsPost = new JSONObject();
				paramsPost.put("data",
						DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));
				OkHttpUtil.postAsyn("http://api.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
							@Override
							public void onError(Request request, Exception e) {
								// A network failure leaves the database untouched and reports
								// failure through handler case 21.
								handler.sendEmptyMessage(21);

							}

							@Override
							public void onResponse(String response) {
								Log.e(FileFragment.class.getName(),
										"delfile() onResponse 返回的加密数据："
												+ response);
								try {
									JSONObject result = new JSONObject(DesUtil
											.decrypt(response, "YOUR_DES_KEY"));
									Log.e(FileFragment.class.getName(),
											"delfile() onResponse 返回的解密数据："
													+ result.toString());

									// On success the folder's devices are deleted first, then the
									// folder itself, and handler case 20 rebuilds the grid.
									if (result.getString("function").equals("1")) {
										if (deviceList.size() != 0) {
											for (Device device : deviceList) {
												((MenuActivity) getActivity()).db
														.delete(device);
											}
										}

										((MenuActivity) getActivity()).db
												.delete(itemfile);
										handler.sendEmptyMessage(20);
									}else if (result
												.getJSONObject("msgDetail")
												.getString("resultInfor")
												.indexOf("账号已在其他地方登入") != -1) {
											// A logged-in-elsewhere reply goes to loginOut, and
											// neither 20 nor 21 is sent, so SHOW_DELETE is not
											// dismissed here.
											String logintime = result
													.getJSONObject("msgDetail")
													.getString("resultInfor")
													.split(",")[1];
											loginOut(logintime);
										} else {
										// Any other failure, and any parse error below, reports
										// through case 21.
										handler.sendEmptyMessage(21);
									}

								} catch (Exception e) {
									handler.sendEmptyMessage(21);
								}
							}
						}, paramsPost);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Probes stored devices on the LAN. It needs Wi-Fi and a non-empty gateway from DataTools;
	 * otherwise it ends the loading state with the timeout hint, or does nothing when the gateway
	 * is empty.
	 */
	private void getDeviceState() {
		try {
			ConnectivityManager connectMgr = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectMgr.getActiveNetworkInfo();
			if (info == null) {
				// 现在没连接设备
				if (((MenuActivity) getActivity()) != null) {
					((MenuActivity) getActivity()).myHandler
							.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
					Toast.makeText(getActivity(),
							getString(R.string.contimeout_update),
							Toast.LENGTH_SHORT).show();
				}
			} else if (info.getType() != ConnectivityManager.TYPE_WIFI) {
				// 现在没有连接设备
				if (((MenuActivity) getActivity()) != null) {
					((MenuActivity) getActivity()).myHandler
							.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
					Toast.makeText(getActivity(),
							getString(R.string.contimeout_update),
							Toast.LENGTH_SHORT).show();
				}
			} else {

				String netGet = DataTools.getCurrentGate(getActivity());
				if (!TextUtils.isEmpty(netGet)) {

					List<Device> dbdevices = ((MenuActivity) getActivity()).db
							.findAll(Device.class);
					if (dbdevices != null && dbdevices.size() > 0) {
						for (int i = 0; i < dbdevices.size(); i++) {
							Device devicestate = dbdevices.get(i);
							// Every device is first saved as offline, so only devices that answer
							// a probe are marked online again by handler case 24.
							devicestate.setDeviceState(0);
							((MenuActivity) getActivity()).db
									.update(devicestate);
							if (devicestate.getIpLan() != null) {
								// Only the last device's probe gets flag 1; with 3 devices,
								// indices 0 and 1 get 0 and index 2 gets 1.
								if(i==(dbdevices.size()-1)){
									GetStateScoket state = new GetStateScoket(handler, devicestate.getIpLan(), 1);
									state.start();
								}else{
									GetStateScoket state = new GetStateScoket(handler, devicestate.getIpLan(),0);
									state.start();
								}
							} else {
								// 没有扫描到设备，可能从没有扫出来，或者未从后台推送下来
								if (i == dbdevices.size() - 1) {
									// When the last device has no LAN address no probe carries
									// flag 1, so the loading indicator is closed here with the
									// timeout hint.
									if (((MenuActivity) getActivity()) != null) {
										((MenuActivity) getActivity()).myHandler
												.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
										Toast.makeText(
												getActivity(),
												getString(R.string.contimeout_update),
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					} else {
						// 没有扫描到设备，可能从没有扫出来，或者未从后台推送下来
						if (((MenuActivity) getActivity()) != null) {
							((MenuActivity) getActivity()).myHandler
									.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
							// No stored devices means nothing to probe, so loading ends here with
							// the timeout hint.
							Toast.makeText(getActivity(),
									getString(R.string.contimeout_update),
									Toast.LENGTH_SHORT).show();
						}

					}
				}
		
			}
		} catch (DbException e) {
			// Only database errors are caught here; the probes already started keep running.
			e.printStackTrace();
		}

	}

}
