/*
 * Drives the firmware screens against the test server: the device list, each row's allow switch,
 * the detail page, failure replies and the push service's notification. device() puts devices
 * straight into MenuActivity's database. Each FirewareUpdateActivity launched afterwards reads
 * them again, so a test stores devices before the launch it checks. Only stored devices whose
 * model the server has firmware for become rows; otherwise no_data is shown. rows() waits until
 * the list's adapter is set, and only then are rows read.
 */
package com.pelsaria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.pelsaria.R;
import com.pelsaria.bean.Device;
import com.pelsaria.receiverServer.PushMsgService;
import com.pelsaria.views.FIreWareDetailActivity;
import com.pelsaria.views.FirewareUpdateActivity;
import com.pelsaria.views.MenuActivity;
import com.sun.net.httpserver.HttpServer;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

public class FirmwareTest extends MenuPageTest {

    /**
     * Only stores the device locally; nothing is sent to the server here.
     */
    private void device(String code, String model) throws Exception {
        Device d = new Device();
        d.setDeviceCode(code);
        d.setDeviceType(model);
        MenuActivity.db.save(d);
    }

    private ListView rows(FirewareUpdateActivity fw) throws Exception {
        ListView list = fw.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void firmwareListAllowSwitchAndDetail() throws Exception {
        open(R.string.setting);
        menu.findViewById(R.id.fireware_update).performClick();
        Intent open = next(menu);
        // Copies of the intent are launched here so that open itself stays unchanged for the last
        // launch below.
        FirewareUpdateActivity empty = launch(FirewareUpdateActivity.class, new Intent(open)); // no device stored yet
        waitFor(() -> empty.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        // A device whose model the server has no firmware for still leaves the list empty.
        device("pm10z0000000009", "HMI-999");
        FirewareUpdateActivity none = launch(FirewareUpdateActivity.class, new Intent(open));
        waitFor(() -> none.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);

        device(G, "HMI-070");
        device(A, "HMI-102");
        FirewareUpdateActivity fw = launch(FirewareUpdateActivity.class, open);
        ListView list = rows(fw);
        assertEquals(2, list.getAdapter().getCount());
        // Both rows are built with no convertView, so each is its own view and stays usable for
        // the clicks below.
        View hmi070 = list.getAdapter().getView(0, null, list), hmi102 = list.getAdapter().getView(1, null, list);
        assertEquals("ID:pm10g0160501001|HMI-070|HMI-070 firmware:2.1|Line monitor", text(hmi070, R.id.tvId) + "|"
                + text(hmi070, R.id.device_type) + "|" + text(hmi070, R.id.id_first) + "|" + text(hmi070, R.id.id_second));
        assertEquals("ID:pm10a0170812002|HMI-102", text(hmi102, R.id.tvId) + "|" + text(hmi102, R.id.device_type));
        // The switches start from the server's isAllow: HMI-070's is checked, HMI-102's is not.
        assertTrue(((CompoundButton) hmi070.findViewById(R.id.go_update)).isChecked());
        assertFalse(((CompoundButton) hmi102.findViewById(R.id.go_update)).isChecked());

        // Each click flips the switch and the server's isAllow follows, 1 to 0 for HMI-070 and 0
        // to 1 for the other device. The updates record is keyed by the model name for the first
        // device but by the device code for the second.
        JSONObject updates = server.data().getJSONObject("updates");
        hmi070.findViewById(R.id.go_update).performClick();
        waitFor(() -> updates.getJSONObject("HMI-070").getInt("isAllow") == 0 && fw.getString(R.string.update_success).equals(toast()));
        hmi102.findViewById(R.id.go_update).performClick();
        waitFor(() -> updates.getJSONObject(A).getInt("isAllow") == 1);

        hmi070.findViewById(R.id.item_click).performClick();
        // The row click starts the detail activity, which is launched from the intent it sent.
        FIreWareDetailActivity detail = launch(FIreWareDetailActivity.class, next(fw));
        assertEquals("HMI:pm10g0160501001", text(detail, R.id.device_id));
        ListView items = detail.findViewById(R.id.listview);
        // Two entries: the image file first, then the project file, each with its own labels from
        // string resources.
        assertEquals(2, items.getAdapter().getCount());
        View image = items.getAdapter().getView(0, null, items), project = items.getAdapter().getView(1, null, items);
        assertEquals(fw.getString(R.string.image_file) + "HMI-070 firmware|" + fw.getString(R.string.version) + "2.1|"
                        + fw.getString(R.string.fireware_update_detail) + "Faster start-up",
                text(image, R.id.type) + "|" + text(image, R.id.tittle) + "|" + text(image, R.id.content));
        assertEquals(fw.getString(R.string.project_file) + "Line monitor|" + fw.getString(R.string.device_model) + "HMI-070",
                text(project, R.id.type) + "|" + text(project, R.id.tittle));
    }

    // a failure reply ends the list's wait and leaves the allow switch as it was; a recycled row shows only its own lines
    @Test
    public void failureRepliesEndTheWaitAndKeepTheSwitch() throws Exception {
        // The screens read devices from MenuActivity.db, so replacing it here decides which table
        // the list is built from.
        MenuActivity.db = DbUtils.create(context, "wk.db");
        device(G, "HMI-070");
        device(A, "HMI-102");
        FirewareUpdateActivity fw = launch(FirewareUpdateActivity.class, null);
        ListView list = rows(fw);
        View row = list.getAdapter().getView(0, null, list);
        // Row 1 is drawn into the view row 0 used; its second line must be cleared, not left
        // holding row 0's project name.
        assertEquals("", text(list.getAdapter().getView(1, row, list), R.id.id_second));
        // Row 0 is drawn back into the same view so that the switch clicked below belongs to the
        // first device.
        row = list.getAdapter().getView(0, row, list);
        // Requests made while failing runs get failure replies; stop(0) in finally shuts it down
        // at once, even when an assertion fails.
        HttpServer failing = failing();
        try {
            row.findViewById(R.id.go_update).performClick();
            waitFor(() -> fw.getString(R.string.try_later).equals(toast()));
            // After the failure reply the switch is still checked, as it was before the click.
            assertTrue(((CompoundButton) list.getAdapter().getView(0, row, list).findViewById(R.id.go_update)).isChecked());
            // A new list screen also meets the failure: it must show no_data and hide its progress
            // view, so loading ends.
            FirewareUpdateActivity none = launch(FirewareUpdateActivity.class, null);
            waitFor(() -> none.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, none.findViewById(R.id.progress).getVisibility());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void menuStartsPushServiceWhoseNotificationOpensFirmwareList() throws Exception {
        // start() logs in and opens the menu, which starts the push service; the test then drives
        // that service by hand with the same start intent.
        start();
        Intent push = shadowOf(menu).getNextStartedService();
        assertEquals(PushMsgService.class.getName(), push.getComponent().getClassName());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentServiceController<PushMsgService> service = Robolectric.buildIntentService(PushMsgService.class, push).create();
        device("pm10z0000000009", "HMI-999");
        // handleIntent runs the service's work on the test thread; with only an unknown model
        // stored, no notification 1 appears.
        service.handleIntent();
        answered();
        assertNull(shadowOf(nm).getNotification(1));

        device(A, "HMI-102");
        // Now that a model with firmware is stored, the same run posts notification 1. Its intent
        // opens a list that shows just that device.
        service.handleIntent();
        waitFor(() -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(context.getString(R.string.notice_tittle), n.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(FirewareUpdateActivity.class.getName(), open.getComponent().getClassName());
        ListView list = rows(launch(FirewareUpdateActivity.class, open));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ID:pm10a0170812002", text(list.getAdapter().getView(0, null, list), R.id.tvId));
    }
}
