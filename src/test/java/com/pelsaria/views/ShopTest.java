/*
 * Tests the products web page shown inside MenuActivity. shop() reopens the menu on that page and
 * records the URL it loaded. calls() downloads that page and pulls the arguments out of its myObj
 * calls. call() replays one of those calls on the Java object the WebView exposes, then returns
 * the intent it started. Purchases are then completed on BuyProduct and bindings on
 * BindCodeMachine, and the server's points, bills and devices are checked after each step.
 */
package com.pelsaria.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelsaria.AppTest;
import com.pelsaria.R;
import com.pelsaria.fragments.ProducesFragment;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class ShopTest extends AppTest {

    /**
     * Both fields are set by shop() and read by call(), so every test runs shop() first.
     */
    private MenuActivity menu;
    private WebView web;

    // the menu as BuyProduct reopens it: on the products page
    private String shop() {
        menu = launch(MenuActivity.class, new Intent().putExtra("buyproduct", 2));
        // Idling lets the fragment transaction run, so the fragment tagged "fragment" and its
        // WebView exist.
        ShadowLooper.idleMainLooper();
        ProducesFragment f = (ProducesFragment) menu.getSupportFragmentManager().findFragmentByTag("fragment");
        web = (WebView) f.getView().findViewById(R.id.webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    // the arguments of the page's myObj.<name>(...) calls
    private List<String[]> calls(String url, String name) throws Exception {
        // Fetches the loaded page's HTML itself, because the WebView does not run its script under
        // Robolectric.
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The lazy group stops at the first "')", and splitting on "','" turns myObj.f('a','b')
        // into {"a","b"}. This reads single-quoted string arguments only.
        Matcher m = Pattern.compile("myObj\\." + name + "\\('(.*?)'\\)").matcher(page);
        List<String[]> out = new ArrayList<>();
        while (m.find()) out.add(m.group(1).split("','"));
        return out;
    }

    private Intent call(String name, String[] args) throws Exception {
        Object js = shadowOf(web).getJavascriptInterface("myObj");
        // Invokes every public method with that name that carries @JavascriptInterface, passing
        // the strings as separate arguments; when nothing matches, nothing runs and next simply
        // returns whatever the menu last started.
        for (Method f : js.getClass().getMethods()) {
            if (f.getName().equals(name) && f.isAnnotationPresent(JavascriptInterface.class)) {
                f.invoke(js, (Object[]) args);
            }
        }
        return next(menu);
    }

    private BuyProduct buy(Intent intent, String points) throws Exception {
        BuyProduct b = launch(BuyProduct.class, intent);
        // The points shown on screen arrive from the server later, so the payment click waits
        // until they equal the expected value.
        waitFor(() -> text(b, R.id.tvnumber).equals(points));
        b.findViewById(R.id.payment).performClick();
        return b;
    }

    @Test
    public void productsPageBuysEachProductWithPoints() throws Exception {
        login(PHONE, PHONE_PWD);
        server.account(PHONE).put("points", 500);
        String url = shop();
        // The page is requested for the logged-in account with accessType=0 and trade=1, plus a
        // numeric time value.
        assertTrue(url, url.matches("http://server\\.example/mobile/product\\.jsp\\?accountName=" + PHONE
                + "&accessType=0&trade=1&time=\\d+"));
        List<String[]> sale = calls(url, "buyProduct");
        assertEquals(2, sale.size());
        // Each row holds the product id, its price, the points before and the points after: 500 -
        // 100 = 400, then 400 - 350 = 50.
        String[][] want = {{"cm5", "100", "500", "400"}, {"cm20", "350", "400", "50"}};
        for (int i = 0; i < want.length; i++) {
            Intent intent = call("buyProduct", sale.get(i));
            assertEquals(BuyProduct.class.getName(), intent.getComponent().getClassName());
            assertEquals(want[i][0], intent.getStringExtra("productId"));
            assertEquals(want[i][1], intent.getStringExtra("productprice"));
            assertEquals(sale.get(i)[1], intent.getStringExtra("productname"));
            BuyProduct b = buy(intent, want[i][2]);
            assertEquals(sale.get(i)[1], text(b, R.id.shopname));
            assertEquals(want[i][1], text(b, R.id.orderprice));
            waitFor(b::isFinishing);
            assertEquals(context.getString(R.string.purchase_success), toast());
            Intent back = next(b, MenuActivity.class);
            // After a purchase the screen hands back to the menu with buyproduct 2, the same extra
            // that shop() uses.
            assertEquals(2, back.getIntExtra("buyproduct", 0));
            assertEquals(want[i][3], String.valueOf(server.account(PHONE).getInt("points")));
        }
        assertEquals(2, server.account(PHONE).getJSONArray("bills").length());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void overseasPageBuysOnlyWithPointsSetOnTheServer() throws Exception {
        login(MAIL, MAIL_PWD);
        String url = shop();
        // The overseas account gets trade=2 and a single product, cm5e.
        assertTrue(url, url.contains("&trade=2&"));
        List<String[]> sale = calls(url, "buyProduct");
        assertEquals(1, sale.size());
        Intent intent = call("buyProduct", sale.get(0));
        assertEquals("cm5e", intent.getStringExtra("productId"));
        // With 0 points the purchase is refused with ins_points, the screen stays open and no
        // dialog appears.
        BuyProduct none = buy(intent, "0");
        waitFor(() -> context.getString(R.string.ins_points).equals(toast()));
        assertFalse(none.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        server.account(MAIL).put("points", 100);
        waitFor(buy(intent, "100")::isFinishing);
        // Once the server grants 100 points the purchase goes through and leaves 20, so cm5e costs
        // 80.
        assertEquals(20, server.account(MAIL).getInt("points"));
    }

    @Test
    public void bindBoughtProductsByMachineCode() throws Exception {
        login(PHONE, PHONE_PWD);
        server.account(PHONE).put("points", 500);
        String url = shop();
        // Buying cm5 twice takes the points from 500 to 400 and then to 300, so there are two
        // products to bind.
        Intent cm5 = call("buyProduct", calls(url, "buyProduct").get(0));
        waitFor(buy(cm5, "500")::isFinishing);
        waitFor(buy(cm5, "400")::isFinishing);
        // three devices added by hand, all named "HMI"
        server.account(PHONE).put("devices", new JSONArray("[{machineCode:" + G + ",remark:HMI},{machineCode:" + A
                + ",remark:HMI},{machineCode:" + C + ",remark:HMI}]"));
        List<String[]> binds = calls(url, "bindMachine");
        // There are six entries, two bought products times three devices, grouped by product and
        // with devices in list order; picks relies on that order.
        assertEquals(6, binds.size());
        // product 1 to the third, then to the first; product 2 to the third, then to the first
        int[] picks = {2, 0, 5, 3};
        // The expected outcomes are a first bind that succeeds, a product already used on another
        // device, a device that already holds the second product, and a second product that binds
        // to a free device.
        int[] results = {R.string.bind_sucess, R.string.product_used, R.string.already_bound, R.string.bind_sucess};
        String[] codes = {C, null, C, G};
        for (int i = 0; i < 4; i++) {
            String[] args = binds.get(picks[i]);
            // The fourth argument, "code", arrives on the intent as nameType.
            assertEquals("code", args[3]);
            Intent intent = call("bindMachine", args);
            assertEquals(BindCodeMachine.class.getName(), intent.getComponent().getClassName());
            assertEquals(Arrays.asList(args), Arrays.asList(intent.getStringExtra("bindId"),
                    intent.getStringExtra("productName"), intent.getStringExtra("remarkCode"), intent.getStringExtra("nameType")));
            BindCodeMachine b = launch(BindCodeMachine.class, intent);
            // The result text is filled in only after the server answers, so the test waits for it
            // to be non-empty.
            waitFor(() -> text(b, R.id.tvtext).length() > 0);
            assertEquals(context.getString(results[i]), text(b, R.id.tvtext));
            assertEquals(context.getString(R.string.product_name) + args[1], text(b, R.id.tvbindid));
            if (codes[i] != null) {
                assertEquals(context.getString(R.string.Machine_Code) + codes[i], text(b, R.id.tvbindcode));
            }
        }
        // Once both products are bound, the page offers one bindMachine entry per product, with
        // the bound device's code as the third argument.
        List<String[]> bound = calls(url, "bindMachine");
        assertEquals(2, bound.size());
        assertEquals(C, bound.get(0)[2]);
        assertEquals(G, bound.get(1)[2]);
    }
}
