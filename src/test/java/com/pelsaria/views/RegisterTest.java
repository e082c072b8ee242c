/*
 * Drives the app's sign-up and password-reset screens end to end under Robolectric, using the
 * helpers and fake server that AppTest provides. Each test first enters bad input and checks the
 * toast it earns, then enters valid input. It ends by checking the account record on the server or
 * by checking that the new password logs in. The private helpers chain together: go taps a view
 * and collects the started intent, open also launches that activity, and codeAndPassword and
 * password walk the shared code and password screens.
 */
package com.pelsaria.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.pelsaria.AppTest;
import com.pelsaria.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class RegisterTest extends AppTest {

    /**
     * Taps the view with the given id on the given screen, then returns what next reports for the
     * expected target class.
     */
    private Intent go(Activity from, int id, Class<?> cls) throws Exception {
        tap(from, id);
        return next(from, cls);
    }

    /**
     * The launched activity is built from the very intent that the tap produced, so any extras the
     * source screen put on it reach the new screen.
     */
    private <T extends Activity> T open(Activity from, int id, Class<T> cls) throws Exception {
        return launch(cls, go(from, id, cls));
    }

    // the code screen, then the password screen; returns the toast of the password screen
    private String codeAndPassword(Activity start, int button, String account, String pwd, int type) throws Exception {
        RegisterCodeActivity c = open(start, button, RegisterCodeActivity.class);
        type(c, R.id.register_code, "x");
        tap(c, R.id.doRegister);
        // The wrong-code message depends on the locale's country, so this one helper serves both
        // the default tests and the en-rUS tests.
        assertEquals("CN".equals(country()) ? "验证码错误" : "Validation failure ", toast());
        // Uses the code that server.lastCode returns for this account, which passes the check and
        // lets doRegister move on to the password screen.
        type(c, R.id.register_code, server.lastCode(account));
        return password(open(c, R.id.doRegister, SettingLoginPasswordActivity.class), pwd, type);
    }

    private String password(SettingLoginPasswordActivity s, String pwd, int type) throws Exception {
        // The source screen tells the password screen its purpose through this extra: the
        // registration tests pass 2, the reset tests pass 1, and SessionTest passes 3 for a
        // password change.
        assertEquals(type, s.getIntent().getIntExtra("is_regiester_type", 0));
        type(s, R.id.etpassword, pwd);
        // A confirmation that differs by one character must be refused first; the matching pair
        // typed afterwards proves the refusal came only from the mismatch.
        type(s, R.id.sure_password, pwd + "x");
        tap(s, R.id.done_register);
        assertEquals(context.getString(R.string.twice_input_password_not_same), toast());
        type(s, R.id.sure_password, pwd);
        // A successful save moves to LoginActivity, and the toast read next is the one that save
        // left behind.
        go(s, R.id.done_register, LoginActivity.class);
        return toast();
    }

    private String country() {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    @Test
    public void phoneRegistrationShowsAgreementAndCreatesAccount() throws Exception {
        // The agreement page is opened before any typing, so the registration screen's field is
        // still empty when the number is first tried.
        RegisterActivity r = open(launch(LoginActivity.class, null), R.id.registerbtn, RegisterActivity.class);
        WebView deal = (WebView) open(r, R.id.look_deal, ShowDealActivity.class).findViewById(R.id.webview);
        assertEquals(context.getString(R.string.register_deal_content), shadowOf(deal).getLastLoadData().data);
        type(r, R.id.mobilenum, "13912345678");
        tap(r, R.id.doRegister);
        assertEquals(context.getString(R.string.please_read_and_agree), toast());
        ((CheckBox) r.findViewById(R.id.read_deal)).setChecked(true);
        // Ten digits, one short of the eleven in the number above, so the format check must reject
        // it now that the agreement box is ticked.
        type(r, R.id.mobilenum, "1391234567");
        tap(r, R.id.doRegister);
        assertEquals(context.getString(R.string.please_input_right_phone), toast());
        // PHONE already has an account on the server (the reset test logs in with it), so
        // registering it again must fail.
        type(r, R.id.mobilenum, PHONE);
        tap(r, R.id.doRegister);
        assertEquals("手机已注册", toast());
        type(r, R.id.mobilenum, "13912345678");
        assertEquals(context.getString(R.string.register_success), codeAndPassword(r, R.id.doRegister, "13912345678", "pass01", 2));
        // A phone sign-up under the default locale stores countrytype "0"; the mail sign-up under
        // en-rUS stores "1".
        assertEquals("0", server.account("13912345678").getString("countrytype"));
        canLogIn("13912345678", "pass01");
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void mailRegistrationCreatesOverseasAccount() throws Exception {
        // Launched directly, because under en-rUS the login screen's register button opens
        // AbroadRegisterActivity instead (see overseasRegistration).
        RegisterActivity r = launch(RegisterActivity.class, null);
        ((CheckBox) r.findViewById(R.id.read_deal)).setChecked(true);
        // Has no dot after the @, so the email check refuses it before any code is sent.
        type(r, R.id.mobilenum, "new@example");
        tap(r, R.id.doRegister);
        assertEquals(context.getString(R.string.please_input_right_email), toast());
        type(r, R.id.mobilenum, "new@example.com");
        // This path ends on date_success rather than register_success.
        assertEquals(context.getString(R.string.date_success), codeAndPassword(r, R.id.doRegister, "new@example.com", "pass02", 2));
        assertEquals("1", server.account("new@example.com").getString("countrytype"));
        canLogIn("new@example.com", "pass02");
    }

    @Test
    public void forgotPasswordSetsNewPassword() throws Exception {
        ForgetPasswordActivity f = open(launch(LoginActivity.class, null), R.id.forgetPassword, ForgetPasswordActivity.class);
        // Tapping with the number field still empty comes first, so the empty case is checked
        // before the unknown-number case.
        tap(f, R.id.doRegister);
        assertEquals(context.getString(R.string.please_input_phone), toast());
        type(f, R.id.mobilenum, "13911112222");
        tap(f, R.id.doRegister);
        assertEquals("用户名不存在", toast());
        type(f, R.id.mobilenum, PHONE);
        assertEquals(context.getString(R.string.password_reset_success), codeAndPassword(f, R.id.doRegister, PHONE, "pass03", 1));
        canLogIn(PHONE, "pass03");
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void overseasRegistration() throws Exception {
        AbroadRegisterActivity r = open(launch(LoginActivity.class, null), R.id.registerbtn, AbroadRegisterActivity.class);
        ((CheckBox) r.findViewById(R.id.read_deal)).setChecked(true);
        // Fields and values are paired by index. "abroad 3" contains a space, so the username
        // check at doRegister refuses it until it is retyped as "abroad3".
        int[] fields = {R.id.country, R.id.email, R.id.company, R.id.phone, R.id.etanswer};
        String[] values = {"UK", "first.last+uk@example.com", "Example Ltd", "abroad 3", "pear"};
        for (int i = 0; i < fields.length; i++) {
            type(r, fields[i], values[i]);
        }
        ((Spinner) r.findViewById(R.id.secspinner)).setSelection(1);
        tap(r, R.id.doRegister);
        assertEquals("The user name allows only Numbers or letters!", toast());
        type(r, R.id.phone, "abroad3");
        // The overseas form needs no verification code and goes straight to the password screen.
        assertEquals(context.getString(R.string.date_success), password(open(r, R.id.doRegister,
                SettingLoginPasswordActivity.class), "pass04", 2));
        // Spinner item 1 is stored as the like_fruit question, which is why "pear" and "apple"
        // serve as the answers.
        assertEquals(context.getString(R.string.like_fruit), server.account("abroad3").getString("qusecurity"));
        assertEquals("1", server.account("abroad3").getString("countrytype"));
    }

    @Test
    @Config(qualifiers = "en")
    public void overseasSeedAccountResetsItsPassword() throws Exception {
        // The bare "en" qualifier still routes the forgot-password button to the overseas reset
        // screen.
        ForgetAbroadPwdActivity f = open(launch(LoginActivity.class, null), R.id.forgetPassword, ForgetAbroadPwdActivity.class);
        // The account field stays as MAIL, and only the email and answer change between the
        // failing and the passing attempt.
        type(f, R.id.mobilenum, MAIL);
        type(f, R.id.email, "user.name+x@example.com");
        type(f, R.id.etanswer, "pear");
        ((Spinner) f.findViewById(R.id.secspinner)).setSelection(1);
        tap(f, R.id.forgetpwd);
        assertEquals("邮箱或密保答案有误", toast());
        type(f, R.id.email, "user@example.com");
        type(f, R.id.etanswer, "apple");
        assertEquals(context.getString(R.string.password_reset_success), password(open(f, R.id.forgetpwd,
                SettingLoginPasswordActivity.class), "pass05", 1));
        canLogIn(MAIL, "pass05");
    }
}
