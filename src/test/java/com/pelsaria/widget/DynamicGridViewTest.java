/*
 * Builds DeviceListActivity over three stored devices and drives its DynamicGridView with
 * synthetic touch events. setUp seeds the database, sets a preference that skips the firmware
 * check, and removes the network. Helpers read the tile order and drag a tile after a long press.
 * The tests check that a drag reorders the tiles without counting as a click, that a quick tap
 * still opens an item, and that position 0 never moves.
 */
package com.pelsaria.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lidroid.xutils.DbUtils;
import com.pelsaria.R;
import com.pelsaria.adapter.DragAdapter;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.File;
import com.pelsaria.views.DeviceListActivity;
import com.pelsaria.views.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Drags tiles of DeviceListActivity's grid with touch events. */
@RunWith(RobolectricTestRunner.class)
public class DynamicGridViewTest {
    /**
     * Set by setUp, after the activity is built and the looper has idled, so every test finds the
     * grid with its adapter in place.
     */
    private DynamicGridView grid;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // no firmware check on entry, and no network so a normal tap ends in a toast
        context.getSharedPreferences("pelsaria", Context.MODE_PRIVATE).edit().putInt("go_update", 1).commit();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The activity reads devices through the static MenuActivity.db, so the test creates that
        // database and clears it before saving its three devices.
        MenuActivity.db = DbUtils.create(context, "wk.db");
        MenuActivity.db.deleteAll(Device.class);
        for (String note : new String[]{"A", "B", "C"}) {
            // Devices are saved as A, B and C, each code ending in its note, which gives the
            // starting order "ABC".
            Device device = new Device();
            device.setDeviceCode("abcdx150101000" + note);
            device.setDeviceNote(note);
            MenuActivity.db.save(device);
        }
        // The "all" folder of type 0 is the set of extras DeviceListActivity needs in order to
        // start.
        File file = new File();
        file.setId("all");
        file.setFiletype(0);
        file.setReMark("My devices");
        Intent intent = new Intent(context, DeviceListActivity.class);
        intent.putExtra("file", file);
        intent.putExtra("addnum", 0);
        intent.putExtra("datetime", "2024-01-01 00:00:00");
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        // Idling lets the activity fill the grid before the tests touch it.
        shadowOf(Looper.getMainLooper()).idle();
        grid = (DynamicGridView) activity.findViewById(R.id.grid_view);
    }

    private String order() {
        DragAdapter adapter = (DragAdapter) grid.getAdapter();
        StringBuilder sb = new StringBuilder();
        // Starts at index 1 because adapter item 0 is not one of the devices, so the tiles read
        // "ABC" in order.
        for (int i = 1; i < adapter.getCount(); i++) {
            sb.append(adapter.getItem(i).getDeviceNote());
        }
        return sb.toString();
    }

    private void touch(int action, int position) {
        // getChildAt counts only visible children, so the first visible position is subtracted
        // from the adapter position.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        // Each event lands at the centre of the cell and is recycled after dispatch; idling
        // afterwards lets posted work run.
        MotionEvent ev = MotionEvent.obtain(now, now, action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(ev);
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(int from, int to) {
        touch(MotionEvent.ACTION_DOWN, from);
        // Holding past the long-press timeout, plus 50 ms, puts the grid in drag mode before the
        // move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    @Test
    public void longPressDragMovesTileWithoutClick() {
        assertEquals("ABC", order());
        // Dragging position 2 (B) onto position 1 gives "BAC", and the absence of any toast shows
        // no click fired.
        drag(2, 1);
        assertEquals("BAC", order());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tapStillOpensItem() {
        // Down then up with no wait counts as a tap; with no network set up, opening the item ends
        // in Server_connection_failed.
        touch(MotionEvent.ACTION_DOWN, 1);
        touch(MotionEvent.ACTION_UP, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Server_connection_failed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tileZeroStaysInPlace() {
        // Dragging position 0 onto a device, or a device onto position 0, leaves the order
        // unchanged both ways.
        drag(0, 2);
        assertEquals("ABC", order());
        drag(2, 0);
        assertEquals("ABC", order());
    }
}
