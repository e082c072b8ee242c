/*
 * Drives the bills screen, the invoice request form and the address screens through Robolectric,
 * checking both what each screen shows and what ends up in the account data of the server object
 * from AppTest. Helpers buy products to create bills, open the bill list and read or tap rows by
 * position. Those helpers share the list field, so open, or the address test, must set it first.
 * Results of screens started for a result are handed back by hand with receiveResult, so each flow
 * depends on that order of launch, finish and return.
 */
package com.pelsaria.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.bean.Receiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Locale;

public class InvoiceTest extends AppTest {

    /**
     * One saved address in the server's field names. The phone and postcode are quoted so that
     * org.json keeps them as strings instead of parsing them as numbers; its lenient parser
     * accepts the unquoted keys and values.
     */
    private static final String ADDRESS = "[{listpersonId:a1,listreName:Wang,listrePhone:'13900000000',"
            + "listrePostcode:'100000',listreAddress:'1 Main Rd'}]";

    /**
     * The list on screen in the running test, read by row and tap and polled by save; it is null
     * until open or the address test assigns it.
     */
    private ListView list;

    /**
     * Creates one bill per product id, in the order given. The account first gets 1000 points, so
     * each payment goes through without a top-up, and each purchase screen must finish before the
     * next is launched.
     */
    private void buy(String... products) throws Exception {
        login(PHONE, PHONE_PWD);
        server.account(PHONE).put("points", 1000);
        for (String id : products) {
            BuyProduct b = launch(BuyProduct.class, new Intent().putExtra("productId", id));
            b.findViewById(R.id.payment).performClick();
            waitFor(b::isFinishing);
            next(b);
        }
    }

    // the bills, opened from the account centre
    private InvoiceManageActivity open(int count) throws Exception {
        // Opens the menu with the buyproduct extra at 2 and taps the account header. The looper is
        // idled so the account centre fragment is attached before it is looked up by its tag.
        MenuActivity m = launch(MenuActivity.class, new Intent().putExtra("buyproduct", 2));
        m.getResideMenu().tv.performClick();
        ShadowLooper.idleMainLooper();
        View row = m.getSupportFragmentManager().findFragmentByTag("fragment").getView().findViewById(R.id.relainvoice);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        // The bills screen is launched from the intent the menu actually started, so its extras
        // come from the app.
        InvoiceManageActivity a = launch(InvoiceManageActivity.class, next(m, InvoiceManageActivity.class));
        list = (ListView) a.findViewById(R.id.listdata);
        // Bills load asynchronously, so the row count is polled until it matches the number of
        // purchases.
        waitFor(() -> list.getAdapter().getCount() == count);
        return a;
    }

    /**
     * Builds a fresh row view from the adapter on each call, so the text reflects the adapter's
     * current data even for rows never laid out.
     */
    private String row(int i, int id) {
        return text(list.getAdapter().getView(i, null, list), id);
    }

