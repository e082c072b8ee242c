/*
 * Drives the LAN probes against loopback sockets. The first test seeds three devices in wk.db and
 * starts DeviceStandIn responders for two of them, then launches MenuActivity with the lan
 * preference set. That refresh must copy the password, address and model from each answering
 * device, mark both online, drop the silent one to state 0 and toast a timeout. A second launch
 * after the third device answers must toast success. The second test feeds GetStateScoket a reply
 * split across two writes and checks which text reaches its handler.
 */
package com.pelsaria.views;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.lidroid.xutils.DbUtils;
import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.bean.Device;
import com.pelsaria.bean.DeviceBack;
import com.pelsaria.tools.LocalInfoUtil;

import hosts.device.DeviceStandIn;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeviceLanTest extends AppTest {
    @Test
    public void folderScreenMarksAnsweringDevicesOnline() throws Exception {
        login(PHONE, PHONE_PWD);
        MenuActivity.db = DbUtils.create(context, "wk.db");
        // Each row is a code and a LAN address. Every device starts with state 1 and password old,
        // so the asserts can tell which rows the refresh rewrote.
        String[][] devices = {{G, "127.0.0.7"}, {A, "127.0.0.8"}, {C, "127.0.0.10"}};
        for (String[] d : devices) {
            Device device = new Device();
            device.setDeviceCode(d[0]);
            device.setIpLan(d[1]);
            device.setUserPwd("old");
            device.setDeviceState(1);
            MenuActivity.db.save(device);
        }
        DeviceStandIn g7 = new DeviceStandIn("127.0.0.7", G, "111111", "HMI-070", "800,480").start();
        DeviceStandIn a8 = new DeviceStandIn("127.0.0.8", A, "222222", "HMI-102", "1024,600").start();
        try {
            onWifi();
            LocalInfoUtil.saveValue(context, "pelsaria", "lan", "1");
            MenuActivity menu = launch(MenuActivity.class, null);
            waitFor(() -> find(G).getDeviceState() == 1 && find(A).getDeviceState() == 1
                    && context.getString(R.string.contimeout_update).equals(toast()));
            // C was saved with state 1; nothing answers at its address, so the refresh sets it to
            // 0.
            assertEquals(0, find(C).getDeviceState());
            assertEquals(Arrays.asList("111111", "127.0.0.7", "HMI-070", "222222", "HMI-102"), Arrays.asList(
                    find(G).getUserPwd(), find(G).getIpLan(), find(G).getDeviceType(), find(A).getUserPwd(),
                    find(A).getDeviceType()));
            // The progress view must be hidden once the refresh ends, even though one probe
            // failed.
            assertEquals(View.GONE, menu.findViewById(R.id.progress).getVisibility());
            // the refresh ends on the last device: now it answers
            DeviceStandIn c10 = new DeviceStandIn("127.0.0.10", C, "333333", "HMI-043", "480,272").start();
            try {
                // Clearing the recorded toasts lets the next wait see only the toast from the
                // second launch.
                ShadowToast.reset();
                launch(MenuActivity.class, null);
                waitFor(() -> toast() != null);
                assertEquals(context.getString(R.string.sucess_update), toast());
                assertEquals(1, find(C).getDeviceState());
            } finally {
                c10.close();
            }
        } finally {
            g7.close();
            a8.close();
        }
    }

    @Test
    public void stateProbeKeepsAReplyWhoseBraceEndsTheRead() throws Exception {
        // head closes Hard_Info with a brace but leaves the outer object open. The assert expects
        // message 24 to carry exactly head, which is what arrives before the pause.
        String head = "{\"Hard_Info\":{\"id\":\"" + G + "\",\"UserPasswd\":\"111111\",\"Model\":\"HMI-070\"}";
        ServerSocket device = new ServerSocket(DeviceStandIn.PORT, 1, InetAddress.getByName("127.0.0.11"));
        new Thread(() -> {
            try (Socket s = device.accept()) {
                // Reads up to 12 bytes of the probe's request before replying; its content is not
                // checked.
                s.getInputStream().read(new byte[12]);
                OutputStream out = s.getOutputStream();
                out.write(head.getBytes("UTF-8"));
                out.flush();
                // The 300 ms pause splits the reply, so the closing brace arrives in a later read
                // than head.
                Thread.sleep(300);
                out.write('}');
            } catch (Exception e) {
                // the probe went away
            }
        }).start();
        List<String> got = new ArrayList<>();
        new GetStateScoket(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message without an object is recorded by its code alone, so the closing
                // message shows up as the bare string 25.
                got.add(msg.what + (msg.obj == null ? "" : ((DeviceBack) msg.obj).fadeBack));
            }
        }, "127.0.0.11", 1).start();
        try {
            // Message 25 follows the 24 that carries the reply, so once it is present both have
            // been posted.
            waitFor(() -> got.contains("25"));
            assertEquals(Arrays.asList("24" + head, "25"), got);
        } finally {
            device.close();
        }
    }
}
