/*
 * Shows the devices stored in the local database as a draggable grid, filtered by the folder
 * passed in the launch extras, and lets the user add, rename, delete, move and open them. Devices
 * come in three ways: a typed code and password, a scanned QR code checked by machineIDisLegal, or
 * a sweep of every host address under the gateway's prefix, whose replies arrive on socketHandler.
 * Cloud calls post DES-encrypted JSON through OkHttpUtil and write the returned device data into
 * MenuActivity.db before the grid is rebuilt. The field itemdevice holds the device being acted on
 * and must be set before getDeviceListInfo, visitLan or tryoutDiaolog run, since each reads it.
 */
package com.pelsaria.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.adapter.DragAdapter;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.DeviceBack;
import com.pelsaria.bean.File;
import com.pelsaria.bean.ImageProjectInfo;
import com.pelsaria.fragments.SettingsFragment;
import com.pelsaria.tools.Constants;
import com.pelsaria.tools.DataTools;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.IntentUtils;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.tools.OkHttpUtil.ResultCallback;
import com.pelsaria.widget.DynamicGridView;
import com.pelsaria.widget.DynamicGridView.OnReorderingListener;
import com.zxing.activity.CaptureActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class DeviceListActivity extends BaseActivity {
    /**
     * what values for myHandler: SHOW_LOADING and DISMISS_LOADING toggle the loading overlay,
     * SCAN_ING rewrites its label with the percentage in arg1, and SHOW_DELETE and DISMISS_DELETE
     * toggle the delete progress bar.
     */
    public static final int SHOW_LOADING = 33;
    public static final int DISMISS_LOADING = 34;
    public static final int SCAN_ING = 35;
    public static final int SHOW_DELETE = 36;
    public static final int DISMISS_DELETE = 37;

    /**
     * selfAlert is built once and scanAlert is reused when it is not showing; the other three
     * dialogs are rebuilt each time their method runs.
     */
    private AlertDialog manAddHintAlert;
    private AlertDialog noAddHintAlert;
    private AlertDialog searchAlert;
    private AlertDialog scanAlert;
    private AlertDialog selfAlert;
    private DynamicGridView gridView;
    private ImageView ivDel;
    private ImageView ivCancleDel;
    /**
     * Replaced by a new DragAdapter on every grid refresh, so a reference taken before a refresh
     * goes stale; its status flag turns on delete selection and starts off after each rebuild.
     */
    private DragAdapter adapter;
    private Context context;
    /**
     * Device being opened, added or renamed; getDeviceListInfo builds its request from this device
     * and the 140 response path opens it, so callers assign it first.
     */
    private Device itemdevice;
    /**
     * Device picked in delete mode; set in the grid listener and handed to deleteDevice once the
     * user confirms.
     */
    private Device deldevice;
    /**
     * Backing list for the grid; index 0 is always an empty Device placeholder acting as the add
     * tile, so a size above 1 means at least one real device is listed.
     */
    private ArrayList<Device> deviceList = new ArrayList<Device>();
    /**
     * Counts progress ticks (socketHandler case 18) during a sweep; reaching 255 matches the 255
     * addresses doSearch probes and triggers the end-of-sweep step.
     */
    private AtomicInteger autoic = new AtomicInteger(0);
    /**
     * Overlay holding the three add buttons; the add tile shows it, and tapping the overlay itself
     * or choosing an add method hides it.
     */
    private View popView;
    private View loadView;
    private LinearLayout llprogress;
    private TextView tvTips;
    /**
     * Grid tap mode chosen from the areas dialog: -1 opens a device, 0 deletes, 1 renames, 2 moves
     * it to another folder; the indices follow the order of areas built in onCreate.
     */
    private int nOperateType;
    private String[] areas;
    /**
     * Folder from the launch extras; filetype 0 shows every device, any other value only devices
     * whose fileId equals its id. initViews and both grid refresh methods dereference it, so it
     * must be non-null.
     */
    private File file;
    /**
     * Launch extra addnum: how many general-group devices (code character 4 not a, b, e or f) may
     * be bound; generalAdd, visitHome and socketHandler case 19 compare against it, and 0 selects
     * the trial path.
     */
    private int productBindNum = 0;
    private boolean search;
    private String sGDeviceCode = null;
    private boolean ipsearch;
    /**
     * Set true by searchAgain when a type 210 re-sweep is accepted; from then on visitLan and
     * socketHandler case 3 stop offering another sweep and only show a toast.
     */
    private boolean pingsearch;
    /**
     * Tallies for one sweep, zeroed before each doSearch: searchnum counts parsed replies,
     * updateNum matched stored rows, canAdd new codes passed to insertIntoDb, addNum those
     * actually saved as add type 2, and notAddNum is canAdd minus addNum at the end.
     */
    private int searchnum = 0;
    private int canAdd = 0;
    private int notAddNum = 0;
    private int addNum = 0;
    private int updateNum = 0;
    private String role;
    /**
     * Server time from the launch extra datetime, in yyyy-MM-dd HH:mm:ss form; the trial logic
     * uses it whenever it is not earlier than the local clock.
     */
    private String systime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Item order here fixes the which values 0, 1 and 2 that the mode dialog stores in
        // nOperateType.
        areas = new String[]{getString(R.string.fun_delete), getString(R.string.fun_rename), getString(R.string.movefile)};
        nOperateType = -1;
        setContentView(R.layout.activity_device);
        // initViews must run before addLisener, since the listeners attach to gridView and popView
        // found there.
        initViews();
        addLisener();
    }


    /**
     * Reads the launch extras, binds the views, builds the first grid and, when allowed, starts
     * the firmware check.
     */
    private void initViews() {
        // The extras supply the folder, the bound-device quota and the server time; without them
        // file stays null and setTittle below dereferences it.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            file = (File) bundle.getSerializable("file");
            productBindNum = bundle.getInt("addnum");
            systime = bundle.getString("datetime");
        }
        role = LocalInfoUtil.getValueFromSP(context, "pelsaria", "countrytype");
        loadView = findViewById(R.id.progress);
        tvTips = (TextView) findViewById(R.id.loading);
        llprogress = (LinearLayout) findViewById(R.id.delprogress);
        ivDel = (ImageView) findViewById(R.id.delete);
        ivCancleDel = (ImageView) findViewById(R.id.cancle_delete);
        ivDel.setVisibility(View.VISIBLE);
        ivCancleDel.setVisibility(View.GONE);
        setTittle(file.getReMark());
        gridView = (DynamicGridView) findViewById(R.id.grid_view);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        popView = findViewById(R.id.add_device);
        ipsearch = false;
        search = false;
        pingsearch = false;
        // The overlay goes up before the first build; updateGridView(190) hides it again after
        // setting the adapter, or on its no-database branch.
        myHandler.sendEmptyMessage(SHOW_LOADING);
        updateGridView(190);
        // initSelfAlert also installs the listeners of ivDel and ivCancleDel, so it must follow
        // the findViewById calls for those two views.
        initSelfAlert();
        // The firmware check runs only while the go_update preference is 0; getDataByRequest sets
        // it to 1 once an update was offered, so later visits skip it.
        int isShowFirewareTip = LocalInfoUtil.getIntValueFromSP(this, "pelsaria", "go_update");
        try {
            if (MenuActivity.db != null) {
                if (isShowFirewareTip == 0) {
                    // The check also needs a database and a successful device query that returns a
                    // list.
                    List<Device> devices = MenuActivity.db.findAll(Device.class);
                    if (devices != null) {
                        noticeFireWareUpate();
                    }

                }
            }

        } catch (DbException e) {
            e.printStackTrace();
        }


    }

    /**
     * 进设备列表后去服务器看是否能升级
     */

    private void noticeFireWareUpate() {
        try {
            // Sends each stored device that has a model type to the cloud and, when the reply
            // lists upgrade data, hands it to getDataByRequest. Failures of the request or of
            // parsing are logged or dropped, so the screen carries on with no prompt.
            List<Device> devices = MenuActivity.db.findAll(Device.class);
            JSONArray array = new JSONArray();
            // Sized to all devices but filled only at the indices of typed devices, so the slots
            // of typeless devices stay null while the other codes keep their positions.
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
            JSONObject json = new JSONObject();
            json.put("devInfo", array);
            json.put("accountName", LocalInfoUtil.getValueFromSP(this, "pelsaria", "phone_num"));
            // The plain JSON is wrapped as msgDetail plus a function code, DES-encrypted with
            // DesUtil and sent as the single data field; the reply is decrypted with the same key
            // before parsing.
            JSONObject requestParam = new JSONObject();
            requestParam.put("msgDetail", json);
            requestParam.put("function", "40968");
            Log.e(DeviceListActivity.class.getName(), "noticeFireWareUpate()提交的表单是" + requestParam.toString());
            JSONObject paramsPost = new JSONObject();
            paramsPost.put("data",
                    DesUtil.encrypt(requestParam.toString(), "DES_KEY_PLACEHOLDER"));
            // An empty error path leaves go_update at 0, so the check runs again on the next
            // visit.
            OkHttpUtil.postAsyn("http://devicecloud.example/httpAdapter", new ResultCallback<String>() {

                @Override
                public void onError(Request request, Exception e) {
                }

                @Override
                public void onResponse(String response) {
                    Log.e(DeviceListActivity.class.getName(), "noticeFireWareUpate() onResponse 返回的加密数据：" + response);
                    try {
                        // Only a decrypted function value ending in 1 counts as success; any other
                        // value, or an exception while decrypting or parsing, ends the check with
                        // no prompt.
                        JSONObject result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
                        Log.e(DeviceListActivity.class.getName(), "noticeFireWareUpate() onResponse 返回的解密数据：" + result.toString());
                        String function = result.getString("function");
                        if (function.endsWith("1")) {
                            JSONObject msgDetail = result.getJSONObject("msgDetail");
                            getDataByRequest(devceCODE, msgDetail);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, paramsPost);
        } catch (Exception e1) {
            Log.w("dyc", e1.toString());
        }

    }

    /**
     * 解析noticeFireWareUpate()的结果，若有可升级的固件，提示去升级
     *
     * @param key
     * @param respMsgDetail
     * @return void
     * @Title: getDataByRequest
     */
    protected void getDataByRequest(String[] key, JSONObject respMsgDetail) {
        // Walks the codes in order and, for each one with an entry in respMsgDetail, collects its
        // images as type 1 and its projects as type 2 ImageProjectInfo items, copying that entry's
        // isAllow onto each. A missing imageInfo or projectInfo array throws, which the outer
        // catch logs, ending the whole parse before any prompt.
        List<String> hasJsonKeys = new ArrayList<String>();
        Map<String, ArrayList<ImageProjectInfo>> udateInfo = new HashMap<String, ArrayList<ImageProjectInfo>>();
        try {
            for (int i = 0; i < key.length; i++) {
                ArrayList<ImageProjectInfo> iamgeProjectInfo = new ArrayList<ImageProjectInfo>();
                //取得id的导出图片项目数据，没有就继续for
                JSONObject machineInfo = (JSONObject) respMsgDetail.opt(key[i]);
                Log.w("dyc---", machineInfo + "");
                if (machineInfo != null) {
                    hasJsonKeys.add(key[i]);
                    int isAllow = machineInfo.getInt("isAllow");
                    //获取imageInfo
                    JSONArray imageInfo = machineInfo.getJSONArray("imageInfo");
                    for (int j = 0; j < imageInfo.length(); j++) {
                        ImageProjectInfo image = new ImageProjectInfo();
                        image.setType(1);  //imageInfo
                        image.setId(imageInfo.getJSONObject(j).getString("imageId"));
                        image.setName(imageInfo.getJSONObject(j).getString("imageName"));
                        image.setRemark(imageInfo.getJSONObject(j).getString("imageRemark"));
                        image.setVersion(imageInfo.getJSONObject(j).getString("imageVersion"));
                        image.setIsAllow(isAllow);
                        iamgeProjectInfo.add(image);
                    }

                    //获取projectInfo
                    JSONArray projectInfo = machineInfo.getJSONArray("projectInfo");
                    for (int j = 0; j < projectInfo.length(); j++) {
                        ImageProjectInfo project = new ImageProjectInfo();
                        project.setType(2);  //projectInfo
                        project.setDevModel(projectInfo.getJSONObject(j).getString("devModel"));
                        project.setId(projectInfo.getJSONObject(j).getString("projectId"));
                        project.setName(projectInfo.getJSONObject(j).getString("projectName"));
                        project.setRemark(projectInfo.getJSONObject(j).getString("projectRemark"));
                        project.setIsAllow(isAllow);
                        iamgeProjectInfo.add(project);
                    }

                    udateInfo.put(key[i], iamgeProjectInfo);
                }
            }

            // The prompt appears when at least one code had an entry, even if its image and
            // project arrays were empty.
            if (udateInfo.size() > 0) {
                //有可升级的固件，提示可更新
                LocalInfoUtil.saveValue(this, "pelsaria", "go_update", 1);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.notice_content));
                builder.setTitle(getString(R.string.tips));
                builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LocalInfoUtil.saveValue(context, "pelsaria", "go_update", 1);
                        dialog.cancel();
                        openActivity(FirewareUpdateActivity.class);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        LocalInfoUtil.saveValue(context, "pelsaria", "go_update", 1);
                    }
                });
                builder.create().show();
            }

        } catch (Exception e) {
            Log.w("dyc", e.getMessage().toLowerCase() + "");
        }
    }


    /**
     * Builds the manual-add dialog once and wires the mode button ivDel and its cancel button
     * ivCancleDel, which share nOperateType with the grid's click listener.
     */
    private void initSelfAlert() {
        View layout = getLayoutInflater().inflate(R.layout.dialog_self, null);
        selfAlert = new AlertDialog.Builder(context).setView(layout).create();
        final EditText etDeviceCode = (EditText) layout.findViewById(R.id.device_code);
        final EditText etUserPassword = (EditText) layout.findViewById(R.id.pwd);
        layout.findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                // Checks run in order: empty code, empty password, then a trimmed code shorter
                // than 15 characters; only input passing all three is saved, lowercased, as add
                // type 0. The 15-character minimum also covers the character-4 group test in
                // insertIntoDb.
                if (TextUtils.isEmpty(etDeviceCode.getEditableText().toString().trim())) {
                    Toast.makeText(context, getString(R.string.please_input_device_code), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etUserPassword.getEditableText().toString().trim())) {
                    Toast.makeText(context, getString(R.string.please_input_user_password), Toast.LENGTH_SHORT).show();
                } else if (etDeviceCode.getEditableText().toString().trim().toLowerCase().length() < 15) {
                    Toast.makeText(context, getString(R.string.code_error), Toast.LENGTH_LONG).show();
                } else {
                    insertIntoDb(etDeviceCode.getEditableText().toString().trim().toLowerCase(), etUserPassword.getEditableText().toString().trim(), 0);
                    selfAlert.dismiss();
                }

            }
        });
        layout.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selfAlert.dismiss();
            }
        });
        ivDel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any chosen mode hides this button and shows the cancel button; the visibility
                // check ignores clicks that arrive while the button is hidden.
                if (ivDel.getVisibility() == View.VISIBLE) {
                    new AlertDialog.Builder(context).setTitle(getString(R.string.choose_fun)).setItems(areas, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nOperateType = which;
                            if (nOperateType == 0) {
                                //delete
                                adapter.setStatus(true);
                                ivDel.setVisibility(View.GONE);
                                ivCancleDel.setVisibility(View.VISIBLE);

                            } else if (nOperateType == 1) {
                                //rename
                                ivDel.setVisibility(View.GONE);
                                ivCancleDel.setVisibility(View.VISIBLE);
                            } else if (nOperateType == 2) {
                                ivDel.setVisibility(View.GONE);
                                ivCancleDel.setVisibility(View.VISIBLE);
                            }

                            dialog.dismiss();
                        }
                    }).show();
                }

            }
        });
        ivCancleDel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivCancleDel.getVisibility() == View.VISIBLE) {
                    // Cancelling returns to open mode (-1) and turns the adapter's delete status
                    // off, whichever mode was active.
                    nOperateType = -1;
                    adapter.setStatus(false);
                    ivDel.setVisibility(View.VISIBLE);
                    ivCancleDel.setVisibility(View.GONE);
                }

            }
        });
    }


    /**
     * Shows the password dialog for a scanned code. An existing dialog that is not on screen is
     * reused with the new code filled in; otherwise a new non-cancelable dialog is built, stored
     * in scanAlert and shown.
     */
    private void initScanAlert(String deviceCode) {
        sGDeviceCode = deviceCode;
        if (scanAlert != null && !scanAlert.isShowing()) {
            ((EditText) scanAlert.findViewById(R.id.device_code)).setText(deviceCode);
            scanAlert.show();
            return;
        }
        View layout = getLayoutInflater().inflate(R.layout.dialog_self, null);
        scanAlert = new AlertDialog.Builder(context).setView(layout).create();
        scanAlert.setCancelable(false);
        final EditText etDeviceCode = (EditText) layout.findViewById(R.id.device_code);
        etDeviceCode.setText(sGDeviceCode);
        final EditText etUserPassword = (EditText) layout.findViewById(R.id.pwd);
        layout.findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the password is checked here; the code field, which the user may have
                // edited, is trimmed but not lowercased again and saved as add type 1.
                if (TextUtils.isEmpty(etUserPassword.getEditableText().toString().trim())) {
                    Toast.makeText(context, getString(R.string.please_input_user_password), Toast.LENGTH_SHORT).show();

                } else {
                    insertIntoDb(etDeviceCode.getEditableText().toString().trim(), etUserPassword.getEditableText().toString().trim(), 1);
                    // Clearing the password lets the reused dialog open empty for the next scan.
                    etUserPassword.setText("");
                    scanAlert.dismiss();
                }
                return;
            }
        });
        layout.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                scanAlert.dismiss();
            }
        });
        scanAlert.show();
    }


    /**
     * Entry point for the manual and scan dialogs: refuses a code already stored, then delegates
     * with no LAN data. If the lookup itself throws, device stays null and the insert goes ahead.
     */
    private void insertIntoDb(String deviceCode, String usePass, int type) {

        Device device = null;
        try {
            device = MenuActivity.db.findFirst(Selector.from(Device.class).where("deviceCode", "=", deviceCode));
        } catch (DbException e1) {
            e1.printStackTrace();
        }
        if (device != null) {
            Toast.makeText(context, getString(R.string.device_hasExist), Toast.LENGTH_SHORT).show();
        } else {
            insertIntoDb(deviceCode, usePass, type, null, null, null, null, null);
        }
    }

    /**
     * Builds a Device for the current folder and saves it under the quota rules. Types 0 and 1
     * store the entered password as confirmPwd, so scanDevice later opens without asking only if
     * the cloud's userPwd equals it; any other type is saved as add type 2 with state 1, the
     * password as userPwd and the LAN address, time, model and lcd from a sweep reply.
     */
    private void insertIntoDb(String deviceCode, String usePass, int type, String ip, String ipLan, String createTime, String deviceType, String lcd) {
        Device device = new Device();
        device.setDeviceCode(deviceCode);
        device.setFileId(file.getId());
        if (type == 0 || type == 1) {
            device.setConfirmPwd(usePass);
            device.setAddType(type);
            device.setDeviceType(deviceType);
            // Resets the lan preference to 0, so later opens of a, b, e or f devices go to the
            // cloud instead of the LAN until the preference is set to 1 again.
            LocalInfoUtil.saveValue(this, "pelsaria", "lan", "0");
        } else {
            device.setAddType(2);
            device.setDeviceState(1);
            device.setUserPwd(usePass);
            device.setIpLan(ipLan);
            device.setCreateTime(createTime);
            device.setDeviceType(deviceType);
            device.setLcd(lcd);
        }
        try {
            // The group test reads the fifth character of the code: a, b, e or f saves with no
            // quota check, any other code counts against productBindNum through generalAdd. The
            // code needs at least five characters for charAt(4).
            ArrayList<Device> devices = (ArrayList<Device>) MenuActivity.db.findAll(Device.class);
            //与个人方案
            if ("a".equals(String.valueOf(device.getDeviceCode().charAt(4))) || "b".equals(String.valueOf(device.getDeviceCode().charAt(4))) || "e".equals(String.valueOf(device.getDeviceCode().charAt(4))) || "f".equals(String.valueOf(device.getDeviceCode().charAt(4)))) {
                if (device.getAddType() == 2) {
                    addNum++;
                }
                MenuActivity.db.save(device);
                //普通方案
            } else {
                // The general group is counted over the whole table, not only this folder, and
                // recounted on each insert, so earlier inserts of the same sweep count against the
                // quota.
                ArrayList<Device> generalDevice = new ArrayList<Device>();
                if (devices != null && devices.size() > 0) {
                    for (Device d : devices) {
                        if (!"a".equals(String.valueOf(d.getDeviceCode().charAt(4))) && !"b".equals(String.valueOf(d.getDeviceCode().charAt(4))) && !"e".equals(String.valueOf(d.getDeviceCode().charAt(4))) && !"f".equals(String.valueOf(d.getDeviceCode().charAt(4)))) {
                            generalDevice.add(d);
                        }
                    }
                }
                // generalAdd returns false only for a manual or scan add over quota, after showing
                // the reason; the method then stops before any refresh.
                if (!generalAdd(device, generalDevice)) {
                    return;
                }
            }

            // Only manual and scan adds refresh here, through type 1801, which also syncs the new
            // device with the cloud; sweep inserts wait for the single refresh in socketHandler
            // case 19.
            if (device.getAddType() == 0 || device.getAddType() == 1) {
                itemdevice = device;
                updateGridView(1801);
                if (deviceList.size() > 1) {
                    nOperateType = -1;
                    ivDel.setVisibility(View.VISIBLE);
                    ivCancleDel.setVisibility(View.GONE);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();

        }
    }

    /**
     * Applies the bound-device quota to a general-group device. With no general devices stored it
     * always saves, and with a quota of 0 it also sets try_out to addDevice so visitHome later
     * offers the trial. With some stored it saves while their count is below productBindNum. At or
     * over quota a manual or scan add is refused with a toast (quota 0) or the purchase hint,
     * while a sweep device is neither saved nor counted and true is still returned.
     */
    private boolean generalAdd(Device device, ArrayList<Device> generalDevice) {
        try {
            if (generalDevice == null || generalDevice.size() == 0) {
                if (productBindNum > 0) {
                    if (device.getAddType() == 2) {
                        addNum++;
                    }
                    MenuActivity.db.save(device);
                } else {
                    MenuActivity.db.save(device);
                    Log.d("添加后台数==", MenuActivity.db.findAll(Device.class).size() + "");
                    LocalInfoUtil.saveValue(context, "pelsaria", "try_out", "addDevice");
                }
            } else {
                // Example: quota 3 with 2 general devices stored saves the device; with 3 stored,
                // a manual add is refused through notManAddHint(3).
                if (generalDevice.size() < productBindNum) {
                    if (device.getAddType() == 2) {
                        addNum++;
                    }
                    MenuActivity.db.save(device);
                } else {
                    if (device.getAddType() == 0 || device.getAddType() == 1) {
                        if (productBindNum == 0) {
                            Toast.makeText(context, getString(R.string.trial_add), Toast.LENGTH_LONG).show();
                            return false;
                        } else {
                            notManAddHint(generalDevice.size());
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Rebuilds deviceList from the database, sets a fresh adapter and shows the mode button only
     * when real devices exist. Type 1801 goes on to sync itemdevice with the cloud as the silent
     * request 1401; any other type just hides the loading overlay. With no database it opens
     * MenuActivity and finishes this screen.
     */
    private void updateGridView(int type) {
        try {
            deviceList.clear();
            Device addButton = new Device();
            deviceList.add(addButton);
            if (MenuActivity.db != null) {
                ArrayList<Device> devices = (ArrayList<Device>) MenuActivity.db.findAll(Device.class);
                if (devices != null) {
                    if (file.getFiletype() == 0) {
                        deviceList.addAll(devices);
                    } else {
                        for (Device device : devices) {
                            if (file.getId().equals(device.getFileId()))
                                deviceList.add(device);
                        }
                    }
                }
                if (deviceList.size() > 1) {
                    ivDel.setVisibility(View.VISIBLE);
                } else {
                    ivDel.setVisibility(View.GONE);
                }
                // The adapter is handed socketHandler, the same handler each SocketThread
                // receives.
                adapter = new DragAdapter(context, deviceList, false, socketHandler);
                gridView.setAdapter(adapter);
                //getDeviceListInfo方法
                if (type == 1801) {
                    getDeviceListInfo(1401);
                } else {
                    myHandler.sendEmptyMessage(DISMISS_LOADING);
                }
            } else {
                myHandler.sendEmptyMessage(DISMISS_LOADING);
                System.out.println("空指针：" + "MenuActivity.db.findAll(Device.class)");
                openActivity(MenuActivity.class);
                finish();

            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rebuild as updateGridView with no cloud request and no overlay change, used after a
     * sync or delete has finished. When only the add tile remains it hides the cancel button too,
     * leaving no mode control visible.
     */
    private void updateNoReqestGridView() {
        try {

            deviceList.clear();
            Device addButton = new Device();
            deviceList.add(addButton);
            ArrayList<Device> devices = (ArrayList<Device>) MenuActivity.db.findAll(Device.class);
            if (devices != null) {
                if (file.getFiletype() == 0) {
                    deviceList.addAll(devices);
                } else {
                    for (Device device : devices) {
                        if (file.getId().equals(device.getFileId()))
                            deviceList.add(device);
                    }
                }
            }
            if (deviceList.size() > 1) {


                ivDel.setVisibility(View.VISIBLE);
            } else {
                ivCancleDel.setVisibility(View.GONE);
                ivDel.setVisibility(View.GONE);
            }
            adapter = new DragAdapter(context, deviceList, false, socketHandler);
            gridView.setAdapter(adapter);

        } catch (DbException e) {
            e.printStackTrace();

        }

    }

    /**
     * The activity itself handles the three add buttons and the overlay, routed through onClick by
     * view id.
     */
    private void addLisener() {
        gridView.setOnItemClickListener(dragItemLisener);
        gridView.setOnReorderingListener(dragSortListener);
        findViewById(R.id.add_by_self).setOnClickListener(this);
        findViewById(R.id.add_by_zxing).setOnClickListener(this);
        findViewById(R.id.add_by_search).setOnClickListener(this);
        popView.setOnClickListener(this);
    }

    private OnReorderingListener dragSortListener = new OnReorderingListener() {

        // Positions are grid positions, with the add tile at 0; the move is delegated to the
        // adapter's reorder.
        @Override
        public void onReordering(int fromPosition, int toPosition) {
            Log.w("dyc", "onReordering fromPosition:" + fromPosition + ",toPosition:" + toPosition);
            ((DragAdapter) gridView.getAdapter()).reorder(fromPosition, toPosition);
            //更改列表顺序
        }
    };
    private AdapterView.OnItemClickListener dragItemLisener = new AdapterView.OnItemClickListener() {
        @SuppressLint("SimpleDateFormat")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Position 0 is the add tile and opens the add overlay whatever the mode; other taps
            // act according to nOperateType.
            if (position == 0) {
                popView.setVisibility(View.VISIBLE);
                return;
            }

            if (nOperateType == 0) {
                // Deletion is offered only while the adapter status is on; the label falls back
                // from the note to the model type to HMI, the same order getDeviceListInfo uses
                // for remarks.
                if (adapter.getStauts()) {
                    deldevice = adapter.getItem(position);
                    String node = null;
                    if (deldevice.getDeviceNote() != null) {
                        node = deldevice.getDeviceNote();
                    } else {
                        if (deldevice.getDeviceType() != null) {
                            node = deldevice.getDeviceType();
                        } else {
                            node = "HMI";
                        }
                    }

                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.dialog_hint, null);
                    final AlertDialog ReAlert = new AlertDialog.Builder(context).setView(layout).create();
                    ReAlert.setTitle(getString(R.string.warm_pro));
                    final TextView tv = (TextView) layout.findViewById(R.id.tvhint);

                    tv.setText(String.format(getString(R.string.del_dev_folder), node));
                    layout.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The progress bar goes up before the request; socketHandler cases 20
                            // and 21 take it down again.
                            ReAlert.dismiss();
                            myHandler.sendEmptyMessage(SHOW_DELETE);
                            deleteDevice(deldevice);
                        }
                    });
                    layout.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ReAlert.dismiss();

                        }
                    });
                    ReAlert.show();
                }
                return;
            } else if (nOperateType == 1) {
                // Rename prefills the note, or the model type when the device has no note.
                final EditText text = new EditText(context);
                text.setHint(getString(R.string.num_six));
                final Device device = adapter.getItem(position);
                if (device.getDeviceNote() != null) {
                    text.setText(device.getDeviceNote());
                    text.requestFocus();
                } else {
                    text.setText(device.getDeviceType());
                    text.requestFocus();
                }

                new AlertDialog.Builder(context).setTitle(getString(R.string.input_note)).setIcon(android.R.drawable.ic_dialog_info).setView(text).setPositiveButton(getString(R.string.input_Ok), new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int which) {

                        String str = text.getText().toString();
                        // ASCII commas become full-width ones before the length check. Example:
                        // A,B becomes a three-character note and is saved, while a seven-character
                        // entry is refused with a toast and nothing changes.
                        if (str.indexOf(",") != -1) {
                            str = str.replaceAll(",", "，");
                        }
                        if (str.length() > 6) {
                            Toast.makeText(context, getString(R.string.input_six), Toast.LENGTH_SHORT).show();
                        } else {

                            device.setDeviceNote(str);
                            try {
                                MenuActivity.db.update(device);
                                // itemdevice is set before updateGridView(1801), whose cloud sync
                                // sends this device's new note as its remark.
                                itemdevice = device;

                                updateGridView(1801);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }


                        }
                    }
                }).setNegativeButton(getString(R.string.input_Cancel), null).show();
            } else if (nOperateType == 2) {
                // Move mode hands the device to FilelistActivity; its result comes back in
                // onActivityResult under request code 22.
                Device device = adapter.getItem(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("device", device);
                Intent intent = new Intent(context, FilelistActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 22);

            } else {
                // Open mode: with no active network only a toast appears. Otherwise a, b, e or f
                // devices use the LAN when on Wi-Fi with the lan preference at 1 and the cloud in
                // all other cases, while general devices go through visitHome's quota and trial
                // checks.
                itemdevice = adapter.getItem(position);
                final ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectMgr.getActiveNetworkInfo();
                if (info != null) {
                    try {
                        ArrayList<Device> devices = (ArrayList<Device>) MenuActivity.db.findAll(Device.class);
                        if (devices != null && devices.size() > 0) {
                            //与个人方案
                            if ("a".equals(String.valueOf(itemdevice.getDeviceCode().charAt(4))) || "b".equals(String.valueOf(itemdevice.getDeviceCode().charAt(4))) || "e".equals(String.valueOf(itemdevice.getDeviceCode().charAt(4))) || "f".equals(String.valueOf(itemdevice.getDeviceCode().charAt(4)))) {
                                if (info.getType() == ConnectivityManager.TYPE_WIFI && "1".equals(LocalInfoUtil.getValueFromSP(DeviceListActivity.this, "pelsaria", "lan"))) {
                                    visitLan();
                                } else {
                                    //访问云端
                                    getDeviceListInfo(140);
                                    // The overlay is shown after the request is queued; the 140
                                    // response and error paths hide it.
                                    myHandler.sendEmptyMessage(SHOW_LOADING);
                                }
                            } else {
                                //普通方案
                                ArrayList<Device> generalDevice = new ArrayList<Device>();
                                for (Device d : devices) {
                                    if (!"a".equals(String.valueOf(d.getDeviceCode().charAt(4))) && !"b".equals(String.valueOf(d.getDeviceCode().charAt(4))) && !"e".equals(String.valueOf(d.getDeviceCode().charAt(4))) && !"f".equals(String.valueOf(d.getDeviceCode().charAt(4)))) {
                                        generalDevice.add(d);
                                    }
                                }
                                visitHome(generalDevice);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, getString(R.string.Server_connection_failed), Toast.LENGTH_SHORT).show();
                }


            }
        }
    };


    /**
     * Decides whether a general device may be opened. Within quota (productBindNum at least the
     * group size) it connects like an a, b, e or f device. With quota 0: try_out set to addDevice
     * offers the trial dialog, more than one general device gives the can_add toast, and a single
     * device opens only while its addTime trial end lies ahead. Example: quota 2 with 2 general
     * devices connects; quota 2 with 3 shows can_add.
     */
    @SuppressLint("SimpleDateFormat")
    private void visitHome(ArrayList<Device> generalDevice) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        if (info != null) {
            //场内，访问云端
            if (productBindNum >= generalDevice.size()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI && "1".equals(LocalInfoUtil.getValueFromSP(DeviceListActivity.this, "pelsaria", "lan"))) {
                    visitLan();
                } else {
                    //访问云端
                    getDeviceListInfo(140);
                    myHandler.sendEmptyMessage(SHOW_LOADING);
                }
                //场内场外，数量等于零的情况：1、试用钮，2、购买钮，3、添加钮
            } else if (productBindNum == 0) {
                String try_out = LocalInfoUtil.getValueFromSP(context, "pelsaria", "try_out");
                if ("addDevice".equals(try_out)) {
                    tryoutDiaolog();
                } else {
                    if (generalDevice.size() > 1) {
                        Toast.makeText(context, String.format(getString(R.string.can_add), productBindNum), Toast.LENGTH_LONG).show();
                    } else {//如果没有试用，所以查看试用时间，如果试用时间在范围内就显示“试用时间到xxx”
                        //本地时间和云端时间的对比
                        if (itemdevice.getAddTime() != null) {
                            // Uses the later of the local clock and systime, so moving the phone's
                            // clock back does not lengthen the trial: local 10:00:00 with systime
                            // 10:05:00 on the same day compares from 10:05:00.
                            DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = new Date();
                            String datetime = dateformat.format(date);
                            if (!dateTime(systime, datetime)) {
                                datetime = systime;
                            }
                            // True means the current time is still before the stored trial end, so
                            // the device opens and the end time is shown; otherwise try_over is
                            // shown and nothing opens.
                            if (dateTime(datetime, itemdevice.getAddTime())) {
                                if (info.getType() == ConnectivityManager.TYPE_WIFI && "1".equals(LocalInfoUtil.getValueFromSP(DeviceListActivity.this, "pelsaria", "lan"))) {
                                    visitLan();
                                } else {
                                    getDeviceListInfo(140);
                                    myHandler.sendEmptyMessage(SHOW_LOADING);
                                }
                                Toast.makeText(context, String.format(getString(R.string.trial_due_time), itemdevice.getAddTime()), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, getString(R.string.try_over), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context, String.format(getString(R.string.can_add), productBindNum), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            //场内，不能购买，只能添加设备
            else if (generalDevice.size() > productBindNum) {
                // Reached only with a quota above 0 that the group exceeds, since the first branch
                // takes every case where it does not; the toast gives the quota.
                Toast.makeText(context, String.format(getString(R.string.can_add), productBindNum), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Contacts itemdevice over the LAN when a LAN address is stored (SocketThread search type 2,
     * reply handled in socketHandler case 9). With no address it offers one re-sweep of type 210;
     * once such a sweep was accepted it only shows the device_onff toast.
     */
    private void visitLan() {
        if (!TextUtils.isEmpty(itemdevice.getIpLan())) {
            SocketThread thread = new SocketThread(socketHandler, itemdevice.getIpLan(), 2);
            thread.start();
            myHandler.sendEmptyMessage(SHOW_LOADING);
        } else {
            //重新搜索网段
            if (!pingsearch) {
                searchAgain(210);
            } else {
                Toast.makeText(context, getString(R.string.device_onff), Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Offers a 30-minute trial or a purchase for a general device when the quota is 0. The trial
     * stores its end time as itemdevice's addTime, sets try_out to try_out so visitHome stops
     * offering this dialog, and connects right away.
     */
    private void tryoutDiaolog() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_test, null);
        final AlertDialog ReAlert = new AlertDialog.Builder(context).setView(layout).create();
        ReAlert.setTitle(getString(R.string.warm_pro));
        TextView tv = (TextView) layout.findViewById(R.id.tvhint);
        tv.setText(getString(R.string.visit_product));
        layout.findViewById(R.id.tryout).setOnClickListener(new OnClickListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onClick(View v) {
                ReAlert.dismiss();
                // Starts from the later of the local clock and systime, as visitHome does, parsing
                // the chosen string back into a Date.
                DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                String datetime = dateformat.format(date);
                //本地时间和云端时间的对比
                if (dateTime(systime, datetime)) {
                    try {
                        date = dateformat.parse(datetime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        //把systime的时间转化为日期格式date
                        date = dateformat.parse(systime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Date.setMinutes is lenient, so overflow rolls into the hour: 10:45:00 plus 30
                // gives 11:15:00.
                date.setMinutes(date.getMinutes() + 30);
                datetime = dateformat.format(date);
                itemdevice.setAddTime(datetime);
                try {
                    MenuActivity.db.update(itemdevice);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                // The new value no longer equals addDevice, so later opens of this device go
                // through the addTime check in visitHome.
                LocalInfoUtil.saveValue(context, "pelsaria", "try_out", "try_out");
                ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectMgr.getActiveNetworkInfo();
                if (info != null) {
                    //访问云端
                    if (info.getType() == ConnectivityManager.TYPE_WIFI && "1".equals(LocalInfoUtil.getValueFromSP(DeviceListActivity.this, "pelsaria", "lan"))) {
                        visitLan();
                    } else {
                        getDeviceListInfo(140);
                        myHandler.sendEmptyMessage(SHOW_LOADING);
                    }
                }
                Toast.makeText(context, getString(R.string.try_out_minutes), Toast.LENGTH_LONG).show();
            }
        });
        layout.findViewById(R.id.buy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ReAlert.dismiss();
                //购买，跳到订购画面
                Bundle bundle = new Bundle();
                // The same buyproduct value 2 is sent by the purchase buttons of notManAddHint and
                // notAddHint.
                bundle.putInt("buyproduct", 2);
                Intent intent = new Intent(context, MenuActivity.class);
                intent.putExtras(bundle);
                IntentUtils.startIntent(context, intent, 0);
            }
        });
        ReAlert.show();
    }


    /**
     * Connectivity is read once on every click but only the search button uses it.
     */
    @Override
    public void onClick(View v) {
        final ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        switch (v.getId()) {
            case R.id.add_device:
                popView.setVisibility(View.GONE);

                break;
            case R.id.add_by_self:
                popView.setVisibility(View.GONE);
                selfAlert.show();
                break;
            case R.id.add_by_zxing://权限

                // Camera permission goes through requestPermission with one action for grant and
                // one for denial; only a grant opens the scanner, whose result returns under
                // Constants.SCAN_CODE.
                requestPermission(2, android.Manifest.permission.CAMERA, new Runnable() {
                    @Override
                    public void run() {
                        Log.e(SettingsFragment.class.getName(), "onclick():授予权限");
                        popView.setVisibility(View.GONE);
                        Intent openCameraIntent = new Intent(DeviceListActivity.this, CaptureActivity.class);
                        startActivityForResult(openCameraIntent, Constants.SCAN_CODE);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Log.e(SettingsFragment.class.getName(), "onclick():权限被禁止了");
                        Toast.makeText(DeviceListActivity.this, getString(R.string.camera_permissions_ban), Toast.LENGTH_LONG).show();
                    }
                });
                break;
            case R.id.add_by_search:
                popView.setVisibility(View.GONE);
                // A sweep needs Wi-Fi: with no network or on mobile data only a toast appears. On
                // Wi-Fi the counters are zeroed before doSearch so socketHandler case 19 reports
                // this sweep alone.
                if (info == null){
                    Toast.makeText(context, getString(R.string.Server_connection_failed), Toast.LENGTH_SHORT).show();
                } else if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    Toast.makeText(context, getString(R.string.now_wifi), Toast.LENGTH_SHORT).show();
                    myHandler.sendEmptyMessage(SHOW_LOADING);
                    addNum = 0;
                    updateNum = 0;
                    searchnum = 0;
                    notAddNum = 0;
                    canAdd = 0;
                    doSearch(0);
                } else if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Toast.makeText(context, getString(R.string.now_mobile), Toast.LENGTH_SHORT).show();
                }

                break;

            default:
                break;
        }

    }


    /**
     * Opens the live device screen only when confirmPwd is set and equals userPwd, so the password
     * is asked once and again only after userPwd changes. Sweep devices (add type 2) go straight
     * to that check; manual and scan adds first need a userPwd from the cloud, else wait_upload is
     * shown. nettype is passed through unchanged: 160 from the LAN path, 170 from the cloud path.
     */
    protected void scanDevice(Device dbDevice, int nettype) {
        if (dbDevice.getAddType() == 2) {
            if (!TextUtils.isEmpty(dbDevice.getConfirmPwd()) && dbDevice.getConfirmPwd().equals(dbDevice.getUserPwd())) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("device", dbDevice);
                // Devices whose lcd width is below its height open DeviceScanUPNPActivity, all
                // others DeviceScanActivity.
                bundle.putInt("nettype", nettype);
                //判断是竖屏还是横屏显示
                if (isShu(dbDevice)) {
                    openActivity(DeviceScanUPNPActivity.class, bundle, 0);
                } else {
                    openActivity(DeviceScanActivity.class, bundle, 0);
                }
                //需要输入设备密码登录去确认设备密码
            } else {
                createALertDilog(dbDevice, nettype);

            }
        } else {
            if (TextUtils.isEmpty(dbDevice.getUserPwd())) {
                Toast.makeText(context, getString(R.string.wait_upload), Toast.LENGTH_SHORT).show();
            } else {
                if (!TextUtils.isEmpty(dbDevice.getConfirmPwd()) && dbDevice.getConfirmPwd().equals(dbDevice.getUserPwd())) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("device", dbDevice);
                    bundle.putInt("nettype", nettype);
                    if (isShu(dbDevice)) {
                        openActivity(DeviceScanUPNPActivity.class, bundle, 0);
                    } else {
                        openActivity(DeviceScanActivity.class, bundle, 0);
                    }
                } else {
                    createALertDilog(dbDevice, nettype);
                }
            }
        }
    }

    /***
     * <p>Description: 对话框</p>
     * @param dbDevice
     */

    private void createALertDilog(final Device dbDevice, int nettype) {
        // Asks for the device password and compares the trimmed entry with userPwd. A match copies
        // userPwd into confirmPwd and saves it, which lets scanDevice skip this dialog next time,
        // then opens the device screen; a mismatch shows an error. The dialog closes after every
        // confirm, an empty entry included.
        LayoutInflater inflaterUser = getLayoutInflater();
        View layout = inflaterUser.inflate(R.layout.dialog_scan, null);
        final AlertDialog alertUser = new AlertDialog.Builder(context).setView(layout).create();
        final EditText etUserPassword = (EditText) layout.findViewById(R.id.pwd);
        layout.findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(etUserPassword.getEditableText().toString().trim())) {
                    Toast.makeText(context, getString(R.string.please_input_user_password), Toast.LENGTH_SHORT).show();
                } else if (etUserPassword.getEditableText().toString().trim().equals(dbDevice.getUserPwd())) {
                    try {
                        //如果密码相等就进入新的页面,否则不让进入
                        dbDevice.setConfirmPwd(dbDevice.getUserPwd());
                        MenuActivity.db.update(dbDevice);
                        updateGridView(190);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    //跳转到下一个界面
                    Bundle bundle = new Bundle();
                    bundle.putInt("nettype", nettype);
                    bundle.putSerializable("device", dbDevice);
                    if (isShu(dbDevice)) {
                        openActivity(DeviceScanUPNPActivity.class, bundle, 0);
                    } else {
                        openActivity(DeviceScanActivity.class, bundle, 0);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.userpass_input_error), Toast.LENGTH_SHORT).show();
                }
                alertUser.dismiss();
            }
        });
        layout.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertUser.dismiss();
            }
        });
        alertUser.show();

    }

    /**
     * Probes every address 1 to 255 under the current gateway's prefix, one SocketThread each, all
     * with the same searchtype. An empty gateway starts no threads.
     */
    private void doSearch(int searchtype) {

        String netGet = DataTools.getCurrentGate(context);
        if (!TextUtils.isEmpty(netGet)) {
            // Keeps everything up to and including the last dot. Example: a gateway w.x.y.z gives
            // the prefix w.x.y. and targets w.x.y.1 to w.x.y.255.
            String subGet = netGet.substring(0, netGet.lastIndexOf('.') + 1);
            for (int i = 1; i < 256; i++) {
                String ip = subGet + String.valueOf(i);
                SocketThread thread = new SocketThread(socketHandler, ip, searchtype);
                thread.start();
            }

        }

    }

    /**
     * Syncs itemdevice with the cloud and saves every device the reply lists. Type 140 is a
     * user-started open: it reports errors, hides the overlay and opens the device when the reply
     * marks its state 1. Type 1401 follows an add, rename or move and stays silent on failure. No
     * request is sent without a stored phone number.
     */
    private void getDeviceListInfo(final int gettype) {

        String phone = LocalInfoUtil.getValueFromSP(context, "pelsaria", "phone_num");

        if (!TextUtils.isEmpty(phone)) {
            StringBuffer devesCode = new StringBuffer();
            StringBuffer remarksList = new StringBuffer();
            StringBuffer fileIdList = new StringBuffer();
            devesCode.append(itemdevice.getDeviceCode());
            // The remark falls back from the note to the model type to HMI.
            if (itemdevice.getDeviceNote() == null) {
                if (itemdevice.getDeviceType() != null) {
                    remarksList.append(itemdevice.getDeviceType());
                } else {
                    remarksList.append("HMI");
                }
            } else {
                remarksList.append(itemdevice.getDeviceNote());
            }
            if (itemdevice.getFileId() != null) {
                fileIdList.append(itemdevice.getFileId()).append(",");
            } else {
                // A device with no folder id is sent with folder 1; the list ends with a comma in
                // both cases.
                fileIdList.append("1").append(",");
            }
            try {
                JSONObject jsonUser = new JSONObject();
                jsonUser.put("accountName", phone);
                String codeList = devesCode.toString();
                String remarks = remarksList.toString();
                if (codeList.contains(",")) {
                    String requestCodeList = codeList.substring(0, codeList.length());
                    codeList = requestCodeList;
                    Log.d("requestCodeList===", requestCodeList);
                }
                if (remarks.contains(",")) {
                    String requestremarks = remarks.substring(0, remarks.length());
                    remarks = requestremarks;
                    Log.d("requestremarks===", requestremarks);
                }
                jsonUser.put("machineCodeList", codeList);
                jsonUser.put("remarks", remarks);
                jsonUser.put("code", LocalInfoUtil.getValueFromSP(this, "pelsaria", "code"));
                jsonUser.put("fileIdList", fileIdList);
                JSONObject requestParam = new JSONObject();
                requestParam.put("msgDetail", jsonUser);
                requestParam.put("function", "40970");
                JSONObject paramsPost = new JSONObject();
                paramsPost.put("data",
                        DesUtil.encrypt(requestParam.toString(), "DES_KEY_PLACEHOLDER"));
                OkHttpUtil.postAsyn("http://devicecloud.example/httpAdapter", new ResultCallback<String>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.d("访问云失败", "请判断网络类型");
                        // Only the user-started open (140) reports the failure and hides the
                        // overlay; 1401 fails silently.
                        if (gettype == 140) {

                            myHandler.sendEmptyMessage(DISMISS_LOADING);
                            Toast.makeText(context, getString(R.string.contimeout_access), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(DeviceListActivity.class.getName(), "getDeviceListInfo() onResponse 返回的加密数据：" + response);
                        try {
                            JSONObject result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
                            // function 1 is success: each devInfo entry is matched to a stored row
                            // by machineCode and refreshed, or saved as a new row when none
                            // matches. userPwd, devModel, devIp, upnpport and imageList are
                            // required and a missing one throws, while devState, countryType, lcd,
                            // fileId and remark are applied only when present.
                            if (result.getString("function").equals("1")) {
                                JSONArray ja = result.getJSONObject("msgDetail").getJSONArray("devInfo");
                                if (ja.length() > 0) {
                                    for (int i = 0; i < ja.length(); i++) {
                                        ArrayList<Device> devices = (ArrayList<Device>) MenuActivity.db.findAll(Device.class);
                                        for (Device device : devices) {
                                            System.out.println(device.getDeviceCode());
                                        }
                                        Device device = MenuActivity.db.findFirst(Selector.from(Device.class).where("deviceCode", "=", ja.getJSONObject(i).getString("machineCode")));
                                        if (device != null) {
                                            //已有的设备，更新云端返回的信息
                                            device.setUserPwd(ja.getJSONObject(i).getString("userPwd"));
                                            if (!ja.getJSONObject(i).isNull("devState")) {
                                                device.setDeviceState(Integer.parseInt(ja.getJSONObject(i).getString("devState")));
                                            }
                                            if (!ja.getJSONObject(i).isNull("countryType")) {
                                                device.setCountryType(ja.getJSONObject(i).getString("countryType"));
                                            }
                                            device.setDeviceType(ja.getJSONObject(i).getString("devModel"));
                                            device.setIp(ja.getJSONObject(i).getString("devIp"));
                                            device.setPort(ja.getJSONObject(i).getString("upnpport"));
                                            device.setImageList(ja.getJSONObject(i).getString("imageList"));
                                            if (!ja.getJSONObject(i).isNull("lcd") && ja.getJSONObject(i).getString("lcd") != null) {
                                                device.setLcd(ja.getJSONObject(i).getString("lcd"));
                                            }
                                            if (!ja.getJSONObject(i).isNull("fileId") && ja.getJSONObject(i).getString("fileId") != null) {
                                                device.setFileId(ja.getJSONObject(i).getString("fileId"));
                                            }
                                            if (!ja.getJSONObject(i).isNull("remark")) {
                                                if (ja.getJSONObject(i).getString("remark") == null) {
                                                    device.setDeviceNote(ja.getJSONObject(i).getString("devModel"));
                                                } else {
                                                    device.setDeviceNote(ja.getJSONObject(i).getString("remark"));
                                                }
                                            }
                                            // Under type 140 itemdevice is replaced by the
                                            // refreshed row, so the checks after the loop see the
                                            // cloud's state and password.
                                            if (gettype == 140 && itemdevice.getDeviceCode().equals(device.getDeviceCode())) {
                                                itemdevice = device;
                                            }
                                            MenuActivity.db.update(device);
                                        } else {
                                            //本地没有的设备，新建保存
                                            Device device1 = new Device();
                                            device1.setDeviceCode(ja.getJSONObject(i).getString("machineCode"));
                                            device1.setUserPwd(ja.getJSONObject(i).getString("userPwd"));
                                            if (!ja.getJSONObject(i).isNull("devState")) {
                                                device1.setDeviceState(Integer.parseInt(ja.getJSONObject(i).getString("devState")));
                                            }
                                            if (!ja.getJSONObject(i).isNull("countryType")) {
                                                device1.setCountryType(ja.getJSONObject(i).getString("countryType"));
                                            }
                                            device1.setDeviceType(ja.getJSONObject(i).getString("devModel"));
                                            device1.setIp(ja.getJSONObject(i).getString("devIp"));
                                            device1.setPort(ja.getJSONObject(i).getString("upnpport"));
                                            device1.setImageList(ja.getJSONObject(i).getString("imageList"));
                                            if (!ja.getJSONObject(i).isNull("lcd") && ja.getJSONObject(i).getString("lcd") != null) {
                                                device1.setLcd(ja.getJSONObject(i).getString("lcd"));
                                            }
                                            if (!ja.getJSONObject(i).isNull("fileId") && ja.getJSONObject(i).getString("fileId") != null) {
                                                device1.setFileId(ja.getJSONObject(i).getString("fileId"));
                                            }
                                            if (!ja.getJSONObject(i).isNull("remark")) {
                                                if (ja.getJSONObject(i).getString("remark") == null) {
                                                    device1.setDeviceNote(ja.getJSONObject(i).getString("devModel"));
                                                } else {
                                                    device1.setDeviceNote(ja.getJSONObject(i).getString("remark"));
                                                }
                                            }
                                            MenuActivity.db.save(device1);
                                        }
                                    }
                                }
                                // The grid is rebuilt without another request; for type 140 the
                                // device then opens only when its state is 1, otherwise
                                // device_onff is shown.
                                updateNoReqestGridView();
                                if (gettype == 140) {
                                    myHandler.sendEmptyMessage(DISMISS_LOADING);
                                    if (1 != itemdevice.getDeviceState()) {
                                        Toast.makeText(context, getString(R.string.device_onff), Toast.LENGTH_SHORT).show();
                                    } else {
                                        scanDevice(itemdevice, 170);
                                    }
                                }
                            } else if (result.getString("function").equals("0")) {
                                // A function 0 reply whose resultInfor contains the fixed
                                // logged-in-elsewhere phrase carries a login time as its second
                                // comma-separated part, which goes to loginOut.
                                if (result.getJSONObject("msgDetail").getString("resultInfor").indexOf("账号已在其他地方登入") != -1) {
                                    String logintime = result.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
                                    loginOut(logintime);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (gettype == 140) {
                                myHandler.sendEmptyMessage(DISMISS_LOADING);
                                Toast.makeText(context, getString(R.string.contimeout_access), Toast.LENGTH_SHORT).show();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            // Any other failure while handling the reply is treated like a network
                            // error for type 140.
                            if (gettype == 140) {
                                myHandler.sendEmptyMessage(DISMISS_LOADING);
                                Toast.makeText(context, getString(R.string.contimeout_access), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }, paramsPost);


            } catch (Exception e1) {

            }
        }
    }

    /**
     * Sends a delete request for the device code and removes the local row only when the reply's
     * function is 1, then posts 20 to socketHandler. Any other outcome posts 21 and resets the
     * mode to -1, except the logged-in-elsewhere reply, which goes to loginOut instead.
     */
    private void deleteDevice(final Device deldevice) {
        String phone = LocalInfoUtil.getValueFromSP(context, "pelsaria", "phone_num");
        if (!TextUtils.isEmpty(phone)) {
            String deldevicecode = deldevice.getDeviceCode();
            try {
                JSONObject jsondel = new JSONObject();
                jsondel.put("accountName", phone);
                jsondel.put("machineCodeList", deldevicecode);
                jsondel.put("code", LocalInfoUtil.getValueFromSP(this, "pelsaria", "code"));
                JSONObject requestParam = new JSONObject();
                requestParam.put("msgDetail", jsondel);
                requestParam.put("function", "40971");
                JSONObject paramsPost = new JSONObject();
                paramsPost.put("data",
                        DesUtil.encrypt(requestParam.toString(), "DES_KEY_PLACEHOLDER"));
                OkHttpUtil.postAsyn("http://devicecloud.example/httpAdapter", new ResultCallback<String>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        socketHandler.sendEmptyMessage(21);
                        nOperateType = -1;
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(DeviceListActivity.class.getName(), "deleteDevice() onResponse 返回的加密数据：" + response);
                        JSONObject result = null;
                        try {
                            result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
                            Log.e(DeviceListActivity.class.getName(), "deleteDevice() onResponse 返回的解密数据：" + result.toString());
                            if (result.getString("function").equals("1")) {
                                // The local row is removed only after the cloud accepts, so a
                                // failed request leaves the database unchanged.
                                MenuActivity.db.delete(deldevice);
                                socketHandler.sendEmptyMessage(20);
                            } else {
                                if (result.getJSONObject("msgDetail").getString("resultInfor").indexOf("账号已在其他地方登入") != -1) {
                                    String logintime = result.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
                                    loginOut(logintime);
                                } else {
                                    socketHandler.sendEmptyMessage(21);
                                    nOperateType = -1;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            socketHandler.sendEmptyMessage(21);
                            nOperateType = -1;
                        }
                    }
                }, paramsPost);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Drives the loading overlay and the delete progress bar from the what values declared at the
     * top of the class.
     */
    @SuppressLint("HandlerLeak")
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LOADING:
                    tvTips.setText(getString(R.string.loading));
                    loadView.setVisibility(View.VISIBLE);
                    break;
                case DISMISS_LOADING:
                    loadView.setVisibility(View.GONE);
                    // The label is reset so the next loading overlay does not show the last sweep
                    // percentage.
                    tvTips.setText(getString(R.string.loading));
                    break;
                case SCAN_ING:
                    tvTips.setText(getString(R.string.network_segment_searching) + "(" + msg.arg1 + " %)");
                    break;

                case SHOW_DELETE:
                    llprogress.setVisibility(View.VISIBLE);
                    break;
                case DISMISS_DELETE:
                    llprogress.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Handles numeric what codes: 16 and 9 carry a DeviceBack whose fadeBack is device JSON, 18 is
     * a sweep progress tick, 19 ends a sweep, 3 drops itemdevice's LAN address and offers a
     * re-sweep, and 20 and 21 report delete success or failure.
     */
    @SuppressLint("HandlerLeak")
    private Handler socketHandler = new Handler() {
        @SuppressLint("DefaultLocale")
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {

            synchronized (msg) {
                switch (msg.what) {

                    // A sweep reply: the device's id is lowercased and matched against every
                    // stored row, then either updates those rows or is inserted as a new type-2
                    // device.
                    case 16:
                        DeviceBack back = (DeviceBack) msg.obj;
                        JSONObject json;
                        try {

                            json = new JSONObject(back.fadeBack);

                            // Hard_Info carries id, UserPasswd, Model and optionally Lcd;
                            // searchnum counts every reply that parses this far.
                            JSONObject info = json.getJSONObject("Hard_Info");
                            searchnum++;
                            //设备通过密码,机器码来确认是唯一
                            String machineCode = info.getString("id").toLowerCase();
                            try {

                                boolean isExist = false;
                                List<Device> dbAll = MenuActivity.db.findAll(Device.class);
                                if (dbAll != null && dbAll.size() != 0) {
                                    //必须把所有都迭代完,才能确定是否存在这条数据
                                    if (dbAll.size() > 0) {
                                        // Every stored row with the same lowercased code is
                                        // updated from the reply as add type 2 with state 1 and
                                        // the reply's LAN address, and each match raises
                                        // updateNum.
                                        for (Device device : dbAll) {
                                            if (!TextUtils.isEmpty(device.getDeviceCode()) && device.getDeviceCode().equals(machineCode)) {
                                                Log.d("更新back.getIp()==", back.getIp());
                                                updateNum++;
                                                device.setUserPwd(info.getString("UserPasswd"));
                                                if (!info.isNull("Lcd")) {
                                                    if (info.getString("Lcd") != null) {
                                                        device.setLcd(info.getString("Lcd"));
                                                    }
                                                }
                                                device.setIpLan(back.getIp());
                                                device.setDeviceState(1);
                                                device.setCreateTime(back.getCreateTime());
                                                device.setDeviceType(info.getString("Model"));
                                                device.setAddType(2);
                                                MenuActivity.db.update(device);
                                                isExist = true;
                                            }
                                        }
                                    }
                                }
                                //如果不存在就添加
                                if (!isExist && info.getString("id").length() != 0) {
                                    String lcd = "";
                                    if (!info.isNull("Lcd")) {
                                        if (info.getString("Lcd") != null) {
                                            lcd = info.getString("Lcd");
                                        }
                                    }
                                    // A code not yet stored is inserted as type 2; canAdd counts
                                    // it even when the quota keeps generalAdd from saving it, and
                                    // that gap becomes notAddNum in case 19.
                                    insertIntoDb(machineCode, info.getString("UserPasswd"), 2, null, back.getIp(), back.getCreateTime(), info.getString("Model"), lcd);
                                    canAdd++;
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        break;
                    // Reply to visitLan's contact: the overlay is hidden and, when the id matches
                    // itemdevice, the device is marked state 1 and opened with nettype 160.
                    case 9:
                        myHandler.sendEmptyMessage(DISMISS_LOADING);

                        DeviceBack deviceback = (DeviceBack) msg.obj;
                        try {
                            JSONObject devicejson = new JSONObject(deviceback.fadeBack);
                            JSONObject deviceinfo = devicejson.getJSONObject("Hard_Info");
                            if (deviceinfo.getString("id") != null &&
                                    deviceinfo.getString("id").toLowerCase().equals(itemdevice.getDeviceCode())) {
                                if (deviceinfo.getString("UserPasswd") != null) {
                                    if (deviceinfo.getString("UserPasswd").equals(itemdevice.getUserPwd())) {
                                        itemdevice.setDeviceState(1);
                                        scanDevice(itemdevice, 160);
                                    } else {
                                        try {
                                            itemdevice.setUserPwd(deviceinfo.getString("UserPasswd"));
                                            itemdevice.setDeviceState(1);
                                            if (!deviceinfo.isNull("Lcd")) {
                                                if (deviceinfo.getString("Lcd") != null) {
                                                    itemdevice.setLcd(deviceinfo.getString("Lcd"));
                                                }
                                            }
                                            // A changed LAN password replaces userPwd and
                                            // confirmPwd is cleared, so scanDevice asks for the
                                            // new password before opening.
                                            itemdevice.setConfirmPwd("");
                                            MenuActivity.db.update(itemdevice);
                                            updateGridView(190);
                                            scanDevice(itemdevice, 160);
                                        } catch (DbException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        break;
                    // While no 210 re-sweep has been accepted, the stored LAN address of
                    // itemdevice is cleared and saved and a re-sweep is offered; afterwards only
                    // the timeout toast appears.
                    case 3:
                        myHandler.sendEmptyMessage(DISMISS_LOADING);
                        if (!pingsearch) {
                            ipsearch = true;
                            itemdevice.setIpLan(null);
                            try {
                                MenuActivity.db.update(itemdevice);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            updateGridView(190);
                            searchAgain(210);
                        } else {
                            Toast.makeText(context, getString(R.string.contimeout_access), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 18:
                        //如果100%为搜索完成：两种可能，没有找到或者找到设备
                        Message scanMsg = myHandler.obtainMessage();
                        scanMsg.what = SCAN_ING;
                        // Progress is read before the increment, so ticks show 0% up to 254 * 100
                        // / 255 = 99%; the 255th tick resets the counter for the next sweep and
                        // posts 19.
                        scanMsg.arg1 = autoic.get() * 100 / 255;
                        myHandler.sendMessage(scanMsg);
                        autoic.getAndIncrement();
                        if (autoic.get() == 255) {
                            //变量赋值为自动搜索初值
                            autoic.set(0);
                            socketHandler.sendEmptyMessage(19);
                        }
                        break;
                    // Ends a sweep by returning to open mode when devices exist, reporting the
                    // result and rebuilding the grid.
                    case 19:
                        if (deviceList.size() > 1) {
                            nOperateType = -1;
                            ivDel.setVisibility(View.VISIBLE);
                            ivCancleDel.setVisibility(View.GONE);
                        }
                        if (productBindNum != 0) {
                            // With a quota above 0 the summary dialog appears only when notAddNum
                            // is positive. Example: quota 3, 2 general devices stored and 3 new
                            // general ones found gives addNum 1, canAdd 3 and notAddNum 2. With
                            // quota 0 a trial_add notice follows only when more than one general
                            // device exists.
                            notAddNum = canAdd - addNum;
                            if (notAddNum > 0) {
                                notAddHint();
                            } else {
                                Toast.makeText(context, getString(R.string.scan_over), Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            try {
                                ArrayList<Device> devices = (ArrayList<Device>) MenuActivity.db.findAll(Device.class);
                                ArrayList<Device> generalDevice = new ArrayList<Device>();
                                if (devices != null && devices.size() > 0) {
                                    for (Device d : devices) {
                                        if (!"a".equals(String.valueOf(d.getDeviceCode().charAt(4))) && !"b".equals(String.valueOf(d.getDeviceCode().charAt(4))) && !"e".equals(String.valueOf(d.getDeviceCode().charAt(4))) && !"f".equals(String.valueOf(d.getDeviceCode().charAt(4)))) {
                                            generalDevice.add(d);
                                        }
                                    }
                                }
                                if (generalDevice.size() > 1) {
                                    Toast.makeText(context, getString(R.string.trial_add), Toast.LENGTH_LONG).show();
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(context, getString(R.string.scan_over), Toast.LENGTH_SHORT).show();
                        }
                        updateGridView(190);
                        break;

                    // After a successful delete the screen stays in delete mode while devices
                    // remain, so several can be removed in a row; an empty list returns to mode -1
                    // with both buttons hidden.
                    case 20:
                        updateNoReqestGridView();
                        if (deviceList.size() > 1) {
                            nOperateType = 0;
                            adapter.setStatus(true);
                            ivDel.setVisibility(View.GONE);
                            ivCancleDel.setVisibility(View.VISIBLE);

                        } else {
                            nOperateType = -1;
                            ivDel.setVisibility(View.GONE);
                            ivCancleDel.setVisibility(View.GONE);
                        }
                        myHandler.sendEmptyMessage(DISMISS_DELETE);
                        Toast.makeText(context, getString(R.string.delet_device_success), Toast.LENGTH_SHORT).show();
                        break;
                    // A failed delete rebuilds the grid, whose new adapter starts with delete
                    // status off, and restores the mode button; deleteDevice has already set
                    // nOperateType to -1.
                    case 21:
                        updateNoReqestGridView();
                        ivDel.setVisibility(View.VISIBLE);
                        ivCancleDel.setVisibility(View.GONE);
                        myHandler.sendEmptyMessage(DISMISS_DELETE);
                        Toast.makeText(context, getString(R.string.delet_device_fail), Toast.LENGTH_SHORT).show();
                        break;


                }
                super.handleMessage(msg);

            }
        }
    };

    /**
     * Handles the scanner result under Constants.SCAN_CODE and the folder move result under
     * request code 22; a null data intent does nothing in either case.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.SCAN_CODE) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                String scanResult = bundle.getString("result");
                if (TextUtils.isEmpty(scanResult)) {
                    Toast.makeText(context, getString(R.string.scan_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // machineIDisLegal checks the raw result; only afterwards is the code trimmed and
                // lowercased for the password dialog.
                if (!machineIDisLegal(scanResult)) {
                    Toast.makeText(context, getString(R.string.is_not_hmi), Toast.LENGTH_SHORT).show();
                    return;
                }
                initScanAlert(scanResult.trim().toLowerCase());
            }
        } else if (requestCode == 22) {
            // The returned device becomes itemdevice, is synced silently with the cloud and the
            // grid is redrawn.
            if (data != null) {
                Bundle bundle = data.getExtras();
                itemdevice = (Device) bundle.getSerializable("device");
                //解析json.显示到文件列表
                getDeviceListInfo(1401);
                //显示到界面
                updateNoReqestGridView();
            }
        }
    }

    /**
     * Accepts an ID of at least 15 characters whose characters 6 to 11 are digits, read as a
     * two-digit year, month and day, with year at least 15, month 1 to 12 and day 1 to 31.
     */
    private boolean machineIDisLegal(String mID) {
        if (mID.length() >= 15) {
            for (int i = 6; i < 12; i++) {
                if (mID.charAt(i) < '0' || mID.charAt(i) > '9') {
                    return false;
                }
            }

            // Example: digits 170315 at positions 6 to 11 give year 17, month 3, day 15 and pass;
            // 140315 fails on the year.
            int year = Integer.parseInt(mID.substring(6, 8));
            int month = Integer.parseInt(mID.substring(8, 10));
            int day = Integer.parseInt(mID.substring(10, 12));

            if (year >= 15 && month >= 1 && month <= 12 && day >= 1 && day <= 31)
                return true;
        }
        Log.e(null, "machine ID error" + mID);
        return false;
    }


    /**
     * Offers a fresh sweep. Confirming shows the overlay, sets the flag for the given type (200
     * ipsearch, 220 search, 210 pingsearch), zeroes the counters and starts doSearch(0);
     * cancelling only closes the dialog.
     */
    private void searchAgain(final int searchtype) {

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_hint, null);
        searchAlert = new AlertDialog.Builder(this).setView(layout).create();
        searchAlert.setTitle(getString(R.string.warm_pro));
        TextView tv = (TextView) layout.findViewById(R.id.tvhint);
        tv.setText(getString(R.string.ip_failed));
        layout.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchAlert.dismiss();
                searchAlert.dismiss();
                myHandler.sendEmptyMessage(SHOW_LOADING);
                // The flag is set only on confirm, so a cancelled offer leaves the next LAN
                // failure free to ask again.
                if (searchtype == 200) {
                    ipsearch = true;
                } else if (searchtype == 220) {
                    search = true;
                } else if (searchtype == 210) {
                    pingsearch = true;
                }

                addNum = 0;
                updateNum = 0;
                searchnum = 0;
                notAddNum = 0;
                canAdd = 0;
                doSearch(0);
            }
        });
        layout.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAlert.dismiss();

            }
        });
        searchAlert.show();
    }

    /**
     * Shown when a manual or scan add exceeds a quota above 0; lists the quota and the current
     * general count and offers the purchase screen.
     */
    private void notManAddHint(int num) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_manadd, null);
        manAddHintAlert = new AlertDialog.Builder(context).setView(layout).create();
        TextView tvmanadd = (TextView) layout.findViewById(R.id.tvmanadd);
        int abroadProductNum = productBindNum;
        tvmanadd.setText(getString(R.string.total_addnum) + abroadProductNum + "\n" + getString(R.string.exists_num) + num + "\n\n" + getString(R.string.buy_product));
        layout.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                manAddHintAlert.dismiss();
                //购买,跳到订购画面
                Bundle bundle = new Bundle();
                bundle.putInt("buyproduct", 2);
                Intent intent = new Intent(context, MenuActivity.class);
                intent.putExtras(bundle);
                IntentUtils.startIntent(context, intent, 0);
            }
        });
        layout.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                manAddHintAlert.dismiss();

            }
        });
        manAddHintAlert.show();
    }

    /**
     * Sweep summary for a quota above 0: quota, replies, updated, added and not-added counts, with
     * the same purchase option as notManAddHint.
     */
    private void notAddHint() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_notadd, null);
        noAddHintAlert = new AlertDialog.Builder(context).setView(layout).create();
        TextView tvcanadd = (TextView) layout.findViewById(R.id.tvcanadd);
        int abroadBindNum = productBindNum;
        tvcanadd.setText(getString(R.string.total_addnum) + abroadBindNum);
        TextView tvsearchnum = (TextView) layout.findViewById(R.id.tvsearch);
        tvsearchnum.setText(getString(R.string.search_num) + searchnum);
        TextView tvupdate = (TextView) layout.findViewById(R.id.tvupdate);
        tvupdate.setText(getString(R.string.update_num) + updateNum);
        TextView tvadd = (TextView) layout.findViewById(R.id.tvadd);
        tvadd.setText(getString(R.string.add_num) + addNum);
        TextView tvnotadd = (TextView) layout.findViewById(R.id.tvnotadd);
        tvnotadd.setText(getString(R.string.not_add_num) + notAddNum);
        layout.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                noAddHintAlert.dismiss();
                //购买,跳到订购画面
                Bundle bundle = new Bundle();
                bundle.putInt("buyproduct", 2);
                Intent intent = new Intent(context, MenuActivity.class);
                intent.putExtras(bundle);
                IntentUtils.startIntent(context, intent, 0);
            }
        });
        layout.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                noAddHintAlert.dismiss();

            }
        });
        noAddHintAlert.show();
    }

    /***
     * <p>Description:对比两个时间的先后  </p>
     *time1早于time2时返回true
     * @param time1
     * @param time2
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    private boolean dateTime(String time1, String time2) {
        // Both strings must be in yyyy-MM-dd HH:mm:ss form. Equal times or a parse failure leave
        // the result false. Example: 10:00:00 against 10:00:01 on the same day gives true, and the
        // reverse gives false.
        boolean result = false;
        DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1;
        try {
            d1 = dateformat.parse(time1);
            Date d2 = dateformat.parse(time2);
            if (d1.before(d2)) {
                result = true;
            } else if (d1.after(d2)) {
                result = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * lcd holds width,height and is read only when it splits into exactly two parts. Example:
     * 480,800 gives true and 800,480 false; a null or differently shaped lcd gives false, and
     * non-numeric parts make Integer.valueOf throw NumberFormatException.
     */
    public boolean isShu(Device dbDevice) {
        boolean isflag = false;
        int nProjectWidth;
        int nProjectHeight;
        if (dbDevice.getLcd() != null) {
            // A single value with no comma splits into one part and leaves the result false.
            String resolutions[] = dbDevice.getLcd().split(",");
            if (resolutions != null && resolutions.length == 2) {
                nProjectWidth = Integer.valueOf(resolutions[0]);		// 项目宽度
                nProjectHeight = Integer.valueOf(resolutions[1]);	// 项目高度
                if (nProjectWidth < nProjectHeight) {
                    isflag = true;
                }

            }
        }
        return isflag;
    }

}
