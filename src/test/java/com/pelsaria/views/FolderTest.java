/*
 * Walks MenuActivity's folder grid against the test server. The account is seeded with one folder,
 * two devices and a product, and launching MenuActivity must sync them into wk.db and the grid.
 * The test then opens a folder, adds and renames folders, deletes one together with its device,
 * and checks a failing deletion. After each step it compares the grid with server.account(PHONE).
 * choose opens the edit menu, picks an item and taps a tile when tile is above 0. name fills the
 * dialog's field, confirms and idles the main looper so the result lands before asserting.
 */
package com.pelsaria.views;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.lidroid.xutils.DbUtils;
import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.adapter.DragAdapter;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.File;
import com.pelsaria.tools.LocalInfoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FolderTest extends AppTest {
    private GridView grid(MenuActivity m) {
        return (GridView) m.findViewById(R.id.grid_view);
    }

    private List<String> folders(MenuActivity m) {
        ListAdapter adapter = grid(m).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item, position 0 included, is a File whose remark is the name shown.
            names.add(((File) adapter.getItem(i)).getReMark());
        }
        return names;
    }

    private List<String> onServer(String list, String key) throws Exception {
        JSONArray a = server.account(PHONE).getJSONArray(list);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            // Collects one key from each object of an account list such as folders or devices.
            values.add(a.getJSONObject(i).getString(key));
        }
        return values;
    }

    private void choose(MenuActivity m, int item, int tile) {
        m.findViewById(R.id.delete).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        if (tile > 0) {
            grid(m).performItemClick(null, tile, tile);
        }
    }

    private void name(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void sure() {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sure).performClick();
    }

    @Test
    public void listsAddsRenamesAndDeletesFoldersAndSyncsDevices() throws Exception {
        login(PHONE, PHONE_PWD);
        MenuActivity.db = DbUtils.create(context, "wk.db");
        LocalInfoUtil.saveValue(context, "pelsaria", "go_update", 1);
        // One folder f1, device G in f1 with remark Press, device A in no folder, and one product
        // whose productEnd is 5. The folder intent below is expected to carry addnum 5.
        server.account(PHONE)
                .put("folders", new JSONArray().put(new JSONObject().put("fileId", "f1").put("fileName", "Line A")))
                .put("devices", new JSONArray().put(new JSONObject().put("machineCode", G).put("fileId", "f1")
                        .put("remark", "Press")).put(new JSONObject().put("machineCode", A)))
                .put("products", new JSONArray().put(new JSONObject().put("Id", "P1").put("productId", "cm5")
                        .put("productName", "云监控 5台").put("productType", "1").put("productEnd", "5")
                        .put("productCreateDateTime", "2024-01-01 10:00:00")));
        MenuActivity m = launch(MenuActivity.class, null);
        waitFor(() -> context.getString(R.string.sucess_update).equals(toast()));
        assertEquals(Arrays.asList(context.getString(R.string.my_device), "Line A"), folders(m));
        // Both server devices are saved locally, whatever their folder.
        assertEquals(2, MenuActivity.db.findAll(Device.class).size());
        grid(m).performItemClick(null, 1, 1);
        Intent open = next(m);
        assertEquals(5, open.getIntExtra("addnum", 0));
        // 19 is the length of a yyyy-MM-dd HH:mm:ss stamp (10 + 1 + 8).
        assertEquals(19, open.getStringExtra("datetime").length());
        DragAdapter devices = (DragAdapter) ((GridView) launch(DeviceListActivity.class, open)
                .findViewById(R.id.grid_view)).getAdapter();
        // Two entries: the add tile and G, the only device in f1.
        assertEquals(2, devices.getCount());
        // G's server remark becomes its note, and it shows state 1.
        assertEquals(Arrays.asList(G, "Press", 1), Arrays.asList(devices.getItem(1).getDeviceCode(),
                devices.getItem(1).getDeviceNote(), devices.getItem(1).getDeviceState()));

        // Item 0 with no tile creates a folder. Line,B12 has eight characters and is refused with
        // input_six.
        choose(m, 0, 0);
        name("Line,B12");
        assertEquals(context.getString(R.string.input_six), toast());
        choose(m, 0, 0);
        name("Line,B");
        waitFor(() -> folders(m).size() == 3);
        // Line,B (six characters) is accepted, and its comma reaches the server full-width.
        assertEquals(Arrays.asList("Line A", "Line，B"), onServer("folders", "fileName"));
        // Item 1 on tile 2 renames the folder just added.
        choose(m, 1, 2);
        name("Line C");
        waitFor(() -> "Line C".equals(folders(m).get(2)));
        answered();
        assertEquals(Arrays.asList("Line A", "Line C"), onServer("folders", "fileName"));

        m.findViewById(R.id.cancle_delete).performClick();
        // Item 2 on tile 1 deletes Line A. The server drops the folder and its device G, and only
        // A is left locally.
        choose(m, 2, 1);
        sure();
        waitFor(() -> context.getString(R.string.delet_device_success).equals(toast()));
        assertEquals(Arrays.asList(context.getString(R.string.my_device), "Line C"), folders(m));
        assertEquals(Arrays.asList("Line C"), onServer("folders", "fileName"));
        assertEquals(Arrays.asList(A), onServer("devices", "machineCode"));
        assertEquals(1, MenuActivity.db.findAll(Device.class).size());
        // With phone_num set to another number, deleting Line C fails and the grid keeps it.
        LocalInfoUtil.saveValue(context, "pelsaria", "phone_num", "13900000000");
        grid(m).performItemClick(null, 1, 1);
        sure();
        waitFor(() -> context.getString(R.string.delet_device_fail).equals(toast()));
        assertEquals(Arrays.asList(context.getString(R.string.my_device), "Line C"), folders(m));
    }
}
