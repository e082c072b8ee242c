package com.pelsaria.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.views.MenuActivity;
import com.special.ResideMenu.ResideMenuItem;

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

    protected String text(int id) {
        return text(menu, id);
    }
}
