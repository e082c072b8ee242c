/*
 * Checks that WiFiGetNetIp reports the public address through the Handler it is given. The first
 * run, with the test server up, must post what 150 carrying 127.0.0.1. A second run after the
 * server is stopped must post what 151 carrying the failure text.
 */
package com.pelsaria.tools;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelsaria.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WiFiGetNetIpTest extends AppTest {

    @Test
    public void handsTheAddressTheServerSawToItsHandler() throws Exception {
        List<String> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Joins what and obj so one list comparison checks both the message code and its
                // payload, in arrival order.
                got.add(msg.what + ":" + msg.obj);
            }
        };
        new WiFiGetNetIp(handler).start();
        waitFor(() -> got.size() == 1);
        // Stopping the server between the two runs is what sends the second lookup down the 151
        // path.
        server.stop();
        new WiFiGetNetIp(handler).start();
        waitFor(() -> got.size() == 2);
        assertEquals(Arrays.asList("150:127.0.0.1", "151:未找到手机外网IP"), got);
    }
}
