package com.pelsaria.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.pelsaria.AppTest;
import com.pelsaria.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WelComeActivityTest extends AppTest {

    private Intent startAndWait() {
        ActivityController<WelComeActivity> c = Robolectric.buildActivity(WelComeActivity.class).setup();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(c.get().isFinishing());
        return next(c.get());
    }

    @Test
    public void firstRunShowsGuideThenLaterRunsLogin() {
        assertEquals(GuideActivity.class.getName(), startAndWait().getComponent().getClassName());
        Intent login = startAndWait();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity activity = launch(LoginActivity.class, login);
        assertNotNull(activity.findViewById(R.id.dologin));
        assertTrue(activity.findViewById(R.id.mobilenum) instanceof EditText);
        assertTrue(activity.findViewById(R.id.pwd) instanceof EditText);
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(launch(GuideActivity.class, null));
        for (Field f : R.layout.class.getFields()) {
            assertNotNull(f.getName(), inflater.inflate(f.getInt(null), null));
        }
    }
}
