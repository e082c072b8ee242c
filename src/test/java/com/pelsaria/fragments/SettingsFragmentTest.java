/*
 * Covers the settings page: profile upload and download, the LAN switch, the app update check, and
 * the DownloadService that fetches the package. tap() clicks a view and idles the main looper so
 * its handlers and toasts have run. save() writes a preference in the pelsaria store, and
 * toasted() compares the last toast with a string resource. Server state is read and changed
 * through server.account and server.data, so each step sets the server up before the tap that
 * reaches it.
 */
package com.pelsaria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.pelsaria.R;
import com.pelsaria.receiverServer.DownloadService;
import com.pelsaria.tools.Constants;
import com.pelsaria.tools.LocalInfoUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsFragmentTest extends MenuPageTest {

    private void tap(int id) {
        menu.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(String key, String value) {
        LocalInfoUtil.saveValue(context, "pelsaria", key, value);
    }

    private boolean toasted(int text) {
        return menu.getString(text).equals(toast());
    }

    private String profile() throws Exception {
        JSONObject acc = server.account(PHONE);
        return acc.getString("nickname") + "|" + acc.getString("sex") + "|" + acc.getString("birthday");
    }

    @Test
    public void settingsAreUploadedAndDownloaded() throws Exception {
        open(R.string.setting);
        tap(R.id.set_upload_layout); // right after login the phone holds no profile yet
        waitFor(() -> toasted(R.string.upload_over));
        // The server's profile afterwards reads Test, 1, 1990-01-01.
        assertEquals("Test|1|1990-01-01", profile());
        save("nick_name", "Neo");
        save("sex", "2");
        save("birth", "2001-02-03");
        save("id", "10001");
        tap(R.id.set_upload_layout);
        // Here the test waits on answered(), not on a toast, before it reads the server's profile.
        answered();
        assertEquals("Neo|2|2001-02-03", profile());

        // After the download the preferences hold the server's nickname and sex, together with the
        // birthday and id stored above.
        server.account(PHONE).put("nickname", "Srv").put("sex", "1");
        tap(R.id.set_download_layout);
        waitFor(() -> toasted(R.string.download_setting_success));
        assertEquals("Srv|1|2001-02-03|10001", pref("nick_name") + "|" + pref("sex") + "|" + pref("birth") + "|" + pref("id"));

        // A phone number other than the logged-in account's makes the upload fail with try_later.
        save("phone_num", "13900000000");
        tap(R.id.set_upload_layout);
        waitFor(() -> toasted(R.string.try_later));
    }

    @Test
    public void lanSwitchWorksOnWifiOnly() throws Exception {
        open(R.string.setting);
        // Off Wi-Fi the switch only toasts now_mobile and leaves lan at 0.
        tap(R.id.toggleButton);
        assertTrue(toasted(R.string.now_mobile));
        assertEquals("0", pref("lan"));

        onWifi();
        // On Wi-Fi with lan stored as 1 the page is reopened; each tap then flips lan and toasts
        // the new state.
        save("lan", "1");
        open(R.string.setting);
        tap(R.id.toggleButton);
        assertTrue(toasted(R.string.lan_off));
        assertEquals("0", pref("lan"));
        tap(R.id.toggleButton);
        assertTrue(toasted(R.string.lan_open));
        assertEquals("1", pref("lan"));
    }

    @Test
    public void appUpdateDownloadsTheApkWithItsNotification() throws Exception {
        JSONObject apk = server.data().getJSONObject("apk").getJSONObject("0");
        // With the server's apkversion at 1.0 the check toasts latest_version. At 1.1 the red
        // point appears and a dialog offers the update.
        apk.put("apkversion", "1.0");
        open(R.string.setting);
        answered();
        tap(R.id.set_soft_update);
        assertTrue(toasted(R.string.latest_version));

        apk.put("apkversion", "1.1");
        open(R.string.setting);
        waitFor(() -> menu.findViewById(R.id.fireware_red_point).getVisibility() == View.VISIBLE);
        // The write permission is granted first so that accepting the dialog goes on to the
        // download.
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.set_soft_update);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.find_new_version), shadowOf(dialog).getTitle().toString());
        assertEquals(menu.getString(R.string.version) + "1.1 " + menu.getString(R.string.whether_update),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        // Other services may have been started earlier, so queued starts are read until
        // DownloadService's own start comes up.
        do {
            start = shadowOf(menu).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(DownloadService.class.getName()));
        assertEquals("pelsaria_1.1.apk", start.getStringExtra("apk_name"));

        // The service is created and started by hand with the captured intent as start id 1.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the finished state, notification 0 carrying a content intent.
        waitFor(() -> shadowOf(nm).getNotification(0) != null && shadowOf(nm).getNotification(0).contentIntent != null);
        Notification n = shadowOf(nm).getNotification(0);
        View shown = n.contentView.apply(context, null);
        assertEquals(menu.getString(R.string.download_completes), text(shown, R.id.notification_doanload_text));
        assertEquals(100, ((ProgressBar) shown.findViewById(R.id.notification_doanload_bar)).getProgress());
        Intent install = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is saved as weicon.apk whatever the package name; the server's body is 64 KiB
        // and begins with that name.
        byte[] body = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "weicon.apk").toPath());
        assertEquals(64 * 1024, body.length);
        assertTrue(new String(body, "UTF-8").startsWith("pelsaria_1.1.apk"));
        // IS_DOWNLOADING is back to 0 after completion; setting it to 1 must make a tap toast
        // downloading instead.
        assertEquals(0, Constants.IS_DOWNLOADING);

        Constants.IS_DOWNLOADING = 1;
        // The tap is repeated inside waitFor until that toast appears.
        waitFor(() -> {
            tap(R.id.set_soft_update);
            return toasted(R.string.downloading);
        });
    }

    @Test
    public void downloadServiceStopsWithoutANameAndFailsOnAnErrorPage() throws Exception {
        // the system restarts the sticky service without its intent; a start may name no package
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        restarted.onStartCommand(new Intent(context, DownloadService.class), 0, 2);
        // Both starts, with a null intent and with an intent without apk_name, must end with the
        // service stopping itself.
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        // a package the server no longer has: it answers "not found"
        Intent start = new Intent(context, DownloadService.class).putExtra("apk_name", "pelsaria_0.9.apk");
        // For this name the service must stop itself. It leaves notification 0 with
        // download_failure and no content intent, so there is nothing to open.
        DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(context.getString(R.string.download_failure), text(n.contentView.apply(context, null), R.id.notification_doanload_text));
        assertNull(n.contentIntent);
    }
}
