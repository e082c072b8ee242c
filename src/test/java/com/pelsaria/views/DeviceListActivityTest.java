/*
 * Drives DeviceListActivity under Robolectric: listing a folder's devices and adding them by hand,
 * by QR scan and by LAN search. It also covers deleting, renaming and moving devices, trial and
 * purchase limits, and opening devices over LAN or through the cloud. session() runs before each
 * test; it logs in, opens wk.db as MenuActivity.db and sets go_update to 1. The helpers launch the
 * activity with a File extra, read codes off the grid, fill the latest dialog and idle the main
 * looper so posted work has run before each assert. Server effects are read from
 * server.account(PHONE) and local ones from the saved Device rows. DeviceStandIn responders on
 * loopback addresses answer as LAN devices and are closed in finally blocks even when an assert
 * fails.
 */
package com.pelsaria.views;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.adapter.DragAdapter;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.File;
import com.pelsaria.tools.LocalInfoUtil;
import com.sun.net.httpserver.HttpServer;
import com.zxing.activity.CaptureActivity;

import hosts.device.DeviceStandIn;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceListActivityTest extends AppTest {
    @Before
    public void session() throws Exception {
        login(PHONE, PHONE_PWD);
        MenuActivity.db = DbUtils.create(context, "wk.db");
        // listsFolderDevicesAndNoticesFirmware sets this back to 0 and expects the activity to
        // store 1 again after showing the notice.
        LocalInfoUtil.saveValue(context, "pelsaria", "go_update", 1);
    }

    /**
     * A null folder gives file type 0, which these tests use for the view of all devices. A folder
     * id gives type 1, and only that folder's devices are listed. addnum and datetime are passed
     * as extras, and the trial and purchase tests vary them.
     */
    private DeviceListActivity open(String folder, int addnum, String datetime) {
        File f = new File();
        f.setId(folder);
        f.setFiletype(folder == null ? 0 : 1);
        f.setReMark("Line");
        return launch(DeviceListActivity.class,
                new Intent().putExtra("file", f).putExtra("addnum", addnum).putExtra("datetime", datetime));
    }

    /**
     * The password is stored as both user and confirm password. The row is read back through find,
     * so the caller gets what the database holds, not the object it built.
     */
    private Device save(String code, String folder, String type, int addType, String pwd) throws Exception {
        Device d = new Device();
        d.setDeviceCode(code);
        d.setFileId(folder);
        d.setDeviceType(type);
        d.setAddType(addType);
        d.setUserPwd(pwd);
        d.setConfirmPwd(pwd);
        MenuActivity.db.save(d);
        return find(code);
    }

    private List<String> tiles(DeviceListActivity a) {
        DragAdapter adapter = (DragAdapter) ((GridView) a.findViewById(R.id.grid_view)).getAdapter();
        List<String> codes = new ArrayList<>();
        // Starts at 1 because grid position 0 is the add tile (tapTile(a, 0) opens the add menu).
        // So the code at list index i sits at grid position i + 1, as the tapTile(a, indexOf(code)
        // + 1) calls rely on.
        for (int i = 1; i < adapter.getCount(); i++) {
            codes.add(adapter.getItem(i).getDeviceCode());
        }
        return codes;
    }

    private void tapTile(DeviceListActivity a, int position) {
        ((GridView) a.findViewById(R.id.grid_view)).performItemClick(null, position, position);
        // Idling runs whatever the click posted, so dialogs and toasts exist by the time the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String s(int id, Object... args) {
        // Formats a resource string with its arguments. For example, s(R.string.can_add, 1) fills
        // 1 into that message for comparison with toast().
        return String.format(context.getString(id), args);
    }

    private void fill(String code, String pwd) {
        // A null code leaves the code field as it is, which is how a scan that prefilled it is
        // confirmed.
        if (code != null) {
            ((EditText) latest().findViewById(R.id.device_code)).setText(code);
        }
        ((EditText) latest().findViewById(R.id.pwd)).setText(pwd);
        latest().findViewById(R.id.confirm).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void addByHand(DeviceListActivity a, String code, String pwd) {
        tapTile(a, 0);
        a.findViewById(R.id.add_by_self).performClick();
        fill(code, pwd);
    }

    private void scan(DeviceListActivity a, String text) {
        tapTile(a, 0);
        // This is the path taken when CAMERA is already granted. With it not granted,
        // cancelledOrForeignPermissionResultsOpenNothing shows that a permission request comes
        // first.
        a.findViewById(R.id.add_by_zxing).performClick();
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        // Builds a real CaptureActivity from the recorded intent. It types into the first child of
        // its content view and clicks the second child, then hands the result code and intent back
        // as the camera result.
        CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, camera.intent).setup().get();
        ViewGroup v = (ViewGroup) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) v.getChildAt(0)).setText(text);
        v.getChildAt(1).performClick();
        shadowOf(a).receiveResult(camera.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    private void choose(Activity a, int item) {
        a.findViewById(R.id.delete).performClick();
        // In these tests, item 0 leads to deleting, item 1 to renaming and item 2 to moving the
        // tile tapped next.
        shadowOf(latest()).clickOnItem(item);
    }

    private void rename(String name) {
        AlertDialog d = latest();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private Intent started(Activity a) throws Exception {
        // Some starts follow background work, so this polls until an intent is recorded before
        // taking it with next.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return next(a);
    }

    private JSONObject onServer(String code) throws Exception {
        JSONArray ds = server.account(PHONE).optJSONArray("devices");
        for (int i = 0; ds != null && i < ds.length(); i++) {
            if (code.equals(ds.getJSONObject(i).getString("machineCode"))) {
                return ds.getJSONObject(i);
            }
        }
        // If no devices list exists or no entry has the code, an empty object is returned, so
        // optString on it yields "" rather than throwing.
        return new JSONObject();
    }

    private void waitDialogs(int count) throws Exception {
        // Counts every dialog shown so far, not only open ones, so callers pass a running total.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == count);
    }

    @Test
    public void listsFolderDevicesAndNoticesFirmware() throws Exception {
        // 0 lets the firmware notice appear; the activity is expected to store 1 once it shows it.
        LocalInfoUtil.saveValue(context, "pelsaria", "go_update", 0);
        save(G, "f1", "HMI-070", 0, "111111");
        save(A, "f2", "HMI-102", 0, "222222");
        save(C, "f1", "HMI-043", 0, "333333");
        DeviceListActivity a = open("f1", 0, null);
        // Only f1's devices are listed; A sits in f2.
        assertEquals(Arrays.asList(G, C), tiles(a));
        assertEquals("Line", text(a, R.id.common_tittle));
        waitFor(() -> latest() != null);
        assertEquals(s(R.string.notice_content), shadowOf(latest()).getMessage().toString());
        assertEquals(1, LocalInfoUtil.getIntValueFromSP(context, "pelsaria", "go_update"));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(FirewareUpdateActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals(Arrays.asList(G, A, C), tiles(open(null, 0, null)));
        // With no database the activity finishes itself and MenuActivity is started.
        MenuActivity.db = null;
        DeviceListActivity b = open(null, 0, null);
        assertTrue(b.isFinishing());
        next(b, MenuActivity.class);
    }

    @Test
    public void addsDevicesByHand() throws Exception {
        DeviceListActivity a = open(null, 0, null);
        // A ten-character code is refused with code_error before the password is looked at.
        addByHand(a, "PM10A01708", "1");
        assertEquals(s(R.string.code_error), toast());
        // A valid code with an empty password is refused for the missing password.
        addByHand(a, "PM10A0170812002", "");
        assertEquals(s(R.string.please_input_user_password), toast());
        addByHand(a, "PM10A0170812002", "222222");
        addByHand(a, G, "111111");
        // Adding G sets try_out to addDevice.
        assertEquals("addDevice", pref("try_out"));
        // Opened with addnum 0 and two devices already added, the third is refused with trial_add.
        addByHand(a, C, "333333");
        assertEquals(s(R.string.trial_add), toast());
        // Adding A again is caught as a duplicate, even with the wrong password 1.
        addByHand(a, A, "1");
        assertEquals(s(R.string.device_hasExist), toast());
        assertEquals(Arrays.asList(A, G), tiles(a));
        // Hand additions leave the lan preference at 0.
        assertEquals("0", pref("lan"));
        assertEquals("222222", find(A).getConfirmPwd());
        assertEquals(0, find(A).getAddType());
        // The types arrive later from background work, so this waits instead of asserting
        // directly.
        waitFor(() -> "HMI-102".equals(find(A).getDeviceType()) && "HMI-070".equals(find(G).getDeviceType()));
        // From type HMI-102 the server's remark for A becomes HMI.
        assertEquals("HMI", onServer(A).getString("remark"));
    }

    @Test
    public void addsDevicesByQrCode() throws Exception {
        // Granting CAMERA first lets add_by_zxing open the capture screen directly.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        DeviceListActivity a = open(null, 5, null);
        scan(a, "not-a-device-code");
        assertEquals(s(R.string.is_not_hmi), toast());
        // An empty scan gives scan_error, while a non-device text gives is_not_hmi.
        scan(a, "");
        assertEquals(s(R.string.scan_error), toast());
        scan(a, "PM10A0170812002");
        // A valid scan opens the password dialog with the code already in place, which is why the
        // fills below pass null for the code.
        assertEquals(A, text(latest(), R.id.device_code));
        fill(null, "");
        assertEquals(s(R.string.please_input_user_password), toast());
        fill(null, "222222");
        scan(a, G);
        fill(null, "111111");
        assertEquals(Arrays.asList(A, G), tiles(a));
        // A scanned device gets addType 1, where a hand-added one gets 0.
        assertEquals(1, find(A).getAddType());
        assertEquals("111111", find(G).getConfirmPwd());
    }

    @Test
    public void cancelledOrForeignPermissionResultsOpenNothing() {
        DeviceListActivity a = open(null, 5, null);
        tapTile(a, 0);
        a.findViewById(R.id.add_by_zxing).performClick();
        // Without the grant, the scan click records a start with request code 2, the one the
        // handler below checks.
        assertEquals(2, shadowOf(a).getNextStartedActivityForResult().requestCode); // the camera permission asked
        // An empty result under code 2 and a granted result under code 7 must both be ignored.
        // Only code 2 with CAMERA granted opens CaptureActivity.
        a.onRequestPermissionsResult(2, new String[0], new int[0]); // interrupted request
        a.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED}); // not asked here
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deletesRenamesAndMovesDevices() throws Exception {
        // Two saved folders give the move list a second row to pick.
        for (String id : new String[]{"f1", "f2"}) {
            File f = new File();
            f.setId(id);
            f.setFiletype(1);
            f.setReMark(id);
            MenuActivity.db.save(f);
        }
        save(G, "f1", "HMI-070", 0, "111111");
        save(A, "f1", "HMI-102", 0, "222222");
        // The server account holds only G, so deleting it there leaves the devices array empty.
        server.account(PHONE).put("devices", new JSONArray().put(new JSONObject().put("machineCode", G)));
        DeviceListActivity a = open("f1", 5, null);
        choose(a, 0);
        tapTile(a, 1);
        // The confirmation names the device by its type, HMI-070.
        assertEquals(s(R.string.del_dev_folder, "HMI-070"), text(latest(), R.id.tvhint));
        latest().findViewById(R.id.sure).performClick();
        waitFor(() -> s(R.string.delet_device_success).equals(toast()));
        assertEquals(Arrays.asList(A), tiles(a));
        assertEquals(0, server.account(PHONE).getJSONArray("devices").length());
        // With phone_num set to another number, deleting A ends in delet_device_fail and A stays
        // listed.
        LocalInfoUtil.saveValue(context, "pelsaria", "phone_num", "13900000000");
        tapTile(a, 1);
        latest().findViewById(R.id.sure).performClick();
        waitFor(() -> s(R.string.delet_device_fail).equals(toast()));
        assertEquals(Arrays.asList(A), tiles(a));
        LocalInfoUtil.saveValue(context, "pelsaria", "phone_num", PHONE);
        choose(a, 1);
        tapTile(a, 1);
        // Boiler,1 has eight characters and is refused with input_six; Oven,1 has six and is
        // accepted.
        rename("Boiler,1");
        assertEquals(s(R.string.input_six), toast());
        tapTile(a, 1);
        rename("Oven,1");
        // The ASCII comma reaches the server as a full-width comma.
        waitFor(() -> "Oven，1".equals(onServer(A).optString("remark")));
        a.findViewById(R.id.cancle_delete).performClick();
        choose(a, 2);
        tapTile(a, 1);
        IntentForResult move = shadowOf(a).getNextStartedActivityForResult();
        // Row 1 of the folder list is the pick here. The asserts below show A leaving f1 for f2
        // both locally and on the server.
        FilelistActivity list = launch(FilelistActivity.class, move.intent);
        ((ListView) list.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        shadowOf(a).receiveResult(move.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(tiles(a).isEmpty());
        waitFor(() -> "f2".equals(onServer(A).optString("fileId")));
        assertEquals("f2", find(A).getFileId());
    }

    @Test
    public void trialRulesForGeneralDevices() throws Exception {
        save(G, null, "HMI-070", 0, "111111");
        // With try_out at addDevice, tapping G offers the trial button.
        LocalInfoUtil.saveValue(context, "pelsaria", "try_out", "addDevice");
        DeviceListActivity a = open(null, 0, "2000-01-01 00:00:00");
        tapTile(a, 1);
        latest().findViewById(R.id.tryout).performClick();
        assertEquals(s(R.string.try_out_minutes), toast());
        assertEquals("try_out", pref("try_out"));
        // The trial stores G's addTime as now plus 30 minutes (1,800,000 ms). The check allows
        // 120,000 ms of drift either way.
        long end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(find(G).getAddTime()).getTime();
        assertTrue(Math.abs(end - System.currentTimeMillis() - 30 * 60000) < 120000);
        Intent web = started(a);
        assertEquals(DeviceScanActivity.class.getName(), web.getComponent().getClassName());
        // 170 is the nettype of a cloud opening; the LAN opening test below expects 160 instead.
        assertEquals(170, web.getIntExtra("nettype", 0));
        tapTile(a, 1);
        // During the trial a tap shows the end time and opens the device again.
        assertEquals(s(R.string.trial_due_time, find(G).getAddTime()), toast());
        started(a);
        // The same tap under a datetime of 2099 gets try_over.
        tapTile(open(null, 0, "2099-01-01 00:00:00"), 1);
        assertEquals(s(R.string.try_over), toast());
        save(C, null, "HMI-043", 0, "333333");
        // With two general devices and try_out no longer at addDevice, the count left is 0.
        tapTile(open(null, 0, null), 1);
        assertEquals(s(R.string.can_add, 0), toast());
        LocalInfoUtil.saveValue(context, "pelsaria", "try_out", "addDevice");
        DeviceListActivity b = open(null, 0, null);
        // Back at addDevice, tapping the second device offers buy, which starts a purchase with
        // buyproduct 2.
        tapTile(b, 2);
        latest().findViewById(R.id.buy).performClick();
        assertEquals(2, next(b).getIntExtra("buyproduct", 0));
    }

    @Test
    public void purchaseRulesLimitGeneralDevices() throws Exception {
        save(G, null, "HMI-070", 0, "111111");
        save(C, null, "HMI-043", 0, "333333");
        // With addnum 1 and two general devices saved, tapping C reports one more allowed.
        DeviceListActivity a = open(null, 1, null);
        tapTile(a, 2);
        assertEquals(s(R.string.can_add, 1), toast());
        // This code opens the limit dialog showing total 1 and existing 2, and its sure button
        // starts purchase 2. The pm10e code below is added instead.
        addByHand(a, "pm10d0170101005", "1");
        String hint = text(latest(), R.id.tvmanadd);
        // The hint is passed as the message, so a failure prints the text actually shown.
        assertTrue(hint, hint.startsWith(s(R.string.total_addnum) + 1 + "\n" + s(R.string.exists_num) + 2));
        latest().findViewById(R.id.sure).performClick();
        assertEquals(2, next(a).getIntExtra("buyproduct", 0));
        addByHand(a, "pm10e0170101006", "1");
        assertEquals(Arrays.asList(G, C, "pm10e0170101006"), tiles(a));
    }

    @Test
    public void lanSearchSavesNewAndUpdatesKnownDevices() throws Exception {
        onWifi();
        save(A, null, "HMI-102", 0, "old");
        DeviceStandIn a8 = new DeviceStandIn("127.0.0.8", A, "222222", "HMI-102", "1024,600").start();
        DeviceStandIn g7 = new DeviceStandIn("127.0.0.7", G, "111111", "HMI-070", "800,480").start();
        try {
            DeviceListActivity a = open(null, 1, null);
            // First run: A is updated, G is added, and C (late) is found but not added.
            search(a, 1, 1);
            assertEquals("222222", find(A).getUserPwd());
            assertEquals("127.0.0.8", find(A).getIpLan());
            assertEquals(2, find(A).getAddType());
            assertEquals("127.0.0.7", find(G).getIpLan());
            assertEquals(Arrays.asList(A, G), tiles(a));
            // Second run: A and G are both known, so two are updated, none are added and the tiles
            // are unchanged.
            search(a, 2, 0);
            assertEquals(Arrays.asList(A, G), tiles(a));
            // The summary's sure button leads to purchase 2.
            latest().findViewById(R.id.sure).performClick();
            assertEquals(2, next(a).getIntExtra("buyproduct", 0));
        } finally {
            a8.close();
            g7.close();
        }
    }

    // C on 127.0.0.9 answers only once every other probe has ended; the summary must wait for it
    private void search(DeviceListActivity a, int updated, int added) throws Exception {
        DeviceStandIn late = new DeviceStandIn("127.0.0.9", C, "333333", "HMI-043", "800,600");
        try {
            int dialogs = ShadowDialog.getShownDialogs().size();
            tapTile(a, 0);
            a.findViewById(R.id.add_by_search).performClick();
            assertEquals(s(R.string.now_wifi), toast());
            TextView tips = (TextView) a.findViewById(R.id.loading);
            // Progress at 99 % with no new dialog shows the summary is held back while a probe is
            // outstanding.
            waitFor(() -> tips.getText().toString().endsWith("(99 %)"));
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
            late.start();
            // Once late answers, the summary dialog is the next one shown.
            waitDialogs(dialogs + 1);
            // Three devices are found, and C is the one not added.
            assertEquals(Arrays.asList(s(R.string.search_num) + 3, s(R.string.update_num) + updated,
                    s(R.string.add_num) + added, s(R.string.not_add_num) + 1),
                    Arrays.asList(text(latest(), R.id.tvsearch), text(latest(), R.id.tvupdate),
                            text(latest(), R.id.tvadd), text(latest(), R.id.tvnotadd)));
            assertNull(find(C));
        } finally {
            late.close();
        }
    }

    @Test
    public void opensDevicesOverLanWithPassword() throws Exception {
        onWifi();
        LocalInfoUtil.saveValue(context, "pelsaria", "lan", "1");
        // A's stored password old differs from the device's 222222. The first tap replaces it from
        // the device before asking for a password.
        Device l = save(A, null, "HMI-102", 0, "old");
        l.setIpLan("127.0.0.8");
        l.setLcd("1024,600");
        MenuActivity.db.update(l);
        // Saved with addType 2 and its real password, this device opens without a password dialog.
        // Its lcd 480,800 is the case that opens DeviceScanUPNPActivity.
        Device p = save("pm10b0170812004", null, "HMI-043", 2, "444444");
        p.setIpLan("127.0.0.9");
        p.setLcd("480,800");
        MenuActivity.db.update(p);
        DeviceStandIn a8 = new DeviceStandIn("127.0.0.8", A, "222222", "HMI-102", "1024,600").start();
        DeviceStandIn p9 = new DeviceStandIn("127.0.0.9", "pm10b0170812004", "444444", "HMI-043", "480,800").start();
        try {
            DeviceListActivity a = open(null, 0, null);
            tapTile(a, 1);
            waitDialogs(1);
            assertEquals("222222", find(A).getUserPwd());
            fill(null, "111111");
            // A wrong password is refused with userpass_input_error.
            assertEquals(s(R.string.userpass_input_error), toast());
            tapTile(a, 1);
            waitDialogs(2);
            fill(null, "222222");
            // The right password starts a LAN opening with nettype 160.
            assertEquals(160, next(a).getIntExtra("nettype", 0));
            tapTile(a, 1);
            // After confirmation, a further tap opens directly, with no dialog.
            Intent lan = started(a);
            assertEquals(160, lan.getIntExtra("nettype", 0));
            DeviceScanActivity web = launch(DeviceScanActivity.class, lan);
            assertEquals("http://127.0.0.8", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
            tapTile(a, 2);
            Intent portrait = started(a);
            assertEquals(DeviceScanUPNPActivity.class.getName(), portrait.getComponent().getClassName());
            DeviceScanUPNPActivity upnp = launch(DeviceScanUPNPActivity.class, portrait);
            assertEquals("http://127.0.0.9", shadowOf((WebView) upnp.findViewById(R.id.webview)).getLastLoadedUrl());
            upnp.findViewById(R.id.detail).performClick();
            DeviceDetailActivity detail = launch(DeviceDetailActivity.class, next(upnp));
            assertEquals(s(R.string.IP_LAN) + "127.0.0.9", text(detail, R.id.device_ip));
        } finally {
            a8.close();
            p9.close();
        }
    }

    @Test
    public void opensDevicesThroughTheCloudWithDetails() throws Exception {
        save(A, null, "HMI-102", 0, "222222");
        save(G, null, "HMI-070", 0, "111111");
        DeviceListActivity a = open(null, 5, null);
        tapTile(a, 1);
        // A's cloud check ends in device_onff, while G, tapped next, opens through the cloud.
        waitFor(() -> s(R.string.device_onff).equals(toast()));
        tapTile(a, 2);
        Intent cloud = started(a);
        assertEquals(170, cloud.getIntExtra("nettype", 0));
        DeviceScanActivity web = launch(DeviceScanActivity.class, cloud);
        // The cloud host is the MD5 of code + password + acme, written as 32 hex digits (%032x
        // keeps leading zeros), under .hmi.acme.example on port 9999.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((G + "111111acme").getBytes("UTF-8"));
        assertEquals("http://" + String.format("%032x", new BigInteger(1, md5)) + ".hmi.acme.example:9999/",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        web.findViewById(R.id.detail).performClick();
        DeviceDetailActivity detail = launch(DeviceDetailActivity.class, next(web));
        assertEquals(Arrays.asList(s(R.string.Machine_Code) + G, s(R.string.Model) + "HMI-070",
                s(R.string.IP_Internet) + "127.0.0.7", s(R.string.Port) + "9999"),
                Arrays.asList(text(detail, R.id.device_code), text(detail, R.id.device_type), text(detail, R.id.device_ip),
                        text(detail, R.id.device_upnp)));
    }

    // a reply that lacks a field ends the wait of an opening through the cloud and of a deletion
    @Test
    public void repliesLackingAFieldEndOpeningAndDeleting() throws Exception {
        save(A, null, "HMI-102", 0, "222222");
        DeviceListActivity a = open(null, 5, null);
        // Stopped in finally, whatever the asserts do.
        HttpServer failing = failing();
        try {
            tapTile(a, 1);
            waitFor(() -> s(R.string.contimeout_access).equals(toast()));
            // Both failures must also hide their progress views, progress for opening and
            // delprogress for deleting.
            assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
            choose(a, 0);
            tapTile(a, 1);
            latest().findViewById(R.id.sure).performClick();
            waitFor(() -> s(R.string.delet_device_fail).equals(toast()));
            assertEquals(View.GONE, a.findViewById(R.id.delprogress).getVisibility());
        } finally {
            failing.stop(0);
        }
    }

    // the stand-ins report to the server, which keeps what the LAN search and the hand-typed password left in place
    @Test
    public void lanFoundAndHandAddedDevicesOpenThroughTheCloudWhileTheirStandInsRun() throws Exception {
        onWifi();
        String found = "pm10e0170812005", hand = "pm10b0170812004";
        // The second slot stays null until the hand-added device is started, which is why the
        // finally block checks for null.
        DeviceStandIn[] hmis = {new DeviceStandIn("127.0.0.21", found, "555555", "HMI-102", "1024,600").start(), null};
        try {
            DeviceListActivity a = open(null, 5, null);
            tapTile(a, 0);
            a.findViewById(R.id.add_by_search).performClick();
            // scan_over marks the end of the search, so the found device is saved before the hand
            // addition.
            waitFor(() -> s(R.string.scan_over).equals(toast()));
            hmis[1] = new DeviceStandIn("127.0.0.22", hand, "444444", "HMI-043", "800,480").start();
            addByHand(a, hand, "444444");
            answered();
            // The hand-added device keeps the password typed and gets its model.
            assertEquals(Arrays.asList("444444", "HMI-043"), Arrays.asList(find(hand).getUserPwd(), find(hand).getDeviceType()));
            tapTile(a, tiles(a).indexOf(found) + 1);
            waitDialogs(2);
            // The search already stored the found device's password and model before it is opened.
            assertEquals(Arrays.asList("555555", "HMI-102"), Arrays.asList(find(found).getUserPwd(), find(found).getDeviceType()));
            fill(null, "555555");
            assertEquals(170, next(a).getIntExtra("nettype", 0));
            tapTile(a, tiles(a).indexOf(hand) + 1);
            assertEquals(170, started(a).getIntExtra("nettype", 0));
            // With both responders closed, the same taps must now end in device_onff.
            for (DeviceStandIn d : hmis) {
                d.close();
            }
            for (String code : new String[]{found, hand}) {
                // Reset so each wait sees only the toast from its own tap.
                ShadowToast.reset();
                tapTile(a, tiles(a).indexOf(code) + 1);
                waitFor(() -> s(R.string.device_onff).equals(toast()));
            }
        } finally {
            for (DeviceStandIn d : hmis) {
                if (d != null) {
                    d.close();
                }
            }
        }
    }
}
