/*
 * Tests what happens to a session once the server no longer accepts it. A second login elsewhere
 * makes the first session's code stale, which raises a dialog offering to log in again or to exit.
 * A region mismatch between the account and the locale forces a logout. Changing the password
 * updates the server, the preferences and the saved user list. BuyProduct, opened with product
 * extras, is the screen whose server call detects the stale code. The press and loggedOut helpers
 * check the intent that clears the task and the local state that a logout leaves behind.
 */
package com.pelsaria.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.tools.LocalInfoUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionTest extends AppTest {

    /**
     * Set by loggedInElsewhere and read by press and by the final next check, so press only works
     * after a loggedInElsewhere call.
     */
    private BuyProduct screen;

    // logs in, then in again elsewhere, so that the first session's code is stale; a screen's call then shows the dialog
    private AlertDialog loggedInElsewhere(String account, String pwd) throws Exception {
        login(account, pwd);
        loginElsewhere(account, pwd);
        // The dialog from any earlier round is kept so that waitFor can tell when a newer dialog
        // replaces it.
        final AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        screen = launch(BuyProduct.class, new Intent().putExtra("productId", "cm5").putExtra("productname", "cm5"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // the shell as WeChat pay reopens it (products page), so that no device list loads behind the test
    private MenuActivity menu() {
        return launch(MenuActivity.class, new Intent().putExtra("wechatpoints", 0));
    }

    private Intent press(AlertDialog dialog, int button) throws Exception {
        dialog.findViewById(button).performClick();
        // The dialog's screen finishes before it starts its successor, so the intent is read only
        // after isFinishing turns true.
        waitFor(screen::isFinishing);
        Intent i = next(screen);
        // Either button must open its target with FLAG_ACTIVITY_CLEAR_TASK, so no stale screen
        // stays below it.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return i;
    }

    /**
     * A logout must hand the account to the login screen, blank the stored code and turn
     * auto-login off.
     */
    private void loggedOut(Intent i, String account) {
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(account, i.getSerializableExtra("phone_num"));
        assertEquals("", pref("code"));
        assertFalse(LocalInfoUtil.getBooleanValueFromSP(context, "pelsaria", "auto_login"));
    }

    @Test
    public void loggedInElsewhereDialogLogsInAgainOrExits() throws Exception {
        AlertDialog d = loggedInElsewhere(PHONE, PHONE_PWD);
        String time = server.account(PHONE).getString("logintime");
        // The hint embeds the server's recorded logintime of the newer session through the
        // logoff_text format string.
        assertEquals(String.format(context.getString(R.string.logoff_text), time), text(d, R.id.tvhint));
        assertEquals(context.getString(R.string.againlogin), text(d, R.id.tryout));
        assertEquals(MenuActivity.class.getName(), press(d, R.id.tryout).getComponent().getClassName());
        // Logging in again must store the fresh code that the server now holds for the account.
        assertEquals(server.account(PHONE).getString("code"), pref("code"));

        d = loggedInElsewhere(PHONE, PHONE_PWD);
        assertEquals(context.getString(R.string.exit), text(d, R.id.buy));
        Intent out = press(d, R.id.buy);
        loggedOut(out, PHONE);
        // The intent from the exit button still prefills both the account and the password on the
        // login screen.
        LoginActivity a = launch(LoginActivity.class, out);
        assertEquals(PHONE, text(a, R.id.mobilenum));
        assertEquals(PHONE_PWD, text(a, R.id.pwd));
    }

    @Test
    public void failedLoginAgainLandsOnLoginAlone() throws Exception {
        AlertDialog d = loggedInElsewhere(PHONE, PHONE_PWD);
        // The server password changes behind the app's back, so the re-login attempt fails and
        // ends in a logout.
        server.account(PHONE).put("pwd", "changed1");
        loggedOut(press(d, R.id.tryout), PHONE);

        d = loggedInElsewhere(PHONE, "changed1");
        // Countrytype "1" under the default locale is a region mismatch, so the re-login again
        // logs out instead of opening the menu.
        server.account(PHONE).put("countrytype", "1");
        loggedOut(press(d, R.id.tryout), PHONE);
        // After the login intent that press consumed, the screen has started nothing else.
        assertNull(next(screen));
    }

    @Test
    public void regionMismatchForcesLogout() throws Exception {
        // PHONE's region matches the default locale, so the menu stays open; MAIL's does not, so
        // the menu finishes with abnormal_user and clears phone_num.
        login(PHONE, PHONE_PWD);
        MenuActivity m = menu();
        assertFalse(m.isFinishing());
        login(MAIL, MAIL_PWD);
        m = menu();
        assertTrue(m.isFinishing());
        next(m, LoginActivity.class);
        assertEquals(context.getString(R.string.abnormal_user), toast());
        assertEquals("", pref("phone_num"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void regionMismatchForcesLogoutOverseas() throws Exception {
        login(PHONE, PHONE_PWD);
        // Under en-rUS the outcomes are reversed: PHONE is rejected and MAIL is kept.
        assertTrue(menu().isFinishing());
        login(MAIL, MAIL_PWD);
        assertFalse(menu().isFinishing());
    }

    @Test
    public void changePasswordThenLogOut() throws Exception {
        canLogIn(PHONE, PHONE_PWD);
        MenuActivity m = menu();
        // Opens the side menu, then idles the main looper so that its update_pwd entry can be
        // clicked.
        m.getResideMenu().tv.performClick();
        shadowOf(m.getMainLooper()).idle();
        m.findViewById(R.id.update_pwd).performClick();
        SettingLoginPasswordActivity s = launch(SettingLoginPasswordActivity.class, next(m));
        assertEquals(context.getString(R.string.update_password), text(s, R.id.common_tittle));
        // Five characters are rejected with password_max_six; the six-character "654321" is
        // accepted and the screen finishes.
        type(s, R.id.etpassword, "12345");
        type(s, R.id.sure_password, "12345");
        tap(s, R.id.done_register);
        assertEquals(context.getString(R.string.password_max_six), toast());
        type(s, R.id.etpassword, "654321");
        type(s, R.id.sure_password, "654321");
        tap(s, R.id.done_register);
        assertEquals(context.getString(R.string.upload_success), toast());
        assertTrue(s.isFinishing());
        assertEquals("654321", server.account(PHONE).getString("pwd"));

        m.findViewById(R.id.login_out).performClick();
        assertTrue(m.isFinishing());
        Intent out = next(m);
        loggedOut(out, PHONE);
        LoginActivity l = launch(LoginActivity.class, out);
        assertEquals("654321", text(l, R.id.pwd));
        // Retyping the saved account fills in its new password from local storage.
        type(l, R.id.mobilenum, PHONE); // the saved account fills its new password
        assertEquals("654321", text(l, R.id.pwd));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void changePasswordOverseasKeepsTheNewOne() throws Exception {
        canLogIn(MAIL, MAIL_PWD);
        // Type 3 opens the password screen in change mode without going through the menu.
        SettingLoginPasswordActivity s = launch(SettingLoginPasswordActivity.class,
                new Intent().putExtra("is_regiester_type", 3));
        type(s, R.id.etpassword, "abc99999");
        type(s, R.id.sure_password, "abc99999");
        tap(s, R.id.done_register);
        assertEquals("abc99999", server.account(MAIL).getString("pwd"));
        // The new password must reach the server, the "pwd" preference and the first stored user
        // alike.
        assertEquals("abc99999", pref("pwd"));
        assertEquals("abc99999", LocalInfoUtil.getUser(context).get(0).getPwd());
    }
}
