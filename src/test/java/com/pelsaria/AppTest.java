package com.pelsaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.pelsaria.bean.Device;
import com.pelsaria.tools.Constants;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.views.LoginActivity;
import com.pelsaria.views.MenuActivity;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.openapi.WXApiImpl;

import hosts.server.ReplacementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/** Base of the app's tests: a fresh replacement server per test, reached through Java's proxy settings, on a CN phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public abstract class AppTest {
    public static final String PHONE = "13800138000", PHONE_PWD = "123456";
    // the overseas account: a user name of letters and digits; its e-mail is user@example.com
    public static final String MAIL = "tester1", MAIL_PWD = "abc12345";
    // device codes: the server knows G (HMI-070) and A (HMI-102), not C
    public static final String G = "pm10g0160501001", A = "pm10a0170812002", C = "pm10c0170101003";

    protected ReplacementServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ReplacementServer(0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        MenuActivity.db = null;
        Constants.IS_DOWNLOADING = 0;
        WXApiImpl.errCode = -1;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (answers of the server come on other threads). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** How many requests sent so far the server has not answered yet. */
    protected int running() throws Exception {
        Field f = OkHttpUtil.class.getDeclaredField("mOkHttpClient");
        f.setAccessible(true);
        return ((OkHttpClient) f.get(null)).getDispatcher().getRunningCallCount();
    }

    /** Waits until every request sent so far has been answered and handled. */
    protected void answered() throws Exception {
        waitFor(() -> running() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From now on every request gets a failure reply without its resultInfor, from a canned answer of this test. */
    protected HttpServer failing() throws Exception {
        byte[] reply = DesUtil.encrypt("{\"function\":\"0\",\"msgDetail\":{}}", "DES_KEY_PLACEHOLDER").getBytes("UTF-8");
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        s.start();
        ConnectionPool.getDefault().evictAll();
        System.setProperty("http.proxyPort", String.valueOf(s.getAddress().getPort()));
        return s;
    }

    /** Logs in with the real 40961 and keeps the session as LoginActivity does. */
    protected void login(final String account, String pwd) throws Exception {
        JSONObject msg = new JSONObject().put("accountName", account).put("accountPwd", pwd);
        JSONObject params = new JSONObject().put("data",
                DesUtil.encrypt(new JSONObject().put("function", "40961").put("msgDetail", msg).toString(), "YOUR_DES_KEY"));
        final String[] reply = new String[1];
        OkHttpUtil.postAsyn("http://app-cloud.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                reply[0] = "";
            }

            @Override
            public void onResponse(String response) {
                reply[0] = response;
            }
        }, params);
        waitFor(() -> reply[0] != null);
        JSONObject detail = new JSONObject(DesUtil.decrypt(reply[0], "YOUR_DES_KEY")).getJSONObject("msgDetail");
        LocalInfoUtil.saveValue(context, "pelsaria", "phone_num", account);
        LocalInfoUtil.saveValue(context, "pelsaria", "pwd", pwd);
        LocalInfoUtil.saveValue(context, "pelsaria", "code", detail.getString("code"));
        LocalInfoUtil.saveValue(context, "pelsaria", "countrytype", detail.getString("countrytype"));
        LocalInfoUtil.saveValue(context, "pelsaria", "auto_login", true);
    }

    /** Logs in on the login screen, which also keeps the account among the saved accounts. */
    protected void canLogIn(String account, String pwd) throws Exception {
        LoginActivity a = launch(LoginActivity.class, null);
        type(a, R.id.mobilenum, account);
        type(a, R.id.pwd, pwd);
        tap(a, R.id.dologin);
        next(a, MenuActivity.class);
    }

    /** Another phone logs in to the same account: the session this phone keeps goes stale. */
    protected void loginElsewhere(String account, String pwd) throws Exception {
        String code = pref("code");
        login(account, pwd);
        LocalInfoUtil.saveValue(context, "pelsaria", "code", code);
    }

    protected String pref(String key) {
        return LocalInfoUtil.getValueFromSP(context, "pelsaria", key);
    }

    /** The device of this code in the app's database, or null. */
    protected Device find(String code) throws Exception {
        return MenuActivity.db.findFirst(Selector.from(Device.class).where("deviceCode", "=", code));
    }

    /** Connects the phone to a Wi-Fi whose gateway is this machine. */
    protected void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(context, cls) : intent.setClass(context, cls))
                .setup().get();
    }

    protected Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next started Intent, which must open this screen. */
    protected Intent next(Activity activity, Class<?> to) {
        Intent i = next(activity);
        assertEquals(to.getName(), i.getComponent().getClassName());
        return i;
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks a view, then runs the main looper until a toast, a started screen or the screen's finish follows. */
    protected void tap(final Activity activity, int id) throws Exception {
        final int toasts = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts || activity.isFinishing()
                || shadowOf(activity).peekNextStartedActivity() != null);
    }
}
