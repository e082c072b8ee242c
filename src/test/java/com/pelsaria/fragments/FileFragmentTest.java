package com.pelsaria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pelsaria.R;
import com.pelsaria.views.MenuActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** The device page's chain of answers (folders 40979, then devices 40970, then products 40972). */
public class FileFragmentTest extends MenuPageTest {

    /** Waits, without running the app's main looper, until the server has answered every request sent. */
    private void served() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (running() > 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The app takes the answer it has; the server holds the request that follows until then has run. */
    private void step(Callable<?> then) throws Exception {
        served();
        synchronized (server) {
            shadowOf(Looper.getMainLooper()).idle();
            then.call();
        }
    }

    /** Opens the device page; the server holds its first request (40979). */
    private void openDevices() throws Exception {
        if (menu == null) {
            login(PHONE, PHONE_PWD);
        }
        synchronized (server) {
            if (menu == null) {
                menu = launch(MenuActivity.class, null);
            } else {
                open(R.string.devices_list);
            }
        }
    }

    private void loadingEnds() throws Exception {
        waitFor(() -> menu.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(context.getString(R.string.contimeout_update), toast());
    }

    @Test
    public void loadingEndsWhenDevicesOrProductsFailAndALateAnswerIsDropped() throws Exception {
        openDevices();
        JSONObject accounts = server.data().getJSONObject("accounts"), account = server.account(PHONE);
        // the account is gone (removed elsewhere) when the device list is answered
        step(() -> accounts.remove(PHONE));
        loadingEnds();

        accounts.put(PHONE, account);
        openDevices();
        step(() -> null);
        // then when the products are answered
        step(() -> accounts.remove(PHONE));
        loadingEnds();

        accounts.put(PHONE, account);
        openDevices();
        step(() -> null);
        // the user leaves the page before the products are answered
        step(() -> {
            open(R.string.setting);
            return null;
        });
        answered();
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("fragment") instanceof SettingsFragment);
    }
}
