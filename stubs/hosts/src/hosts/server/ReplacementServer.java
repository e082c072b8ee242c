// Replacement of the app's server, for runs and tests on this machine: the httpAdapter functions, the products
// page, the APK download, the IP lookup and the HMIs' reports. State is held in memory, seeded from
// stubs/hosts/data/server-data.json.
package hosts.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ReplacementServer {
    public static final String DATA = "stubs/hosts/data/server-data.json";
    static final String[] KEYS = {"YOUR_DES_KEY", "DES_KEY_PLACEHOLDER"};
    static final String ELSEWHERE = "账号已在其他地方登入,";
    // functions that work on an existing account
    static final List<String> ACCOUNT_FUNCTIONS = Arrays.asList("40961", "40965", "40966", "40970", "40971", "40972",
            "40976", "40977", "40979", "40980", "40981", "40982", "40983", "40984", "45061");

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, String> sentCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int seq = 1000;

    public ReplacementServer(int port) throws IOException, JSONException {
        this(port, DATA);
    }

    public ReplacementServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer s = new ReplacementServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DATA);
        s.start();
        System.out.println("ReplacementServer listening on 127.0.0.1:" + s.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // the whole live state (accounts, machines, onSale, updates, messages, apk)
    public JSONObject data() {
        return data;
    }

    // the live record of an account (with its devices, folders, products, bills, invoices, addresses), or null
    public synchronized JSONObject account(String name) {
        return accounts().optJSONObject(name);
    }

    // the last verification code sent to this phone or e-mail, or null
    public synchronized String lastCode(String account) {
        return sentCodes.get(account);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        try {
            if (path.endsWith("/httpAdapter")) {
                adapter(ex);
            } else if (path.equals("/mobile/product.jsp")) {
                send(ex, 200, "text/html; charset=UTF-8", productPage(q).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/mobile/find.jsp") || path.equals("/mobile/help.jsp")) {
                // the pages of the Find menu item and of the online help (string resources pelsaria_url, pelsaria_help_url)
                send(ex, 200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><h3>"
                        + (path.contains("find") ? "Find" : "Help") + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/mobile/download.jsp")) {
                download(ex, q);
            } else if (path.equals("/hmi/report")) {
                report(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ipJson.jsp")) {
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                send(ex, 200, "application/json; charset=UTF-8",
                        new JSONObject().put("ip", ip).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void adapter(HttpExchange ex) throws Exception {
        String cipherText = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("data");
        for (String key : KEYS) {
            JSONObject request;
            try {
                request = new JSONObject(new String(des(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(cipherText)),
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                continue; // not this key
            }
            JSONObject msg = request.optJSONObject("msgDetail");
            JSONObject reply = call(request.optString("function"), msg == null ? new JSONObject() : msg);
            String answer = Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key,
                    reply.toString().getBytes(StandardCharsets.UTF_8)));
            send(ex, 200, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 400, "text/plain", "data fits no key".getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject call(String function, JSONObject m) throws Exception {
        String name = m.optString("accountName");
        JSONObject acc = registered(name);
        if (ACCOUNT_FUNCTIONS.contains(function) && acc == null) {
            return fail("用户名不存在");
        }
        if (m.has("code") && acc != null && acc.has("code") && !acc.getString("code").equals(m.optString("code"))) {
            return fail(ELSEWHERE + acc.getString("logintime"));
        }
        switch (function) {
            case "40961":
                return login(acc, m.optString("accountPwd"));
            case "40962":
                return sendCode(m);
            case "40963":
                String sent = sentCodes.get(m.optString("cellPhoneNum"));
                return sent != null && sent.equals(m.optString("verificaCode")) ? ok(new JSONObject()) : fail("验证码错误");
            case "40964":
                return setPassword(name, m.optString("accountPwd"), "0");
            case "40975":
                return m.has("accountPwd") ? setPassword(name, m.optString("accountPwd"), "1") : overseasProfile(name, m);
            case "40978":
                return checkOverseas(m);
            case "40965":
                return ok(new JSONObject(acc, new String[]{"nickname", "sex", "birthday", "accId"}));
            case "40966":
                // a field sent empty (the phone has not loaded the profile yet) keeps the stored one
                for (String k : new String[]{"nickname", "sex", "birthday"}) {
                    if (!m.optString(k).isEmpty()) {
                        acc.put(k, m.getString(k));
                    }
                }
                return ok(new JSONObject());
            case "40977":
                return ok(new JSONObject().put("acnumber", String.valueOf(acc.getInt("points"))));
            case "40976":
                return buy(acc, m.optString("productId"));
            case "45061":
                return bind(acc, m);
            case "40979":
                return folders(acc, m);
            case "40980":
                return deleteFolder(acc, m);
            case "40970":
                return devices(acc, m);
            case "40971":
                removeDevices(acc, split(m.optString("machineCodeList")), null);
                return ok(new JSONObject());
            case "40972":
                return products(acc);
            case "40967":
                return ok(new JSONObject().put("msgInfo", data.getJSONArray("messages")));
            case "40968":
                return updates(m.optJSONArray("devInfo"));
            case "40969":
                return allowUpdates(m);
            case "40985":
                return newestApk(m);
            case "40981":
                return bills(acc, m);
            case "40982":
                return invoice(acc, m);
            case "40983":
                return addresses(acc, m);
            case "40984":
                JSONArray addresses = list(acc, "addresses");
                int i = index(addresses, "listpersonId", m.optString("listpersonId"));
                if (i < 0) {
                    return fail("地址不存在");
                }
                addresses.remove(i);
                return ok(new JSONObject());
            default:
                return fail("未知功能" + function);
        }
    }

    private JSONObject login(JSONObject acc, String pwd) throws JSONException {
        if (!acc.getString("pwd").equals(pwd)) {
            return fail("用户名或密码有误");
        }
        acc.put("code", UUID.randomUUID().toString().replace("-", "")).put("logintime", now());
        return ok(new JSONObject(acc, new String[]{"countrytype", "createtime", "code"}));
    }

    private JSONObject sendCode(JSONObject m) throws JSONException {
        String to = m.optString("cellPhoneNum");
        boolean known = registered(to) != null;
        if ("1".equals(m.optString("operaType")) && known) {
            return fail("手机已注册");
        }
        if ("0".equals(m.optString("operaType")) && !known) {
            return fail("用户名不存在");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        sentCodes.put(to, code);
        // stand-in of the SMS and mail gateway
        System.out.println("[verification code] " + ("1".equals(m.optString("userType")) ? "mail" : "SMS")
                + " to " + to + ": " + code);
        return ok(new JSONObject());
    }

    // register, reset or change: create the account if it is new, else replace the password
    private JSONObject setPassword(String name, String pwd, String countrytype) throws JSONException {
        if (name.isEmpty() || pwd.isEmpty()) {
            return fail("用户名或密码为空");
        }
        JSONObject acc = record(name);
        if (!acc.has("pwd")) {
            acc.put("countrytype", countrytype).put("createtime", now()).put("nickname", name).put("sex", "1")
                    .put("birthday", "").put("accId", String.valueOf(20000 + ++seq)).put("points", 0);
        }
        acc.put("pwd", pwd);
        return ok(new JSONObject());
    }

    private JSONObject overseasProfile(String name, JSONObject m) throws JSONException {
        if (name.isEmpty()) {
            return fail("用户名为空");
        }
        JSONObject acc = record(name);
        if (acc.has("pwd")) {
            return fail("手机已注册");
        }
        for (String k : new String[]{"country", "email", "company", "qusecurity", "ansecurity"}) {
            acc.put(k, m.optString(k));
        }
        return ok(new JSONObject());
    }

    private JSONObject checkOverseas(JSONObject m) throws JSONException {
        JSONObject acc = registered(m.optString("cellPhoneNum"));
        if ("1".equals(m.optString("operaType"))) {
            return acc != null ? fail("手机已注册") : ok(new JSONObject());
        }
        if (acc == null) {
            return fail("用户名不存在");
        }
        for (String k : new String[]{"email", "qusecurity", "ansecurity"}) {
            if (!acc.optString(k).equals(m.optString(k))) {
                return fail("邮箱或密保答案有误");
            }
        }
        return ok(new JSONObject());
    }

    private JSONObject buy(JSONObject acc, String productId) throws JSONException {
        JSONObject p = find(data.getJSONArray("onSale"), "productId", productId);
        if (p == null) {
            return fail("产品不存在");
        }
        int price = p.getInt("productPrice");
        if (acc.getInt("points") < price) {
            return fail("点数不足");
        }
        acc.put("points", acc.getInt("points") - price);
        list(acc, "bills").put(new JSONObject().put("listbillId", "B" + ++seq).put("listinvoiceState", "2")
                .put("datetime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .put("productMoney", p.getString("productPrice")).put("productName", p.getString("productName")));
        list(acc, "products").put(new JSONObject(p, new String[]{"productId", "productName", "productType", "productEnd"})
                .put("Id", "P" + ++seq).put("productCreateDateTime", now()));
        return ok(new JSONObject());
    }

    // bind a bought product to a machine, named by its code (the page sends nameType "code")
    private JSONObject bind(JSONObject acc, JSONObject m) throws JSONException {
        JSONArray products = list(acc, "products");
        JSONObject p = find(products, "Id", m.optString("bindId"));
        if (p == null) {
            return fail("产品不存在");
        }
        String code = m.optString("remarkCode");
        for (int i = 0; i < products.length(); i++) {
            JSONObject o = products.getJSONObject(i);
            if (code.equals(o.optString("machineCode")) && p.getString("productId").equals(o.getString("productId"))) {
                return ok(new JSONObject().put("result", "2").put("code", code)); // already bound
            }
        }
        if (!p.optString("machineCode").isEmpty()) {
            return fail("产品已使用");
        }
        p.put("machineCode", code);
        return ok(new JSONObject().put("result", "1").put("code", code));
    }

    private JSONObject folders(JSONObject acc, JSONObject m) throws JSONException {
        JSONArray folders = list(acc, "folders");
        String id = m.optString("listfileId");
        if (!id.isEmpty()) {
            JSONObject f = find(folders, "fileId", id);
            if (f == null) {
                folders.put(f = new JSONObject().put("fileId", id));
            }
            f.put("fileName", trimComma(m.optString("listfileName")));
        }
        return ok(new JSONObject().put("fileInfo", folders));
    }

    private JSONObject deleteFolder(JSONObject acc, JSONObject m) throws JSONException {
        String id = m.optString("listfileId");
        removeDevices(acc, split(m.optString("machineCodeList")), id);
        JSONArray folders = list(acc, "folders");
        int i = index(folders, "fileId", id);
        if (i >= 0) {
            folders.remove(i);
        }
        return ok(new JSONObject());
    }

    // remove the devices with these codes, and those filed in this folder
    private void removeDevices(JSONObject acc, String[] codes, String fileId) throws JSONException {
        List<String> list = Arrays.asList(codes);
        JSONArray devices = list(acc, "devices");
        for (int i = devices.length() - 1; i >= 0; i--) {
            JSONObject d = devices.getJSONObject(i);
            if (list.contains(d.getString("machineCode")) || (fileId != null && fileId.equals(d.optString("fileId")))) {
                devices.remove(i);
            }
        }
    }

    // store the codes, remarks and folders sent, then list all the account's devices with what the cloud knows of them
    private JSONObject devices(JSONObject acc, JSONObject m) throws JSONException {
        JSONArray devices = list(acc, "devices");
        String[] codes = split(m.optString("machineCodeList"));
        String[] remarks = codes.length == 1 ? new String[]{m.optString("remarks")} : split(m.optString("remarks"));
        String[] files = split(m.optString("fileIdList"));
        for (int i = 0; i < codes.length; i++) {
            JSONObject d = find(devices, "machineCode", codes[i]);
            if (d == null) {
                devices.put(d = new JSONObject().put("machineCode", codes[i]));
            }
            if (i < remarks.length && !remarks[i].isEmpty()) {
                d.put("remark", remarks[i]);
            }
            if (i < files.length && !files[i].isEmpty()) {
                d.put("fileId", files[i]);
            }
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            JSONObject mc = data.getJSONObject("machines").optJSONObject(d.getString("machineCode").toLowerCase());
            if (mc == null) {
                mc = new JSONObject(); // never seen by the cloud: offline, password unknown
            }
            out.put(new JSONObject().put("machineCode", d.getString("machineCode"))
                    .put("userPwd", mc.optString("userPwd")).put("devState", String.valueOf(mc.optInt("devState")))
                    .put("countryType", acc.getString("countrytype")).put("devModel", mc.optString("devModel"))
                    .put("devIp", mc.optString("devIp")).put("upnpport", mc.optString("upnpport"))
                    .put("imageList", mc.optString("imageList")).put("lcd", mc.opt("lcd"))
                    .put("fileId", d.opt("fileId")).put("remark", d.opt("remark")));
        }
        return ok(new JSONObject().put("devInfo", out));
    }

    // an HMI reports its code, password, model, screen and LAN address, online (devState 1) or, once closed, offline
    private void report(Map<String, String> f) throws JSONException {
        JSONObject machines = data.getJSONObject("machines");
        String code = f.get("machineCode").toLowerCase();
        JSONObject mc = machines.optJSONObject(code);
        if (mc == null) {
            machines.put(code, mc = new JSONObject());
        }
        for (String k : new String[]{"userPwd", "devModel", "lcd", "devIp"}) {
            mc.put(k, f.get(k));
        }
        mc.put("devState", Integer.parseInt(f.get("devState")));
    }

    private JSONObject products(JSONObject acc) throws JSONException {
        JSONArray products = list(acc, "products");
        if (products.length() == 0) {
            return fail("系统时间" + now());
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            out.put(new JSONObject(products.getJSONObject(i).toString()).put("dateTime", now()));
        }
        return ok(new JSONObject().put("productInfo", out));
    }

    // updates are listed per machine code, else per model; machines without any are left out
    private JSONObject updates(JSONArray devInfo) throws JSONException {
        JSONObject all = data.getJSONObject("updates");
        JSONObject out = new JSONObject();
        for (int i = 0; devInfo != null && i < devInfo.length(); i++) {
            JSONObject d = devInfo.getJSONObject(i);
            JSONObject u = all.optJSONObject(d.optString("machineCode").toLowerCase());
            if (u == null) {
                u = all.optJSONObject(d.optString("devModel"));
            }
            if (u != null && u.getJSONArray("imageInfo").length() + u.getJSONArray("projectInfo").length() > 0) {
                out.put(d.getString("machineCode"), u);
            }
        }
        return ok(out);
    }

    // set the allow flag of every update holding one of the image or project ids sent
    private JSONObject allowUpdates(JSONObject m) throws JSONException {
        JSONArray ids = m.optJSONArray("imageAndProject");
        JSONObject all = data.getJSONObject("updates");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.getJSONObject(i).optString("uId");
            for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
                JSONObject u = all.getJSONObject(it.next());
                if (find(u.getJSONArray("imageInfo"), "imageId", id) != null
                        || find(u.getJSONArray("projectInfo"), "projectId", id) != null) {
                    u.put("isAllow", m.optInt("isAllow"));
                }
            }
        }
        return ok(new JSONObject());
    }

    private JSONObject newestApk(JSONObject m) throws JSONException {
        JSONObject apk = data.getJSONObject("apk").optJSONObject(m.optString("apktype", "0"));
        JSONObject out = new JSONObject();
        if (apk != null && compareVersions(apk.getString("apkversion"), m.optString("apkVersion")) > 0) {
            out.put("apkname", apk.getString("apkname")).put("apkversion", apk.getString("apkversion"));
        }
        return ok(out);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p - q;
            }
        }
        return 0;
    }

    private void download(HttpExchange ex, Map<String, String> q) throws Exception {
        JSONObject apk = data.getJSONObject("apk").optJSONObject(String.valueOf(q.get("apktype")));
        if (apk == null || !apk.getString("apkname").equals(q.get("apkname"))) {
            send(ex, 404, "text/plain", "no such apk".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // stand-in bytes of the APK: its name repeated over 64 KB
        byte[] name = apk.getString("apkname").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[64 * 1024];
        for (int i = 0; i < body.length; i++) {
            body[i] = name[i % name.length];
        }
        send(ex, 200, "application/vnd.android.package-archive", body);
    }

    // the bills' invoice ids and states as the app sends them, then all the account's bills
    private JSONObject bills(JSONObject acc, JSONObject m) throws JSONException {
        JSONArray bills = list(acc, "bills");
        String[] ids = split(m.optString("listbillId"));
        String[] invoices = split(m.optString("listinvoiceId"));
        String[] states = split(m.optString("listinvoiceState"));
        for (int i = 0; i < ids.length; i++) {
            JSONObject b = find(bills, "listbillId", ids[i]);
            if (b != null && i < invoices.length) {
                b.put("listinvoiceId", invoices[i]);
            }
            if (b != null && i < states.length) {
                b.put("listinvoiceState", states[i]);
            }
        }
        return ok(new JSONObject().put("billInfo", bills));
    }

    private JSONObject invoice(JSONObject acc, JSONObject m) throws JSONException {
        JSONArray bills = list(acc, "bills");
        String[] ids = split(m.optString("listbillid"));
        if (ids.length == 0) {
            return fail("未选择账单");
        }
        for (String id : ids) {
            JSONObject b = find(bills, "listbillId", id);
            if (b == null || !"2".equals(b.optString("listinvoiceState"))) {
                return fail("账单不可开票");
            }
        }
        String invoiceId = "I" + ++seq;
        for (String id : ids) {
            find(bills, "listbillId", id).put("listinvoiceId", invoiceId).put("listinvoiceState", "1");
        }
        list(acc, "invoices").put(new JSONObject(m, new String[]{"invoiceTitle", "invoiceMoney", "reName", "rePhone",
                "rePostcode", "reAddress", "listbillid"}).put("invoiceId", invoiceId));
        return ok(invoiceId);
    }

    private JSONObject addresses(JSONObject acc, JSONObject m) throws JSONException {
        JSONArray addresses = list(acc, "addresses");
        String id = m.optString("listpersonId");
        if (!id.isEmpty()) {
            JSONObject a = find(addresses, "listpersonId", id);
            if (a == null) {
                addresses.put(a = new JSONObject().put("listpersonId", id));
            }
            for (String k : new String[]{"listreName", "listrePhone", "listrePostcode", "listreAddress"}) {
                a.put(k, m.optString(k));
            }
        }
        return ok(new JSONObject().put("personInfo", addresses));
    }

    // products on sale for the trade asked, then the account's products with one bind button per device
    private String productPage(Map<String, String> q) throws JSONException {
        String trade = q.get("trade");
        StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>产品</title></head><body>\n<h3>产品</h3>\n");
        JSONArray onSale = data.getJSONArray("onSale");
        for (int i = 0; i < onSale.length(); i++) {
            JSONObject p = onSale.getJSONObject(i);
            if (trade == null || trade.equals(p.optString("trade"))) {
                h.append("<p>").append(html(p.getString("productName"))).append(" ").append(p.getString("productPrice"))
                        .append(" <button onclick=\"").append(html("myObj.buyProduct(" + js(p.getString("productId"))
                        + "," + js(p.getString("productName")) + "," + js(p.getString("productPrice")) + ")"))
                        .append("\">购买</button></p>\n");
            }
        }
        JSONObject acc = account(String.valueOf(q.get("accountName")));
        if (acc != null) {
            h.append("<h3>已购产品</h3>\n");
            JSONArray products = list(acc, "products");
            JSONArray devices = list(acc, "devices");
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                String bound = p.optString("machineCode");
                h.append("<p>").append(html(p.getString("productName"))).append(" ")
                        .append(p.getString("productCreateDateTime")).append(" ");
                if (!bound.isEmpty()) {
                    h.append(bindButton(p, bound, "已绑定 " + bound));
                }
                for (int j = 0; bound.isEmpty() && j < devices.length(); j++) {
                    JSONObject d = devices.getJSONObject(j);
                    String remark = d.optString("remark");
                    String code = d.getString("machineCode");
                    h.append(bindButton(p, code, "绑定 " + (remark.isEmpty() ? code : remark)));
                }
                h.append("</p>\n");
            }
        }
        return h.append("</body></html>\n").toString();
    }

    // the button passes the machine code (nameType "code"); the device's name is only its label
    private static String bindButton(JSONObject p, String code, String label) throws JSONException {
        return "<button onclick=\"" + html("myObj.bindMachine(" + js(p.getString("Id")) + "," + js(p.getString("productName"))
                + "," + js(code) + ",'code')") + "\">" + html(label) + "</button> ";
    }

    private static String js(String s) {
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private JSONObject accounts() {
        return data.optJSONObject("accounts");
    }

    // the account of this name, or null while it has no password (an overseas profile not finished yet)
    private JSONObject registered(String name) {
        JSONObject acc = accounts().optJSONObject(name);
        return acc != null && acc.has("pwd") ? acc : null;
    }

    private JSONObject record(String name) throws JSONException {
        JSONObject acc = accounts().optJSONObject(name);
        if (acc == null) {
            accounts().put(name, acc = new JSONObject());
        }
        return acc;
    }

    private static JSONArray list(JSONObject o, String key) throws JSONException {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            o.put(key, a = new JSONArray());
        }
        return a;
    }

    private static int index(JSONArray a, String key, String value) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && value.equals(o.optString(key, null))) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject find(JSONArray a, String key, String value) {
        int i = index(a, key, value);
        return i < 0 ? null : a.optJSONObject(i);
    }

    // a comma list as the app sends it, trailing comma or not
    private static String[] split(String list) {
        return list.isEmpty() ? new String[0] : list.split(",");
    }

    private static String trimComma(String s) {
        return s.endsWith(",") ? s.substring(0, s.length() - 1) : s;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JSONObject ok(Object detail) throws JSONException {
        return new JSONObject().put("function", "1").put("msgDetail", detail);
    }

    private static JSONObject fail(String info) throws JSONException {
        return new JSONObject().put("function", "0").put("msgDetail", new JSONObject().put("resultInfor", info));
    }

    private static byte[] des(int mode, String key, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
        return c.doFinal(in);
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
