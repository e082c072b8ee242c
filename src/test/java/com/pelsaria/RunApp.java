/*
 * Walks through at most four screens in one loop. For each screen it lets the app settle, prints
 * the screen's visible texts and its last toast, and presses any guide or login button. It then
 * launches the activity that the screen started as the next screen. The walk stops early when a
 * screen starts nothing. print and collect only read the view tree and change no state.
 */
package com.pelsaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsaria.views.WelComeActivity;

import org.junit.Test;

/**
 * Starts the app here, in Robolectric, from its launcher WelComeActivity, against the replacement server of stubs/
 * (see README): prints each screen it reaches. With -Daccount and -Dpwd it logs in on the login screen.
 */
public class RunApp extends AppTest {

    @Test
    public void run() throws Exception {
        onWifi();
        Activity screen = launch(WelComeActivity.class, null);
        // The count caps the walk at four screens, even if each screen keeps starting another; a
        // null screen ends it sooner.
        for (int i = 0; i < 4 && screen != null; i++) {
            // The condition is always true, so these two waits, around a half-second sleep, only
            // give the screen's pending work time to run before it is printed.
            waitFor(() -> true);
            Thread.sleep(500);
            waitFor(() -> true);
            print(screen);
            if (screen.findViewById(R.id.guide_start) != null) {
                screen.findViewById(R.id.guide_start).performClick();
            }
            if (System.getProperty("account") != null && screen.findViewById(R.id.dologin) != null) {
                type(screen, R.id.mobilenum, System.getProperty("account"));
                type(screen, R.id.pwd, System.getProperty("pwd"));
                screen.findViewById(R.id.dologin).performClick();
                // Copied to an effectively final local so the lambda below can capture it, since
                // screen is reassigned later in the loop.
                Activity login = screen;
                // Waits until the login screen either starts another activity or hides its
                // progress view, that is until the login request has an outcome.
                waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || login.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
            }
            // Runs main-looper tasks posted up to two seconds ahead, such as delayed screen
            // changes, before the started activity is read.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = next(screen);
            screen = next == null ? null
                    : launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }

    private void print(Activity screen) {
        StringBuilder text = new StringBuilder();
        collect(screen.getWindow().getDecorView(), text);
        System.out.println("== " + screen.getClass().getSimpleName() + " ==" + text + "\n   toast: " + toast());
    }

    private void collect(View v, StringBuilder text) {
        // A hidden view and its whole subtree are left out of the dump.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // An empty field shows its hint instead, so input boxes still appear in the dump.
            CharSequence shown = ((TextView) v).length() > 0 ? ((TextView) v).getText() : ((TextView) v).getHint();
            if (shown != null) {
                text.append("\n   [").append(shown).append("]");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text);
        }
    }
}
