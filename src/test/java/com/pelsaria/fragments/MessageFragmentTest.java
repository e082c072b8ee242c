/*
 * Checks the message page of the side menu against the server's message list. An empty list toasts
 * no_message. Rows show title, detail, date and icon, and each opens its msgUrl in a view intent.
 * A session replaced by another login brings a logged-off dialog that returns to LoginActivity.
 */
package com.pelsaria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelsaria.R;
import com.pelsaria.views.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MessageFragmentTest extends MenuPageTest {

    @Test
    public void messagesAreListedAndOpenTheirLinks() throws Exception {
        JSONArray messages = server.data().getJSONArray("messages");
        // The list is emptied on the server first; the saved array is put back below with one more
        // message.
        server.data().put("messages", new JSONArray());
        open(R.string.message);
        waitFor(() -> menu.getString(R.string.no_message).equals(toast()));

        // The new entry copies the first message's fields and overrides four of them, so the two
        // rows differ only in these.
        messages.put(new JSONObject(messages.getJSONObject(0).toString()).put("msgTitle", "Offer")
                .put("msgDetail", "Half price").put("msgDate", "2017-10-01").put("msgUrl", "http://server.example/offer"));
        server.data().put("messages", messages);
        open(R.string.message);
        ListView list = menu.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("Welcome", text(first, R.id.tittle));
        assertEquals("Half price|2017-10-01", text(second, R.id.content) + "|" + text(second, R.id.date));
        assertNotNull(((ImageView) first.findViewById(R.id.icon)).getDrawable());
        // Each row click must start an ACTION_VIEW intent whose data is that message's msgUrl, in
        // list order.
        for (int i = 0; i < 2; i++) {
            list.performItemClick(i == 0 ? first : second, i, i);
            Intent view = next(menu);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(messages.getJSONObject(i).getString("msgUrl"), view.getDataString());
        }
    }

    @Test
    public void staleSessionShowsLoggedInElsewhereAndExits() throws Exception {
        start();
        loginElsewhere(PHONE, PHONE_PWD);
        // The logintime is read after the other login, and it is what the dialog's text must
        // contain.
        String time = server.account(PHONE).getString("logintime");
        open(R.string.message);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(String.format(menu.getString(R.string.logoff_text), time), text(dialog, R.id.tvhint));
        dialog.findViewById(R.id.buy).performClick();
        Intent login = next(menu, LoginActivity.class);
        assertEquals(PHONE, login.getStringExtra("phone_num"));
        // Leaving through the dialog clears the stored code, passes the phone number to
        // LoginActivity and finishes the menu.
        assertEquals("", pref("code"));
        assertTrue(menu.isFinishing());
    }
}
