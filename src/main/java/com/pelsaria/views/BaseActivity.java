/*
 * Base screen class that the app's activities extend, holding shared helpers for titles, opening
 * screens, the back key, runtime permissions and a session lost to another login.
 * requestPermission stores success and denial Runnables by request id in two maps, which
 * onRequestPermissionsResult reads back when the system answers. Each resume compares the device's
 * region against a stored account type and sends the user to LoginActivity on a mismatch. loginOut
 * shows a blocking dialog with two choices: logging in again through doLogin, which re-checks the
 * account type and reopens MenuActivity, or clearing stored data through exitLogin.
 */
package com.pelsaria.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.IntentUtils;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
    //保存权限申请后要执行的程序
   private Map<Integer, Runnable> allowablePermissionRunnables = new HashMap<>();
    /**
     * Both maps are keyed by the request code. A later request with the same id replaces the
     * stored success action, but a denial action is stored only when one is given, so an older one
     * for that id can remain.
     */
    private Map<Integer, Runnable> disallowablePermissionRunnables = new HashMap<>();

    /**
     * Holds the activity itself; it is used where a Context is needed inside callbacks.
     */
    private Context context = this;

    /*
    用于制定每个界面的标题
     */
    public void setTittle(String tittle) {
        // Expects the current layout to contain a view with id common_tittle, so call it only
        // after setContentView.
        TextView tv_tittle = (TextView) findViewById(R.id.common_tittle);
        tv_tittle.setText(tittle);

    }

    /*
       用于返回操作
        */
    public void back(View view) {
        // Goes through onBackPressed, which here simply finishes the screen.
        onBackPressed();//返回键
    }

    /**
     * 打开Activity
     *
     * @param pClass
     */
    public void openActivity(Class<?> pClass) {
        openActivity(pClass, null, 0);
    }

    /**
     * 打开Activity forResult
     *
     * @param pClass
     * @param requestCode
     */
    public void openActivityForResult(Class<?> pClass, int requestCode) {
        openActivity(pClass, null, requestCode);
    }

    /**
     * 打开Activity
     *
     * @param pClass
     * @param pBundle
     * @param requestCode
     */
    public void openActivity(Class<?> pClass, Bundle pBundle, int requestCode) {
        Intent intent = new Intent(this, pClass);
        if (pBundle != null) {
            intent.putExtras(pBundle);
        }
        // Both branches pass requestCode on to IntentUtils.startIntent. The plain openActivity
        // overload passes 0 and openActivityForResult passes the caller's code, and this is the
        // only difference between them.
        if (requestCode == 0) {
            IntentUtils.startIntent(this, intent, 0);
        } else {
            IntentUtils.startIntent(this, intent, requestCode);
        }
    }

    /**
     * 设备返回键
     */
    @Override
    public void onBackPressed() {
        // Finishes the screen directly; onKeyDown and back() both route here.
        this.finish();
    }

    /*
    监听实体键的操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key is consumed and true is returned so the system does not handle it again;
        // other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBackPressed();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Empty so that subclasses can register this activity as a click listener and override the
     * method; AddressListActivity calls it first.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onResume() {
        super.onResume();
        // getCountry() gives the region code of the current configuration, for example "CN".
        String nowlanguage = getResources().getConfiguration().locale.getCountry();
        String usertype = LocalInfoUtil.getValueFromSP(this, "pelsaria", "countrytype");
        // No check is made when no account type is stored.
        if (!"".equals(usertype) && usertype != null) {
            // A device in region CN must not hold account type "1", and any other region must not
            // hold "0". For example, CN with a stored "1" is logged out, while US with a stored
            // "1" passes. Stored values other than "0" and "1" pass in every region.
            if (nowlanguage.equals("CN") ? "1".equals(usertype) : "0".equals(usertype)) {
                LocalInfoUtil.clearValues(context, "pelsaria");
                Intent intent = new Intent(context, LoginActivity.class);
                // Preferences are cleared first, and these flags start LoginActivity in a fresh
                // task so no earlier screen remains on the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                Toast.makeText(this, getString(R.string.abnormal_user), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 请求制定权限
     *
     * @param id                  权限的id
     * @param permission          权限的名称，Manifest.permission.CALL_PHONE
     * @param allowableRunnable   同意后执行的程序
     * @param disallowableRunnable 被禁止后执行的程序，可以置为null
     */
    public void requestPermission(int id, String permission, Runnable allowableRunnable, Runnable disallowableRunnable) {
       // Fails fast on a missing success action, before any map is touched or any request is made.
       if (allowableRunnable == null) {
           throw new IllegalArgumentException("allowableRunnable == null");
       }

       allowablePermissionRunnables.put(id, allowableRunnable);
       if (disallowableRunnable != null) {
           disallowablePermissionRunnables.put(id, disallowableRunnable);
       }

       // Below API 23 permissions are granted at install time, so the success action runs at once
       // without asking.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           //6以上  检查是否已有该权限
           Log.e(BaseActivity.class.getName(), "requestPermission():版本大于等于23");
           int checkCallPhonePermission = ContextCompat.checkSelfPermission(getApplicationContext(), permission);
           // When the permission is missing, the system is asked and the answer arrives later in
           // onRequestPermissionsResult with id as the request code. When it is already held, the
           // success action runs synchronously inside this call.
           if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {//没有该权限
               Log.e(BaseActivity.class.getName(), "requestPermission():没有权限");
               // 请求权限
               ActivityCompat.requestPermissions(this, new String[]{permission}, id);
           } else {
               Log.e(BaseActivity.class.getName(), "requestPermission():有权限");
               allowableRunnable.run();
           }
       } else {
           Log.e(BaseActivity.class.getName(), "requestPermission():版本小于23");
           allowableRunnable.run();
       }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted. Neither Runnable runs, and both stay
        // in the maps.
        if (grantResults.length == 0) {
            return;// 请求被中断或取消
        }
        ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
        // Only the first permission's result is checked, which matches requestPermission always
        // asking for exactly one.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //同意给权限
            Runnable allowRun = allowablePermissionRunnables.get(requestCode);
            if (allowRun != null) {
                allowRun.run();
            }
        } else {
            //权限被禁止
            Log.e(BaseActivity.class.getName(), "onRequestPermissionsResult（）权限被禁止");
            Runnable disallowRun = disallowablePermissionRunnables.get(requestCode);
            if (disallowRun != null) {
                disallowRun.run();
            }
        }
    }

    @SuppressLint("InflateParams")
    public void loginOut(String logintime) {
        View layout = getLayoutInflater().inflate(R.layout.dialog_test, null);
        final AlertDialog ReAlert = new AlertDialog.Builder(this).setView(layout).create();
        // The dialog cannot be cancelled, so the user must pick one of its two buttons.
        ReAlert.setCancelable(false);
        ReAlert.setTitle(getString(R.string.logoff_notification));
        RelativeLayout re = (RelativeLayout) layout.findViewById(R.id.pLayout);
        // The layout height is set in pixels, and the layout's buy and tryout buttons below are
        // relabeled as exit and log in again.
        re.getLayoutParams().height = 220;
        TextView tv = (TextView) layout.findViewById(R.id.tvhint);
        // logintime fills the format string; callers pass the text after the first comma of the
        // server's message.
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

    /**
     * 退出登入
     */
    public void exitLogin() {
        // Phone, password and login data are read before clearValues wipes the preference file,
        // then passed to LoginActivity as extras so they survive the wipe.
        String phone_num = LocalInfoUtil.getValueFromSP(this, "pelsaria", "phone_num");
        String pwd = LocalInfoUtil.getValueFromSP(this, "pelsaria", "pwd");
        String user_login_data = LocalInfoUtil.getValueFromSP(this, "pelsaria", "user_login_data");

        LocalInfoUtil.clearValues(context, "pelsaria");

        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle();
        bundle.putSerializable("phone_num", phone_num);
        bundle.putSerializable("pwd", pwd);
        bundle.putSerializable("user_login_data", user_login_data);
        intent.putExtras(bundle);
        // auto_login is written after the clear, so it is the only key set in the emptied file.
        LocalInfoUtil.saveValue(context, "pelsaria", "auto_login", false);
        startActivity(intent);
        finish();
    }

    /**
     * 发送登入请求
     */
    private void doLogin() {
        // Re-sends the stored account and password under a login function code, wrapped and
        // encrypted the same way as the address requests.
        try {
            JSONObject jsonLogin = new JSONObject();
            jsonLogin.put("accountName", LocalInfoUtil.getValueFromSP(this, "pelsaria", "phone_num"));
            jsonLogin.put("accountPwd", LocalInfoUtil.getValueFromSP(this, "pelsaria", "pwd"));

            JSONObject requestParam = new JSONObject();
            requestParam.put("msgDetail", jsonLogin);
            requestParam.put("function", "40961");

            Log.e(LoginActivity.class.getName(), "doLogin()提交的表单 function=" + requestParam.optString("function"));//登入
            JSONObject paramsPost = new JSONObject();
            paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));

            OkHttpUtil.postAsyn("http://app-cloud.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
                @Override
                public void onError(Request request, Exception e) {
                    // A network failure also ends in exitLogin, so a failed retry returns the user
                    // to the login screen.
                    exitLogin();
                    Toast.makeText(getApplicationContext(), getString(R.string.net_connection_failed), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String response) {
                    try {

                        Log.e(BaseActivity.class.getName(), "doLogin 返回的解密数据是" + DesUtil.decrypt(response, "YOUR_DES_KEY"));
                        String nowlanguage = getResources().getConfiguration().locale.getCountry();
                        JSONObject result = new JSONObject(DesUtil.decrypt(response, "YOUR_DES_KEY"));
                        Log.e(BaseActivity.class.getName(), result.toString());
                        if (result.getString("function").endsWith("1")) {//flag运行成功
                            JSONObject jsonData = result.getJSONObject("msgDetail");
                            // This applies the region rule from onResume to the server's answer
                            // instead of the stored value. In CN the account must be type "0", and
                            // elsewhere it must be type "1". For example, a device outside CN that
                            // receives "0" goes to exitLogin.
                            if (nowlanguage.equals("CN")) {//中文
                                if (!"0".equals(jsonData.getString("countrytype"))) {
                                    exitLogin();
                                    return;
                                }
                            } else {//英文,外国
                                if (!"1".equals(jsonData.getString("countrytype"))) {
                                    exitLogin();
                                    return;
                                }
                            }

                            // The fresh code is stored for later requests, such as those in
                            // AddressListActivity, and then MenuActivity starts in a new task.
                            LocalInfoUtil.saveValue(getApplicationContext(), "pelsaria", "code", jsonData.getString("code"));

                            Intent intent = new Intent(context, MenuActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else if (result.getString("function").endsWith("0")) {
                            exitLogin();
                        }
                    } catch (Exception e) {
                        // Any decrypt or parse error in the reply also leads to exitLogin.
                        e.printStackTrace();
                        exitLogin();
                    }
                }
            }, paramsPost);

        } catch (Exception e) {
            // An error while building the request is only printed, and no request is sent.
            e.printStackTrace();
        }
    }
}
