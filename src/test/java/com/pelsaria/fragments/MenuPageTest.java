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

import java.util.ArrayList;
import java.util.List;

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
            for (View item : items(menu.getResideMenu(), new ArrayList<View>())) {
                if (((TextView) ((ViewGroup) item).getChildAt(1)).getText().toString().equals(menu.getString(title))) {
                    item.performClick();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The side menu's items, in their order. */
    protected List<View> items(ViewGroup g, List<View> out) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ResideMenuItem) {
                out.add(v);
            } else if (v instanceof ViewGroup) {
                items((ViewGroup) v, out);
            }
        }
        return out;
    }

    protected String text(int id) {
        return text(menu, id);
    }
}
