/*
 * Checks the login screen's field rules, server failures, loss of network and the list of saved
 * accounts, plus the guide screen that leads to login. Each attempt goes through submit, which
 * returns the toast it produced. loggedIn then requires the screen to finish into the menu, with
 * the account and the server's code for it saved in preferences. Tests with the en-US qualifier
 * take the overseas path, where failure messages come back in English.
 */
package com.pelsaria.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.bean.User;
import com.pelsaria.tools.LocalInfoUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class LoginActivityTest extends AppTest {

    private String submit(LoginActivity a, String account, String pwd) throws Exception {
        type(a, R.id.mobilenum, account);
        type(a, R.id.pwd, pwd);
        tap(a, R.id.dologin);
        return toast();
    }

    /**
     * On success the screen finishes and starts the menu, and the account and its server code are
     * saved in preferences.
     */
    private void loggedIn(LoginActivity a, String account) {
        assertTrue(a.isFinishing());
        next(a, MenuActivity.class);
        assertEquals(account, pref("phone_num"));
        assertEquals(server.account(account).optString("code"), pref("code"));
    }

    @Test
    public void loginChecksFieldsAndPassword() throws Exception {
        LoginActivity a = launch(LoginActivity.class, null);
        // Field checks in order: an empty account, a 10-digit phone, an empty password, and a
        // 5-character password, which gets the password_max_six message.
        assertEquals(context.getString(R.string.please_input_phone), submit(a, "", PHONE_PWD));
        assertEquals(context.getString(R.string.please_input_right_phone), submit(a, "1380013800", PHONE_PWD));
        assertEquals(context.getString(R.string.please_input_password), submit(a, PHONE, ""));
        assertEquals(context.getString(R.string.password_max_six), submit(a, PHONE, "12345"));
        // A wrong password shows the server's message text exactly as sent.
        assertEquals("用户名或密码有误", submit(a, PHONE, "654321"));
        // With no active network the attempt stops with a toast and the screen stays open; onWifi
        // restores a connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(context.getString(R.string.net_connection_failed), submit(a, PHONE, PHONE_PWD));
        assertFalse(a.isFinishing());
        onWifi();
        submit(a, PHONE, PHONE_PWD);
        loggedIn(a, PHONE);
        // A phone login saves country type 0.
        assertEquals("0", pref("countrytype"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void overseasLoginTranslatesFailuresAndChecksRegion() throws Exception {
        LoginActivity a = launch(LoginActivity.class, null);
        assertEquals("User or password error", submit(a, MAIL, "wrong123"));
        assertEquals("User name does not exist", submit(a, "nobody@example.com", MAIL_PWD));
        // In this region a phone account is refused with login_failed, and no code is saved.
        assertEquals(context.getString(R.string.login_failed), submit(a, PHONE, PHONE_PWD));
        assertEquals("", pref("code"));
        submit(a, MAIL, MAIL_PWD);
        loggedIn(a, MAIL);
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void savedAccountsDropDownLogsInAndDeletes() throws Exception {
        // Adds a second overseas account on the server so that two entries get saved.
        server.data().getJSONObject("accounts").put("abroad2",
                new JSONObject().put("pwd", "pass22").put("countrytype", "1").put("createtime", "2017-01-01 08:00:00"));
        LoginActivity a = launch(LoginActivity.class, null);
        submit(a, MAIL, MAIL_PWD);
        loggedIn(a, MAIL);
        a = launch(LoginActivity.class, null);
        submit(a, "abroad2", "pass22");
        loggedIn(a, "abroad2");
        a = launch(LoginActivity.class, null);
        // Saved accounts make the drop-down arrow visible. Focus is put on the account field
        // before the arrow is tapped, and the looper runs 500 ms for the popup.
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_iv_show_phone_list).getVisibility());
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.mobilenum));
        a.findViewById(R.id.login_iv_show_phone_list).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(MAIL, ((User) list.getAdapter().getItem(0)).getId());
        // Row 0 is deleted twice over: the negative button keeps it, then the positive button
        // removes it, leaving only abroad2 in local storage.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            list.getAdapter().getView(0, null, list).findViewById(R.id.user_item_delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(a.getMainLooper()).idle();
        }
        List<User> users = LocalInfoUtil.getUser(context);
        assertEquals(1, users.size());
        assertEquals("abroad2", users.get(0).getId());
        // Tapping the remaining entry logs in with its saved password.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(a::isFinishing);
        loggedIn(a, "abroad2");
    }

    @Test
    public void savedAccountsKeepEachAccountOnceWithItsNewestPassword() throws Exception {
        // The same account logs in twice, with the server password changed before each attempt.
        for (String pwd : new String[]{PHONE_PWD, "654321"}) {
            server.account(PHONE).put("pwd", pwd);
            LoginActivity a = launch(LoginActivity.class, null);
            submit(a, PHONE, pwd);
            waitFor(a::isFinishing);
        }
        // Only one saved entry remains, and typing the account fills in the newer password.
        assertEquals(1, LocalInfoUtil.getUser(context).size());
        LoginActivity a = launch(LoginActivity.class, null);
        type(a, R.id.mobilenum, PHONE);
        assertEquals("654321", text(a, R.id.pwd));
    }

    @Test
    public void guideLeadsToLogin() {
        GuideActivity g = launch(GuideActivity.class, null);
        // The start button opens login and finishes the guide; the login screen must then launch
        // from that intent.
        g.findViewById(R.id.guide_start).performClick();
        Intent login = next(g, LoginActivity.class);
        assertTrue(g.isFinishing());
        launch(LoginActivity.class, login);
    }
}