    /**
     * A tap toggles a bill's selection: in the invoice test, tapping row 1 twice first adds and
     * then removes its amount.
     */
    private void tap(int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /**
     * Reads one field of the i-th bill straight from the server account, to compare with what the
     * screens sent.
     */
    private String bill(int i, String key) throws Exception {
        return server.account(PHONE).getJSONArray("bills").getJSONObject(i).getString(key);
    }

    /**
     * Looks up a string resource by its name, so tables of expected messages can hold names
     * instead of ids.
     */
    private String str(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    // the screen's log holds none of these personal values
    private void unlogged(Class<?> screen, String... values) {
        // Log entries are read under the tag equal to the screen's full class name, and any
        // failing message is reported.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(screen.getName())) {
            for (String v : values) {
                assertFalse(item.msg, item.msg.contains(v));
            }
        }
    }

    @Test
    public void pickBillsAndAskForAnInvoice() throws Exception {
        // The purchases give three bills; row 2 is the last purchase and shows 350.
        buy("cm5", "cm5", "cm20");
        InvoiceManageActivity a = open(3);
        assertEquals("350", row(2, R.id.tvmoney));
        assertEquals(context.getString(R.string.noinvoice), row(0, R.id.tvstate));
        // With nothing picked, the request is refused with a toast and no screen is started.
        a.findViewById(R.id.btninvoice).performClick();
        assertEquals(context.getString(R.string.select_invoice), toast());
        assertNull(next(a));
        Locale.setDefault(Locale.GERMANY); // totals under a comma decimal separator
        String[] totals = {"100.00", "450.00", "550.00", "450.00"};
        // Worked totals: row 0 gives 100, adding row 2 (350) gives 450, adding row 1 (100) gives
        // 550, and tapping row 1 again brings it back to 450. The expected text keeps a point as
        // the decimal separator.
        int[] taps = {0, 2, 1, 1};
        for (int i = 0; i < 4; i++) {
            tap(taps[i]);
            assertEquals(totals[i], text(a, R.id.textmoney));
        }
        a.findViewById(R.id.btninvoice).performClick();
        // Only bills 0 and 2 are sent, with their ids joined by a comma and their 450 total as a
        // float.
        Intent ask = next(a, OpenInvoiceActivity.class);
        assertEquals(450f, ask.getFloatExtra("money", 0), 0.001);
        assertEquals(bill(0, "listbillId") + "," + bill(2, "listbillId"), ask.getStringExtra("listbillid"));
        OpenInvoiceActivity open = launch(OpenInvoiceActivity.class, ask);
        // Each wrong case gives its own toast: an empty title, a 31-character title, and a valid
        // title while no receiving address has been chosen.
        String[][] wrong = {{"", "titleinvoice"}, {"0123456789012345678901234567890", "no_characters_title"},
                {"Example Ltd", "reinfo"}};
        for (String[] w : wrong) {
            type(open, R.id.etinvoicetitle, w[0]);
            open.findViewById(R.id.btngetinvoice).performClick();
            assertEquals(str(w[1]), toast());
        }
        // The address is placed on the server only now, so the picker loads exactly this one
        // entry.
        server.account(PHONE).put("addresses", new JSONArray(ADDRESS));
        open.findViewById(R.id.tvaddaddress).performClick();
        AddressListActivity pick = launch(AddressListActivity.class, next(open, AddressListActivity.class));
        ListView addresses = (ListView) pick.findViewById(R.id.listview);
        waitFor(() -> addresses.getAdapter().getCount() == 1);
        addresses.performItemClick(null, 0, 0);
        assertTrue(pick.isFinishing());
        // The picker's result is delivered back to the form by hand, which fills the four receiver
        // fields.
        shadowOf(open).receiveResult(new Intent(open, AddressListActivity.class), 0, shadowOf(pick).getResultIntent());
        assertEquals("Wang 13900000000 1 Main Rd 100000", text(open, R.id.name) + " " + text(open, R.id.phone) + " "
                + text(open, R.id.address) + " " + text(open, R.id.postcode));
        // With a title and an address the request is sent and the form finishes. The first invoice
        // on the server holds the title, the receiver and the amount; the replace trims 450.0 to
        // 450.
        open.findViewById(R.id.btngetinvoice).performClick();
        waitFor(open::isFinishing);
        JSONObject invoice = server.account(PHONE).getJSONArray("invoices").getJSONObject(0);
        assertEquals("Example Ltd/Wang/450", invoice.getString("invoiceTitle") + "/" + invoice.getString("reName") + "/"
                + invoice.getString("invoiceMoney").replace(".0", ""));
        // The title is kept in preferences, and the last step shows it prefilling a new form.
        assertEquals("Example Ltd", pref("invoicetitle"));
        unlogged(OpenInvoiceActivity.class, PHONE, pref("code"), "Main Rd");
        // Returning the form's result to the bills screen clears the selection, shown as 0.0 until
        // a tap formats it again.
        shadowOf(a).receiveResult(ask, 0, shadowOf(open).getResultIntent());
        assertEquals("0.0", text(a, R.id.textmoney));
        String pending = context.getString(R.string.auditinvoice);
        // After a reload both invoiced bills show the pending text, while bill 1 stays without an
        // invoice.
        waitFor(() -> pending.equals(row(0, R.id.tvstate)) && pending.equals(row(2, R.id.tvstate)));
        assertEquals(context.getString(R.string.noinvoice), row(1, R.id.tvstate));
        // On the server, bill 2 now points to the new invoice and has state 1.
        assertEquals(invoice.getString("invoiceId") + "/1", bill(2, "listinvoiceId") + "/" + bill(2, "listinvoiceState"));
        // A bill already under an invoice cannot be picked: the tap shows a toast and the total
        // stays at zero, now shown with two decimals.
        tap(0);
        assertEquals(context.getString(R.string.noopen_invoice), toast());
        assertEquals("0.00", text(a, R.id.textmoney));
        assertEquals("Example Ltd", text(launch(OpenInvoiceActivity.class, ask), R.id.etinvoicetitle));
    }

    // sets a date of the search dialog: today, or this day of January 2017
    private void date(AlertDialog d, int id, int day) {
        // Each tap opens a date picker as the latest dialog; only a positive day changes its date
        // before it is confirmed.
        d.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (day > 0) {
            picker.updateDate(2017, Calendar.JANUARY, day);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed date reach the search dialog's field.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Requires exactly one bill left by the search and compares its amount and state text, joined
     * by a space.
     */
    private void found(String moneyAndState) {
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(moneyAndState, row(0, R.id.tvmoney) + " " + row(0, R.id.tvstate));
    }

    @Test
    public void searchBillsByStateAndDate() throws Exception {
        // Bill 0 is then marked with invoice state 0 and bill 2 is moved to 5 January 2017,
        // leaving bill 1 on the purchase day.
        buy("cm5", "cm20", "cm5");
        JSONArray bills = server.account(PHONE).getJSONArray("bills");
        bills.getJSONObject(0).put("listinvoiceState", "0");
        bills.getJSONObject(2).put("datetime", "2017-01-05");
        // The purchase day as the server writes it, which the picker's default date must match.
        String today = bills.getJSONObject(1).getString("datetime");
        InvoiceManageActivity a = open(3);
        tap(1); // a pick before the search is dropped by it
        a.findViewById(R.id.search).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str("query_invoice"), shadowOf(d).getTitle().toString());
        d.findViewById(R.id.radioButton3).performClick();
        date(d, R.id.begintime, 0);
        assertEquals(today, text(d, R.id.begintime));
        // A begin date on its own is refused with the nobeginend toast.
        d.findViewById(R.id.sure).performClick();
        assertEquals(str("nobeginend"), toast());
        date(d, R.id.endtime, 5);
        // A begin date (today) after the end date (5 January 2017) is refused with the beginend
        // toast.
        d.findViewById(R.id.sure).performClick();
        assertEquals(str("beginend"), toast());
        // With both dates on 5 January 2017 the search runs and closes the dialog, leaving only
        // bill 2, which shows 100 and no invoice.
        date(d, R.id.begintime, 5);
        d.findViewById(R.id.sure).performClick();
        assertFalse(d.isShowing());
        found("100 " + str("noinvoice"));
        tap(0);
        a.findViewById(R.id.btninvoice).performClick();
        // The pick made before the search was dropped, so only bill 2's id is sent.
        assertEquals(bill(2, "listbillId"), next(a, OpenInvoiceActivity.class).getStringExtra("listbillid"));
        // a new dialog shows "Invoiced" checked and no dates; a date of a dialog left with Back is dropped
        a.findViewById(R.id.search).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        date(d, R.id.begintime, 5);
        d.onBackPressed();
        a.findViewById(R.id.search).performClick();
        // The next dialog searches with its defaults and finds only bill 0, the one marked with
        // state 0.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.sure).performClick();
        found("100 " + str("openinvoice"));
    }

    /**
     * Opens the address form with the given intent, types v[0] to v[3] into the name, phone,
     * address and postcode fields, and taps save. Values past the fourth are ignored.
     */
    private AddModifyActivity fill(Intent intent, String... v) {
        AddModifyActivity f = launch(AddModifyActivity.class, intent);
        int[] ids = {R.id.etname, R.id.etphone, R.id.etaddress, R.id.etpostcode};
        for (int i = 0; i < 4; i++) type(f, ids[i], v[i]);
        f.findViewById(R.id.btnaddress).performClick();
        return f;
    }

    /**
     * Saves a valid form and hands its result back to the list. It then waits until the list has a
     * row at that index showing the name, and checks that the server stored the same name there.
     */
    private void save(AddressListActivity a, Intent form, int row, String name, String... v) throws Exception {
        AddModifyActivity f = fill(form, v);
        assertTrue(f.isFinishing());
        shadowOf(a).receiveResult(form, 0, shadowOf(f).getResultIntent());
        waitFor(() -> list.getAdapter().getCount() > row && name.equals(row(row, R.id.tvname)));
        answered();
        assertEquals(name, server.account(PHONE).getJSONArray("addresses").getJSONObject(row).getString("listreName"));
    }

    @Test
    public void addressesAddedEditedDeletedAndPicked() throws Exception {
        login(PHONE, PHONE_PWD);
        launch(MenuActivity.class, new Intent().putExtra("buyproduct", 2));
        AddressListActivity a = launch(AddressListActivity.class, null);
        list = (ListView) a.findViewById(R.id.listview);
        a.findViewById(R.id.btnaddinfo).performClick();
        Intent add = next(a, AddModifyActivity.class);
        // Each case breaks one field and names its toast: no name, a 3-digit phone, no address, a
        // 4-digit postcode. The form keeps its add title.
        String[][] wrong = {{"", "13900000000", "1 Main Rd", "100000", "no_name"},
                {"Wang", "139", "1 Main Rd", "100000", "please_input_right_phone"},
                {"Wang", "13900000000", "", "100000", "no_address"}, {"Wang", "13900000000", "1 Main Rd", "1000", "no_code"}};
        for (String[] w : wrong) {
            AddModifyActivity f = fill(add, w);
            assertEquals(str("add_readdress"), text(f, R.id.common_tittle));
            assertEquals(str(w[4]), toast());
        }
        save(a, add, 0, "Wang", "Wang", "13900000000", "1 Main Rd", "100000");
        // The name is typed with a plain comma but shown and stored with a full-width comma.
        save(a, add, 1, "Li，Lei", "Li,Lei", "13700000000", "2 Side St", "200000");
        // The edit link of row 0 sends that row's address as the update extra.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tvupdate).performClick();
        Intent edit = next(a, AddModifyActivity.class);
        assertEquals("Wang", ((Receiver) edit.getSerializableExtra("update")).getName());
        AddModifyActivity e = launch(AddModifyActivity.class, edit);
        assertEquals(str("edit_readdress") + "/Wang/100000", text(e, R.id.common_tittle) + "/" + text(e, R.id.etname)
                + "/" + text(e, R.id.etpostcode));
        // Saving an edit replaces row 0 in place, so the list still holds two addresses.
        save(a, edit, 0, "Wang Wu", "Wang Wu", "13900000001", "1 Main Rd", "100000");
        assertEquals(2, list.getAdapter().getCount());
        // The delete dialog for row 1 names its address. Cancel is tried first and keeps the row;
        // Sure then removes it on the server too.
        for (int id : new int[]{R.id.cancle, R.id.sure}) {
            list.getAdapter().getView(1, null, list).findViewById(R.id.tvdel).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(String.format(str("del_dev_folder"), "Li，Lei"), text(d, R.id.tvhint));
            d.findViewById(id).performClick();
            assertFalse(d.isShowing());
        }
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, server.account(PHONE).getJSONArray("addresses").length());
        // Tapping the remaining row finishes the list with that address, carrying the edited
        // phone, as its result.
        list.performItemClick(null, 0, 0);
        assertTrue(a.isFinishing());
        assertEquals("13900000001", ((Receiver) shadowOf(a).getResultIntent().getSerializableExtra("address")).getPhone());
        unlogged(AddressListActivity.class, PHONE, pref("code"), "13900000001", "Main Rd");
    }
}
