/*
 * Opens the account page, the side-menu header reached by open(0), and checks where its fields
 * come from and how they are edited. The first visit fills nickname, sex, birthday and id from the
 * server and stores them in the pelsaria preferences. A later visit keeps the profile from those
 * preferences and takes only the points from the server. Edits change the preferences and the page
 * at once. icon() reads back which drawable resource an ImageView was given, so the sex choice is
 * checked by its picture.
 */
package com.pelsaria.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelsaria.R;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.views.MenuActivity;
import com.pelsaria.views.UpdateNickNameActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyCenterFragmentTest extends MenuPageTest {

    private int icon(int id) {
        return shadowOf(((ImageView) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void profileAndPointsComeFromServerThenProfileFromPrefs() throws Exception {
        open(0);
        waitFor(() -> "Test".equals(text(R.id.nick_name)) && "0".equals(text(R.id.acnumber)));
        assertEquals("1990-01-01", text(R.id.birth));
        assertEquals("10001", text(R.id.my_id));
        assertEquals(R.drawable.acc_sex_man_press, icon(R.id.choose_man));
        assertEquals("Test", menu.getResideMenu().tv.getText().toString());
        assertEquals("Test|1|1990-01-01|10001", pref("nick_name") + "|" + pref("sex") + "|" + pref("birth") + "|" + pref("id"));

        // The server now has another nickname and 380 points, and the stored sex is 2. The page
        // must show the new points but the stored nickname and sex.
        server.account(PHONE).put("nickname", "Other").put("points", 380);
        LocalInfoUtil.saveValue(context, "pelsaria", "sex", "2");
        open(0);
        waitFor(() -> "380".equals(text(R.id.acnumber)));
        assertEquals("Test", text(R.id.nick_name));
        assertEquals(R.drawable.acc_sex_women_press, icon(R.id.choose_women));
        assertEquals(R.drawable.acc_sex_man, icon(R.id.choose_man));
    }

    @Test
    public void nicknameSexAndBirthdayAreEdited() throws Exception {
        open(0);
        waitFor(() -> "Test".equals(text(R.id.nick_name)));
        // The nickname opens UpdateNickNameActivity for a result; the test launches it from a copy
        // of the request and feeds a result back by hand.
        menu.findViewById(R.id.nick_name).performClick();
        Intent request = next(menu);
        UpdateNickNameActivity edit = launch(UpdateNickNameActivity.class, new Intent(request));
        EditText name = edit.findViewById(R.id.nickname);
        assertEquals("Test", name.getText().toString());
        edit.findViewById(R.id.clear).performClick();
        // A name of only spaces is refused with a toast, and the editor stays open.
        name.setText("  ");
        ((ViewGroup) edit.findViewById(R.id.common_tittle).getParent()).getChildAt(0).performClick();
        assertEquals(edit.getString(R.string.nickname_not_empty), toast());
        assertFalse(edit.isFinishing());
        // Surrounding spaces are trimmed, so " Neo " is stored as "Neo".
        name.setText(" Neo ");
        ((ViewGroup) edit.findViewById(R.id.common_tittle).getParent()).getChildAt(0).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Neo", pref("nick_name"));
        // The result is RESULT_CANCELED with no data, yet the page and the side-menu header must
        // show the new name.
        shadowOf(menu).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Neo", text(R.id.nick_name));
        assertEquals("Neo", menu.getResideMenu().tv.getText().toString());

        // Each click of choose_sex flips the stored sex between 2 and 1 and moves the pressed icon
        // to match.
        menu.findViewById(R.id.choose_sex).performClick();
        assertEquals("2", pref("sex"));
        assertEquals(R.drawable.acc_sex_women_press, icon(R.id.choose_women));
        menu.findViewById(R.id.choose_sex).performClick();
        assertEquals("1", pref("sex"));
        assertEquals(R.drawable.acc_sex_man_press, icon(R.id.choose_man));

        open(0);
        menu.findViewById(R.id.birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on the stored birthday's year.
        assertEquals(1990, picker.getDatePicker().getYear());
        picker.updateDate(2001, Calendar.FEBRUARY, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date callback update the page; the picked date is shown
        // and stored zero-padded, 2001 February 3 as "2001-02-03".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2001-02-03", text(R.id.birth));
        assertEquals("2001-02-03", pref("birth"));
    }

    @Test
    public void staleSessionShowsLoggedInElsewhereAndLogsInAgain() throws Exception {
        start();
        loginElsewhere(PHONE, PHONE_PWD);
        String time = server.account(PHONE).getString("logintime");
        open(0);
        // The stale session shows two dialogs, and both must carry the same logoff text.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertEquals(String.format(menu.getString(R.string.logoff_text), time), text(d, R.id.tvhint));
        }
        // The tryout button logs in again: the stored code must end up matching the server's new
        // code, and a fresh MenuActivity is started.
        ShadowDialog.getLatestDialog().findViewById(R.id.tryout).performClick();
        waitFor(() -> server.account(PHONE).getString("code").equals(pref("code")));
        next(menu, MenuActivity.class);
        assertTrue(menu.isFinishing());
    }
}
