/*
 * Tests the splash screen and what it opens after its delay. The first start opens the guide and
 * later starts open the login screen. A saved session goes straight to the menu while keeping its
 * server code. Pressing back during the delay opens nothing. A further test inflates every layout
 * resource the app has.
 */
package com.pelsaria.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.tools.LocalInfoUtil;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class WelComeActivityTest extends AppTest {

    /**
     * Idling 2000 ms lets the splash delay run out, after which the screen must have finished and
     * started its successor.
     */
    private Intent startAndWait() {
        WelComeActivity a = launch(WelComeActivity.class, null);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(a.isFinishing());
        return next(a);
    }

    @Test
    public void firstRunShowsGuideThenLaterRunsLogin() {
        // The first call leaves the first-run state behind, so the second call opens the login
        // screen instead of the guide.
        assertEquals(GuideActivity.class.getName(), startAndWait().getComponent().getClassName());
        Intent login = startAndWait();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = launch(LoginActivity.class, login);
        assertNotNull(activity.findViewById(R.id.dologin));
        assertTrue(activity.findViewById(R.id.mobilenum) instanceof EditText);
        assertTrue(activity.findViewById(R.id.pwd) instanceof EditText);
    }

    @Test
    public void backDuringSplashOpensNothing() {
        ActivityController<WelComeActivity> c = Robolectric.buildActivity(WelComeActivity.class).setup();
        // Back is pressed and the screen destroyed before idling 3000 ms, longer than the delay,
        // and no intent may have started.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertNull(next(c.get()));
    }

    @Test
    public void savedSessionOpensMenuWithoutNewLogin() throws Exception {
        login(PHONE, PHONE_PWD);
        String code = pref("code");
        // Clearing "navigation" makes the splash treat the guide as seen, so the saved session can
        // open the menu.
        LocalInfoUtil.saveValue(context, "navigation_pelsaria", "navigation", false);
        Intent home = startAndWait();
        assertEquals(MenuActivity.class.getName(), home.getComponent().getClassName());
        MenuActivity menu = launch(MenuActivity.class, home);
        waitFor(() -> context.getString(R.string.sucess_update).equals(toast()));
        // The server code is unchanged, which shows the menu reused the saved session rather than
        // logging in again.
        assertEquals(code, server.account(PHONE).getString("code"));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(launch(GuideActivity.class, null));
        // Each R.layout field is inflated with the guide's context, and a failure names the field.
        for (Field f : R.layout.class.getFields()) {
            assertNotNull(f.getName(), inflater.inflate(f.getInt(null), null));
        }
    }
}
