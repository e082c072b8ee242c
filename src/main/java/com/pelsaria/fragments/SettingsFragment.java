/*
 * Builds the settings screen inside the side-menu activity: a LAN toggle tied to the current Wi-Fi
 * state and a saved "lan" flag, a startup check for a newer app build, and tap handlers for the
 * account, app-update, firmware-update, profile-upload and profile-download rows. Every server
 * call posts to the same endpoint a JSON object whose "data" field holds a DES-encrypted envelope
 * of "function" and "msgDetail". Each reply is decrypted with the same key and parsed the same
 * way. A reply whose function ends in "1" counts as success; otherwise an "account logged in
 * elsewhere" message leads to loginOut, and transport errors go to showError. The red-point view
 * set by the startup check also decides whether an update tap goes any further.
 */
package com.pelsaria.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.special.ResideMenu.ResideMenu;
import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.receiverServer.DownloadService;
import com.pelsaria.tools.Constants;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.MyApplication;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.tools.PackUtils;
import com.pelsaria.views.BaseActivity;
import com.pelsaria.views.FirewareUpdateActivity;
import com.pelsaria.views.MenuActivity;
import com.zxing.view.ToggleButton;

import java.io.IOException;

import org.json.JSONObject;

/**
 * A single onClick serves every row registered in addLisener. The host activity must be a
 * MenuActivity, because initViews and showError cast getActivity() to it; onClick also casts it to
 * BaseActivity to request the storage permission.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SettingsFragment extends BaseFragment implements View.OnClickListener{
    private View parentView;
    private ResideMenu resideMenu;
    private ToggleButton toggleButton;
    /**
     * Red-point marker for a new app build. The startup check makes it visible only when the reply
     * carries both apkname and apkversion, and onClick reads its visibility to decide whether an
     * update exists.
     */
    private ImageView ivIsSoftUpdate;
    /**
     * Static debounce flag, so it is shared by every instance of this fragment. An update tap
     * clears it and a background thread sets it back 300 ms later.
     */
    private static boolean updateClickable = true;
    public SettingsFragment() {    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        parentView = inflater.inflate(R.layout.fragment_settings, container, false);
        // initViews must run before addLisener, since addLisener sets a listener on the
        // toggleButton that initViews looks up.
        initViews();
        addLisener();
        return parentView;
    }

    private void initViews() {
        final MenuActivity parentActivity = (MenuActivity) getActivity();
        resideMenu = parentActivity.getResideMenu();
        // The title and the delete action live in the activity's shared menu header, not in this
        // fragment's layout, so they are found through resideMenu.
        TextView tvTittle = (TextView) resideMenu.findViewById(R.id.nav_tittle);
        tvTittle.setText(getString(R.string.setting));
        ivIsSoftUpdate = (ImageView) parentView.findViewById(R.id.fireware_red_point);
        resideMenu.findViewById(R.id.delete).setVisibility(View.GONE);
        toggleButton = (ToggleButton) parentView.findViewById(R.id.toggleButton);
        final ConnectivityManager connectMgr = (ConnectivityManager) parentActivity.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network; the check below
        // treats that the same as a mobile connection.
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        // The saved "lan" flag is restored only on Wi-Fi. On any other network the toggle is
        // forced off and the flag is stored as "0", so the stored value matches what the toggle
        // shows.
        if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
        {
            if("1".equals(LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","lan")))
            {
                toggleButton.setToggleOn();
            }
            else{
                toggleButton.setToggleOff();
            }
        }
        else{
            toggleButton.setToggleOff();
            LocalInfoUtil.saveValue(getActivity(), "pelsaria", "lan", "0");
        }
        // Startup version check using the same request body as getNewApk. Its reply only shows or
        // hides the red point and never opens the update dialog.
        OkHttpUtil.postAsyn("http://api-server.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                showError();
            }

            @Override
            public void onResponse(String response) {
                try {
                    Log.e(SettingsFragment.class.getName(), "onClick()返回的解密数据是" + DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
                    // The response is decrypted a second time here: once for the log line above
                    // and once for parsing.
                    JSONObject result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
                    final JSONObject data = result.getJSONObject("msgDetail");
                    // Example: a reply function ending in "1" takes this branch, while any other
                    // ending falls through to the logged-elsewhere check.
                    if (result.getString("function").endsWith("1")) {
                        if(data != null) {
                            Log.e(SettingsFragment.class.getName(), "有新的版本");
                            // The point shows only when both keys exist and are not JSON null; if
                            // either is missing or null, the point is hidden.
                            if(!data.isNull("apkname") && !data.isNull("apkversion"))
                                ivIsSoftUpdate.setVisibility(View.VISIBLE);
                            else
                                ivIsSoftUpdate.setVisibility(View.GONE);
                        }
                        else {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.latest_version), 2000).show();
                        }
                    }
                    else if(result.getJSONObject("msgDetail").getString("resultInfor").indexOf("账号已在其他地方登入") !=-1){
                        String logintime = result.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
                        loginOut(logintime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, getReqest());


    }
    /**
     * The five rows share this fragment as their click listener. The toggle gets its own callback,
     * which re-checks the network before anything is saved.
     */
    private void addLisener() {
        parentView.findViewById(R.id.set_acc_layout).setOnClickListener(this);
        parentView.findViewById(R.id.set_soft_update).setOnClickListener(this);
        parentView.findViewById(R.id.fireware_update).setOnClickListener(this);
        parentView.findViewById(R.id.set_upload_layout).setOnClickListener(this);
        parentView.findViewById(R.id.set_download_layout).setOnClickListener(this);
        toggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                final ConnectivityManager connectMgr = (ConnectivityManager) getActivity().getSystemService
                        (Context.CONNECTIVITY_SERVICE);
                // The network is checked again at toggle time, because it may have changed since
                // initViews ran.
                NetworkInfo info = connectMgr.getActiveNetworkInfo();
                if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
                {
                // On Wi-Fi the new state is stored as "1" or "0"; initViews and showError both
                // read this value later.
                if (on) {
                    LocalInfoUtil.saveValue(getActivity(), "pelsaria", "lan", "1");
                    Toast.makeText(getActivity(),getString(R.string.lan_open),Toast.LENGTH_SHORT).show();
                } else {
                    LocalInfoUtil.saveValue(getActivity(), "pelsaria", "lan", "0");
                    Toast.makeText(getActivity(),getString(R.string.lan_off),Toast.LENGTH_SHORT).show();
                }
                }
                else{
                    // Off Wi-Fi the toggle is pushed back off and the user is told they are on
                    // mobile data; the stored flag is not written on this path.
                    toggleButton.setToggleOff();
                    Toast.makeText(getActivity(),getString(R.string.now_mobile),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.set_acc_layout:{
                // The menu's ignored-view list is cleared before this screen is replaced by
                // MyCenterFragment and the menu is closed.
                resideMenu.clearIgnoredViewList();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_fragment, new MyCenterFragment(), "fragment")
                        .setTransitionStyle(4099).commit();
                resideMenu.closeMenu();
            }break;
            case R.id.set_soft_update:{
                // GONE means the startup check did not report a new build, or has not succeeded
                // yet, so only the latest-version toast is shown.
                if(ivIsSoftUpdate.getVisibility() == View.GONE)
                {
                    Toast.makeText(getActivity(), getString(R.string.latest_version), Toast.LENGTH_LONG).show();
                }
                else {
                    // Taps inside 300 ms are dropped. Example: a tap at 0 ms clears the flag; a
                    // tap at 150 ms sees it false and does nothing; a tap at 350 ms sees it reset
                    // and goes ahead.
                    if (updateClickable) {
                        updateClickable = false;
                        new Thread() {
                            public void run() {
                                try {
                                    sleep(300);
                                    // 300毫秒内重复点击无效
                                    updateClickable = true;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                        // When the shared IS_DOWNLOADING flag equals 1, only a toast appears and
                        // no new update request is made.
                        if (Constants.IS_DOWNLOADING == 1) {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.downloading),
                                    2000).show();
                        }
                        else {
                            ((BaseActivity) getActivity()).requestPermission(2, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            //已经被授予权限
                                            Log.e(SettingsFragment.class.getName(), "onclick():授予权限");
                                            // The update request runs only after write-storage
                                            // permission is granted. Denial ends at the toast in
                                            // the second runnable.
                                            getNewApk();
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e(SettingsFragment.class.getName(), "onclick():权限被禁止了");
                                            Toast.makeText(getActivity(), getString(R.string.store_permissions_ban), Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    }
                }
            }break;
            // Firmware updates open a separate activity through MenuActivity.openActivity; this
            // fragment sends no request for them.
            case R.id.fireware_update:{
                ((MenuActivity)getActivity()).openActivity(FirewareUpdateActivity.class);
            }break;
            // The upload sends the profile values currently held in shared preferences, the same
            // keys that downLoadSetting fills in.
            case R.id.set_upload_layout:{
                String nickname = LocalInfoUtil.getValueFromSP(getActivity(), "pelsaria", "nick_name");
                String accountname = LocalInfoUtil.getValueFromSP(getActivity(), "pelsaria", "phone_num");
                String sex = LocalInfoUtil.getValueFromSP(getActivity(), "pelsaria", "sex");
                String birthday = LocalInfoUtil.getValueFromSP(getActivity(), "pelsaria", "birth");
                String accId = LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","id");
                uploadeInfo(nickname, accountname, sex, birthday, "",accId);
            }break;
            // Fetches the profile from the server and stores it locally; set_upload_layout later
            // sends these same stored values back.
            case R.id.set_download_layout:
                downLoadSetting();
                break;
            // Any other view id wired to this listener only gets the later-publish toast.
            default:
                Toast.makeText(getActivity(), getString(R.string.later_publish), Toast.LENGTH_SHORT).show();
                break;
        }
    }
    /**
     * Sends the same request as the startup check. On success it reads apkname and apkversion with
     * getString, which throws if either key is missing; the catch absorbs that, so no dialog
     * appears.
     */
    private void getNewApk() {
        Log.e(SettingsFragment.class.getName(), "onClick()进入更新了");
        OkHttpUtil.postAsyn("http://api-server.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                showError();
            }

            @Override
            public void onResponse(String response) {
                try {
                    Log.e(SettingsFragment.class.getName(), "onClick()返回的解密数据是" + DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
                    JSONObject result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
                    final JSONObject data = result.getJSONObject("msgDetail");
                    if (result.getString("function").endsWith("1")) {
                    if (data != null) {
                        Log.e(SettingsFragment.class.getName(), "有新的版本");
                        // Kept final because the dialog's confirm callback captures it and passes
                        // it to DownloadService.
                        final String apkName = data.getString("apkname");
                        String apkVersion = data.getString("apkversion");
                        showSoftUpdateDillog(apkName, apkVersion);
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.latest_version), 2000).show();
                    }
                }   else if(result.getJSONObject("msgDetail").getString("resultInfor").indexOf("账号已在其他地方登入") !=-1){
                    String logintime = result.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
                    loginOut(logintime);
                }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, getReqest());
    }

    /**
     * On confirm it starts DownloadService with the APK name in the "apk_name" extra; cancel only
     * dismisses. The builder is wrapped in a Holo light dialog theme regardless of the activity's
     * own theme.
     */
    private void showSoftUpdateDillog(final String apkName,String apkVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getActivity().getString(R.string.find_new_version));
        // The message is the version label, the version string, one space, and the
        // whether-to-update prompt.
        builder.setMessage(getActivity().getString(R.string.version) + apkVersion + " " +
                getActivity().getString(R.string.whether_update));
        builder.setPositiveButton(getActivity().getString(R.string.sure), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.putExtra("apk_name", apkName);
                    intent.setClass(getContext(), DownloadService.class);
                    getActivity().startService(intent);
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();

    }
    /**
     * Builds the encrypted body for the version check from the stored phone number and code, the
     * app version name, and an apktype flag. apktype is 0 when the pack property equals "pelsaria"
     * and 1 otherwise. If building fails it returns null, and callers pass that straight to
     * postAsyn.
     */
    private JSONObject getReqest(){
        try {
            JSONObject jsonLogin = new JSONObject();
            jsonLogin.put("accountName",LocalInfoUtil.getValueFromSP(getActivity(),"pelsaria","phone_num"));
            jsonLogin.put("apkVersion", MyApplication.getVersionName());
            if ("pelsaria".equals(PackUtils.getPackProperties())) {
                jsonLogin.put("apktype",0);
            } else {
                jsonLogin.put("apktype",1);
            }
            jsonLogin.put("code", LocalInfoUtil.getValueFromSP(getContext(), "pelsaria", "code"));
            JSONObject requestParam = new JSONObject();
            requestParam.put("msgDetail",jsonLogin);
            requestParam.put("function","40985");
            Log.e(SettingsFragment.class.getName(),"onClick()提交的表单"+requestParam.toString());
            JSONObject paramsPost = new JSONObject();
            // Only the encrypted envelope goes into the posted object; "function" and "msgDetail"
            // are never sent in plain form.
            paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "DES_KEY_PLACEHOLDER"));
            return paramsPost;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 功能：下载个人信息
     */
    private void downLoadSetting() {
        // An empty or missing phone number is sent as it is; nothing here checks it before the
        // request.
        String phone = LocalInfoUtil.getValueFromSP(getActivity(), "pelsaria", "phone_num");
        try {
            JSONObject jsonUser = new JSONObject();
            jsonUser.put("accountName", phone);
            jsonUser.put("code", LocalInfoUtil.getValueFromSP(getContext(), "pelsaria", "code"));
            JSONObject requestParam = new JSONObject();
            requestParam.put("msgDetail", jsonUser);
            requestParam.put("function", "40965");
            Log.e(SettingsFragment.class.getName(), "downLoadSetting()提交的表单是" + requestParam.toString());
            JSONObject paramsPost = new JSONObject();
            paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "DES_KEY_PLACEHOLDER"));
            OkHttpUtil.postAsyn("http://api-server.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
                @Override
                public void onError(Request request, Exception e) {
                    showError();
                }
                @Override
                public void onResponse(String response) {
                    Log.e(SettingsFragment.class.getName(), "downLoadSetting() onResponse 返回的加密数据：" + response);
                    try {
                        JSONObject result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
                        Log.e(SettingsFragment.class.getName(), "downLoadSetting() onResponse 返回的解密数据：" + result.toString());
                        // A successful reply overwrites four preference keys that the upload row
                        // reads back.
                        if(result.getString("function").endsWith("1"))
                        {
                            JSONObject detail = result.getJSONObject("msgDetail");
                            // The values are saved in this order. If a later key such as
                            // "nickname" is missing, getString throws after the earlier values are
                            // already saved, and the success toast is skipped.
                            LocalInfoUtil.saveValue(getActivity(), "pelsaria", "sex", detail.getString("sex"));
                            LocalInfoUtil.saveValue(getActivity(), "pelsaria", "birth", detail.getString("birthday"));
                            LocalInfoUtil.saveValue(getActivity(), "pelsaria", "nick_name", detail.getString("nickname"));
                            LocalInfoUtil.saveValue(getActivity(), "pelsaria", "id", detail.getString("accId"));
                            Toast.makeText(getActivity(), getString(R.string.download_setting_success), Toast.LENGTH_SHORT).show();
                        }
                        else if(result.getJSONObject("msgDetail").getString("resultInfor").indexOf("账号已在其他地方登入") !=-1){
                            String logintime = result.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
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
    /**
     * 功能：上传个人信息
     */
    private void uploadeInfo(String nickname, String accountname,String sex, String birthday,String photo,String accId) {
        // The reply is handled three ways: success shows the upload-over toast, a logged-elsewhere
        // message calls loginOut, and anything else shows try-later.
        try {
            JSONObject detailParam = new JSONObject();
            detailParam.put("nickname",nickname);
            detailParam.put("accountName",accountname);
            detailParam.put("sex",sex);
            detailParam.put("birthday",birthday);
            // The photo field is always sent as an empty string, whatever value the photo
            // parameter holds.
            detailParam.put("photo","");
            detailParam.put("accId",accId);
            detailParam.put("code", LocalInfoUtil.getValueFromSP(getContext(), "pelsaria", "code"));
            JSONObject requestParam = new JSONObject();
            requestParam.put("msgDetail",detailParam);
            requestParam.put("function", "40966");
            Log.e(SettingsFragment.class.getName(), "uploadeInfo()提交的表单是" + requestParam.toString());
            JSONObject paramsPost = new JSONObject();
            paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "DES_KEY_PLACEHOLDER"));
            OkHttpUtil.postAsyn("http://api-server.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
                @Override
                public void onError(Request request, Exception e) {
                    showError();
                }
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject result = new JSONObject(DesUtil.decrypt(response, "DES_KEY_PLACEHOLDER"));
                        Log.e(SettingsFragment.class.getName(), "uploadeInfo() onResponse 返回的解密数据：" + result.toString());
                        if(result.getString("function").endsWith("1"))
                        {
                            Toast.makeText(getActivity(), getString(R.string.upload_over), Toast.LENGTH_SHORT).show();
                        }
                        else if(result.getJSONObject("msgDetail").getString("resultInfor").indexOf("账号已在其他地方登入") !=-1){
                            String logintime = result.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
                            loginOut(logintime);
                        }
                        else {
                            // This covers a reply whose function does not end in "1" and whose
                            // resultInfor lacks the logged-elsewhere text; a missing resultInfor
                            // throws to the catch instead.
                            Toast.makeText(getActivity(), getString(R.string.try_later), Toast.LENGTH_SHORT).show();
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

    /**
     * Called from every request's error callback. The null check covers a reply that arrives after
     * the fragment has left its activity.
     */
    public void showError() {
        if((MenuActivity)getActivity() != null) {
            ((MenuActivity) getActivity()).myHandler.sendEmptyMessage(MenuActivity.DISMISS_LOADING);
            final ConnectivityManager connectMgr = (ConnectivityManager) ((MenuActivity) getActivity()).getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            // The failure toast appears only on Wi-Fi with LAN mode off ("0"). On mobile data, or
            // with LAN mode on, the indicator is hidden and nothing else is shown.
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI &&
                    "0".equals(LocalInfoUtil.getValueFromSP(getActivity(), "pelsaria", "lan")))
                Toast.makeText((MenuActivity) getActivity(), ((MenuActivity) getActivity()).
                        getString(R.string.Server_connection_failed), Toast.LENGTH_LONG).show();
        }
    }
}
