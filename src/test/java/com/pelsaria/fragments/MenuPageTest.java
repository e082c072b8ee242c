package com.pelsaria.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.views.MenuActivity;
import com.special.ResideMenu.ResideMenuItem;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Field;

/** Pages of MenuActivity opened through its side menu, after a real login. */
public abstract class MenuPageTest extends AppTest {
    protected MenuActivity menu;

    /** Logs in and opens MenuActivity on its device page. */
    protected void start() throws Exception {
        login(PHONE, PHONE_PWD);
        menu = launch(MenuActivity.class, null);
        waitFor(() -> menu.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /** Opens the side-menu item with this title (0: the account header). */
    protected void open(int title) throws Exception {
        if (menu == null) {
            start();
        }
        if (title == 0) {
            menu.getResideMenu().tv.performClick();
        } else {
            click(menu.getResideMenu(), menu.getString(title));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(View v, String title) {
        if (v instanceof ResideMenuItem && ((TextView) ((ViewGroup) v).getChildAt(1)).getText().toString().equals(title)) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                click(((ViewGroup) v).getChildAt(i), title);
            }
        }
    }

    /** Waits until every request sent so far has been answered and handled. */
    protected void answered() throws Exception {
        Field f = OkHttpUtil.class.getDeclaredField("mOkHttpClient");
        f.setAccessible(true);
        OkHttpClient client = (OkHttpClient) f.get(null);
        waitFor(() -> client.getDispatcher().getRunningCallCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another phone logs in to the same account: the session this phone keeps goes stale. */
    protected void loginElsewhere() throws Exception {
        String code = pref("code");
        login(PHONE, PHONE_PWD);
        LocalInfoUtil.saveValue(context, "pelsaria", "code", code);
    }

    protected String pref(String key) {
        return LocalInfoUtil.getValueFromSP(context, "pelsaria", key);
    }

    protected String text(int id) {
        return text(menu.getWindow().getDecorView(), id);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
