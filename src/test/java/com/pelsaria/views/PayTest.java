/*
 * Covers topping up points and paying an order: the points dialog, the order screen and the
 * pay-result screen that sends the user on. recharge works on the latest dialog and returns the
 * order intent it starts. pay sets the static result code on WXApiImpl before launching the order,
 * runs the result screen from the intent the order started, and returns what that screen starts
 * next. Tests chain these calls, so each returned intent becomes the next launch.
 */
package com.pelsaria.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.fragments.MyCenterFragment;
import com.pelsaria.fragments.ProducesFragment;
import com.pelsaria.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXApiImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTest {

    // the points dialog refuses wrong amounts, then opens the order for a right one
    private Intent recharge(Activity from, String points) {
        // The dialog is prefilled with the account's phone. Empty, 0 and 05 are each refused with
        // input_point while the dialog stays open; toasts are reset so each check sees a fresh
        // toast.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(PHONE, text(d, R.id.etcode));
        EditText etnum = (EditText) d.findViewById(R.id.etnum);
        for (String wrong : new String[]{"", "0", "05"}) {
            ShadowToast.reset();
            etnum.setText(wrong);
            d.findViewById(R.id.recharge).performClick();
            assertEquals(context.getString(R.string.input_point), toast());
            assertTrue(d.isShowing());
        }
        // A valid amount closes the dialog and opens the order, with the amount as its point
        // extra.
        etnum.setText(points);
        d.findViewById(R.id.recharge).performClick();
        assertFalse(d.isShowing());
        Intent order = next(from, PayOrderActivity.class);
        assertEquals(points, order.getStringExtra("point"));
        return order;
    }

    // pays the order with the stand-in answering this code; returns what the pay result opens
    private Intent pay(Intent order, int code, int message) {
        // The static code is set before the order is launched and stays set after this call
        // returns.
        WXApiImpl.errCode = code;
        ShadowToast.reset();
        PayOrderActivity p = launch(PayOrderActivity.class, order);
        String point = order.getStringExtra("point");
        // An order reopened by the result screen has no point extra and shows an empty amount.
        assertEquals(point == null ? "" : point, text(p, R.id.order_point));
        p.findViewById(R.id.order_pay).performClick();
        // Paying leaves the order open. The result screen finishes at once and shows message as a
        // toast, or nothing when message is 0.
        assertFalse(p.isFinishing());
        WXPayEntryActivity w = launch(WXPayEntryActivity.class, next(p, WXPayEntryActivity.class));
        assertTrue(w.isFinishing());
        assertEquals(message == 0 ? null : context.getString(message), toast());
        return next(w);
    }

    @Test
    public void tooFewPointsLeadToAnUnpaidTopUp() throws Exception {
        login(PHONE, PHONE_PWD);
        // 50 points are too few for this product, so payment shows the not-enough hint instead of
        // buying.
        server.account(PHONE).put("points", 50);
        BuyProduct b = launch(BuyProduct.class, new Intent().putExtra("productId", "cm5"));
        b.findViewById(R.id.payment).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.point_no_enough), text(hint, R.id.tvhint));
        hint.findViewById(R.id.sure).performClick();
        assertFalse(hint.isShowing());
        // Confirming the hint opens the points dialog, which accepts 20.5.
        Intent order = recharge(b, "20.5");
        assertFalse(b.isFinishing());
        // The buy screen stays open, and the points are unchanged before any payment.
        assertEquals(50, server.account(PHONE).getInt("points"));
        // Code -1 gives failed_pay and reopens the order without its amount.
        Intent again = pay(order, -1, R.string.failed_pay);
        assertEquals(PayOrderActivity.class.getName(), again.getComponent().getClassName());
        assertNull(again.getStringExtra("point"));
    }

    @Test
    public void topUpFromAccountCentreCancelledThenPaid() throws Exception {
        login(PHONE, PHONE_PWD);
        MenuActivity m = launch(MenuActivity.class, new Intent().putExtra("buyproduct", 2));
        m.getResideMenu().tv.performClick();
        ShadowLooper.idleMainLooper();
        MyCenterFragment centre = (MyCenterFragment) m.getSupportFragmentManager().findFragmentByTag("fragment");
        TextView number = (TextView) centre.getView().findViewById(R.id.acnumber);
        // The points in the account centre load asynchronously; tapping them opens the points
        // dialog.
        waitFor(() -> "0".equals(number.getText().toString()));
        number.performClick();
        // Code -2 gives cancle_pay and returns to the order. Paying that order with code 0 shows
        // no toast and starts the menu with wechatpoints at 0, which opens the products page.
        Intent again = pay(recharge(m, "12"), -2, R.string.cancle_pay);
        assertEquals(PayOrderActivity.class.getName(), again.getComponent().getClassName());
        Intent paid = pay(again, 0, 0);
        assertEquals(0, paid.getIntExtra("wechatpoints", -1));
        MenuActivity shop = launch(MenuActivity.class, paid);
        ShadowLooper.idleMainLooper();
        assertTrue(shop.getSupportFragmentManager().findFragmentByTag("fragment") instanceof ProducesFragment);
    }

    @Test
    public void unpaidOrderComesBackWithItsAmount() throws Exception {
        PayOrderActivity p = launch(PayOrderActivity.class, new Intent().putExtra("point", "12"));
        p.findViewById(R.id.order_pay).performClick();
        assertFalse(p.isFinishing());
        // The result screen's next intent goes back to the order screen.
        next(launch(WXPayEntryActivity.class, next(p)), PayOrderActivity.class);
        // the start brings this open order to the front
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, context.getPackageManager()
                .getActivityInfo(new ComponentName(context, PayOrderActivity.class), 0).launchMode);
        // Because of that launch mode, the order screen already open keeps the amount it was
        // launched with.
        assertEquals("12", text(p, R.id.order_point));
    }
}
