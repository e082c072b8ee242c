/*
 * Builds the device and folder adapters directly on the Robolectric application and checks them
 * without any screen. It covers reordering after setData and how the "My devices" entry is marked
 * in the folder grid and the folder list. One GridView is the parent for every getView call.
 */
package com.pelsaria.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.pelsaria.R;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.File;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cases of the grid and list adapters that the screens do not reach today. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GridView parent = new GridView(context);

    @Test
    public void reorderReachesItemsAddedBySetData() {
        // Each adapter starts on an empty list and gets its three items only through setData, so
        // reorder must work on the list given there; moving position 2 to 1 puts the third item
        // second.
        DragAdapter devices = new DragAdapter(context, new ArrayList<Device>(), false, null);
        ArrayList<Device> three = new ArrayList<>(Arrays.asList(new Device(), new Device(), new Device()));
        devices.setData(three);
        devices.reorder(2, 1);
        assertSame(three.get(2), devices.getItem(1));
        FileDragAdapter files = new FileDragAdapter(context, new ArrayList<File>(), false);
        ArrayList<File> folders = new ArrayList<>(Arrays.asList(new File(), new File(), new File()));
        files.setData(folders);
        files.reorder(2, 1);
        assertSame(folders.get(2), files.getItem(1));
    }

    // the "My devices" entry (type 0): no delete marker in the folder grid, a check mark for a device in no folder
    @Test
    public void myDevicesEntryMarks() {
        File all = new File();
        all.setId("all");
        all.setFiletype(0);
        File folder = new File();
        folder.setFiletype(1);
        FileDragAdapter files = new FileDragAdapter(context, new ArrayList<>(Arrays.asList(all, folder)), true);
        // Row 1 is a plain folder and shows the delete marker. The same view is then passed back
        // as convertView for row 0, so the marker must be hidden again rather than left over from
        // the folder.
        View recycled = files.getView(1, null, parent);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.delte_status).getVisibility());
        assertEquals(View.INVISIBLE, files.getView(0, recycled, parent).findViewById(R.id.delte_status).getVisibility());
        // The list adapter is given only the entry; the icon view is the check mark and must be
        // visible on its row.
        View row = new fileListAdapter(context, R.layout.adpter_filelist_item, Arrays.asList(all), null).getView(0, null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility());
    }
}
