/*
 * Shows the shipping addresses stored in the shared local database MenuActivity.db as a list, and
 * keeps that table in step with a remote service. On creation the list is filled from the database
 * and a sync request of type 226 is sent; the reply to that request replaces the whole table.
 * Adding or editing goes through AddModifyActivity, and when it returns a Receiver the same
 * request is sent as type 227 carrying that entry, and its reply is merged row by row. Deleting
 * asks for confirmation first, then removes the row locally only after the server reports success,
 * and tapping a row returns that Receiver to the caller.
 */
package com.pelsaria.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.adapter.ReceiveAdapter;
import com.pelsaria.bean.Receiver;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's Callback so the update and delete views inside each row report back
 * through click().
 */
public class AddressListActivity extends BaseActivity implements ReceiveAdapter.Callback{
    private Button btnadd;
    private ListView listview;
    /**
     * Backing list handed to each new adapter; it is cleared and refilled from the database on
     * every refresh, so list positions match the rows shown.
     */
    private ArrayList<Receiver> receiverList;
    private ReceiveAdapter adapter;
    private Context context;
    /**
     * re is the row last acted on through click(); resultre is the Receiver returned by
     * AddModifyActivity and is read by getReceiver only when type is 227.
     */
    private Receiver re, resultre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresslist);
        initView();
        addLisener();
    }

    private void initView() {
        setTittle(getString(R.string.shipping_address));
        // context must be set before updateView runs, because getReceiver reads the stored phone
        // number through it.
        context = this;

        btnadd = (Button) findViewById(R.id.btnaddinfo);
        listview = (ListView) findViewById(R.id.listview);
        receiverList = new ArrayList<>();
        updateView();
    }

    /**
     * Reloads the list from the database and then asks the server for the full address list as
     * type 226. If MenuActivity.db is null the list stays empty and no adapter is set, but the
     * request is still sent.
     */
    private void updateView() {
       try {
           receiverList.clear();
           if (MenuActivity.db != null) {
               // The null check covers findAll giving back no list, so an empty table leaves
               // receiverList empty instead of failing.
               ArrayList<Receiver> receivers = (ArrayList<Receiver>) MenuActivity.db.findAll(Receiver.class);
               if (receivers != null) {
                   receiverList.addAll(receivers);
               }

               // A fresh adapter is built on each refresh and is given this activity as its
               // Callback.
               adapter = new ReceiveAdapter(this, R.layout.activity_receiveinfo, receiverList, this);
               listview.setAdapter(adapter);
           }
           getReceiver(226);

       } catch (DbException e) {
           e.printStackTrace();
       }
    }

    /**
     * 不请求
     */
    private void updateNoReqest() {
        // Does the same local reload as updateView but sends no request. The reply handlers call
        // this method; calling updateView there instead would send another type 226 request from
        // inside its own reply.
        try {
            receiverList.clear();
            if (MenuActivity.db != null) {
                ArrayList<Receiver> receivers = (ArrayList<Receiver>) MenuActivity.db.findAll(Receiver.class);
                if (receivers != null) {
                    receiverList.addAll(receivers);
                }

                adapter = new ReceiveAdapter(this, R.layout.activity_receiveinfo, receiverList, this);
                listview.setAdapter(adapter);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void addLisener() {
        // The add button is routed to onClick below, which BaseActivity declares as the
        // View.OnClickListener.
        btnadd.setOnClickListener(this);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Bundle bundle = new Bundle();
                // position indexes receiverList directly, which holds because the adapter is built
                // over that same list.
                bundle.putSerializable("address", receiverList.get(position));
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // Hands the chosen Receiver back under the key "address" with result code 0, then
                // closes the screen.
                setResult(0, intent);

                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the add button is handled here: AddModifyActivity is opened with no extras and
        // request code 0, so its reply lands in onActivityResult.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnaddinfo://添加地址
                Intent intent = new Intent(this, AddModifyActivity.class);
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    public void click(View v) {
        // Row buttons carry their list position as a tag; the cast expects the adapter to have
        // stored an Integer there. The entry at that position is kept in re for the delete dialog.
        int position = (int) v.getTag();
        re = receiverList.get(position);
        switch (v.getId()) {
            case R.id.tvupdate://更新
                Bundle bundle = new Bundle();
                // The entry is passed under "update". The request code is 0, the same as for
                // adding, so both kinds of reply return through the same path.
                bundle.putSerializable("update", re);

                Intent intent = new Intent(this, AddModifyActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.tvdel://删除
                View layout = getLayoutInflater().inflate(R.layout.dialog_hint, null);
                // The dialog uses a custom layout whose own sure and cancel views close it; only
                // sure goes on to the delete request.
                final AlertDialog ReAlert = new AlertDialog.Builder(context).setView(layout)
                        .create();
                ReAlert.setTitle(getString(R.string.warm_pro));
                TextView tv = (TextView) layout.findViewById(R.id.tvhint);
                // The confirmation text fills the row's name into a format string resource.
                tv.setText(String.format(getString(R.string.del_dev_folder), re.getName()));
                layout.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReAlert.dismiss();
                        // re is read when sure is tapped, not when the dialog opened; delReceive
                        // copies it before the network call.
                        delReceive(re.getId());
                    }
                });
                layout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReAlert.dismiss();
                    }
                });
                ReAlert.show();
                break;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any reply with data for request code 0 is handled the same way, whether it comes from
        // adding or editing and whatever its resultCode. The returned entry is synced as type 227,
        // so the reply is merged instead of replacing the table.
        if (requestCode == 0 && data != null) {
            resultre = (Receiver) data.getExtras().getSerializable("receiver");
            getReceiver(227);
        }
    }

    /**
     * 数据共享
     */
    private void getReceiver(final int type) {
        // Nothing is sent and no message is shown when no phone number is stored.
        final String phone_num = LocalInfoUtil.getValueFromSP(context, "pelsaria", "phone_num");
        if (!TextUtils.isEmpty(phone_num)) {
            String id = null;
            String name = null;
            String phone = null;
            String postcode = null;
            String address = null;
            // Only type 227 fills the five entry fields from resultre; for type 226, or when
            // resultre is null, they stay null.
            if (type == 227) {
                if (resultre != null) {
                    id = resultre.getId();
                    name = resultre.getName();
                    phone = resultre.getPhone();
                    postcode = resultre.getPostcode();
                    address = resultre.getAddress();
                }
            }
            try {
                JSONObject jsonUser = new JSONObject();
                // JSONObject.put with a null value leaves that key out. For type 226, therefore,
                // only accountName and code reach the server.
                jsonUser.put("accountName", phone_num);
                jsonUser.put("listpersonId", id);
                jsonUser.put("listreName", name);
                jsonUser.put("listrePhone", phone);
                jsonUser.put("listrePostcode", postcode);
                jsonUser.put("listreAddress", address);
                // code is read from preferences on every call. One place that stores it is
                // BaseActivity.doLogin after a successful login.
                jsonUser.put("code", LocalInfoUtil.getValueFromSP(this, "pelsaria", "code"));


                // The request is wrapped twice. msgDetail and a function code form the inner
                // object, which is encrypted as a string with DesUtil and posted as the single
                // field "data".
                JSONObject requestParam = new JSONObject();
                requestParam.put("msgDetail", jsonUser);
                requestParam.put("function", "40983");

                Log.e(AddressListActivity.class.getName(), "getReceiver()提交的表单是" + requestParam.optString("function"));
                JSONObject paramsPost = new JSONObject();
                paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));

                OkHttpUtil.postAsyn("http://app-cloud.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // A network failure only shows a toast; the list keeps whatever the
                        // database already held.
                        Toast.makeText(getApplicationContext(), getString(R.string.net_connection_failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(AddressListActivity.class.getName(), "getReceiver() onResponse 返回的加密数据：" + response);
                        try {
                            // The reply is decrypted with the same key before parsing. Any failure
                            // in decrypting, parsing or saving falls to the catch blocks below,
                            // which only print the trace.
                            JSONObject result = new JSONObject(DesUtil.decrypt(response, "YOUR_DES_KEY"));

                            Log.e(AddressListActivity.class.getName(), "getReceiver() onResponse 返回的解密数据：" + result.optString("function"));
                            // Success is judged by the reply's function code ending in 1; a code
                            // ending in any other digit goes to the else branch.
                            if (result.getString("function").endsWith("1")) {//flag运行成功
                                JSONArray ja = result.getJSONObject("msgDetail").getJSONArray("personInfo");
                                // An empty personInfo array changes nothing in the database, even
                                // for type 226, but the list is still reloaded below.
                                if (ja.length() > 0) {
                                    if (type == 226) {
                                        // Type 226 treats the reply as the full list: the table is
                                        // emptied and every returned entry is saved, so entries
                                        // missing from the reply disappear locally.
                                        ArrayList<Receiver> receivers = (ArrayList<Receiver>) MenuActivity.db.findAll(Receiver.class);
                                        if (receivers != null) {
                                            MenuActivity.db.deleteAll(Receiver.class);
                                        }
                                        for (int i = 0; i < ja.length(); i++) {
                                            Receiver re = new Receiver();
                                            re.setId(ja.getJSONObject(i).getString("listpersonId"));
                                            re.setName(ja.getJSONObject(i).getString("listreName"));
                                            re.setPhone(ja.getJSONObject(i).getString("listrePhone"));
                                            re.setPostcode(ja.getJSONObject(i).getString("listrePostcode"));
                                            re.setAddress(ja.getJSONObject(i).getString("listreAddress"));
                                            MenuActivity.db.save(re);
                                        }
                                    } else {
                                        for (int i = 0; i < ja.length(); i++) {
                                            // Type 227 merges instead. Each entry is looked up by
                                            // id; a found row has its four text fields overwritten
                                            // and updated, while an unknown id is inserted. Local
                                            // rows absent from the reply are kept.
                                            Receiver receiver = MenuActivity.db.findFirst(Selector.from(Receiver.class).
                                                    where("id", "=", ja.getJSONObject(i).getString("listpersonId")));
                                            if (receiver != null) {
                                                receiver.setName(ja.getJSONObject(i).getString("listreName"));
                                                receiver.setPhone(ja.getJSONObject(i).getString("listrePhone"));
                                                receiver.setPostcode(ja.getJSONObject(i).getString("listrePostcode"));
                                                receiver.setAddress(ja.getJSONObject(i).getString("listreAddress"));
                                                MenuActivity.db.update(receiver);
                                            } else {
                                                Receiver re = new Receiver();
                                                re.setId(ja.getJSONObject(i).getString("listpersonId"));
                                                re.setName(ja.getJSONObject(i).getString("listreName"));
                                                re.setPhone(ja.getJSONObject(i).getString("listrePhone"));
                                                re.setPostcode(ja.getJSONObject(i).getString("listrePostcode"));
                                                re.setAddress(ja.getJSONObject(i).getString("listreAddress"));
                                                MenuActivity.db.save(re);
                                            }
                                        }
                                    }
                                }
                                updateNoReqest();
                            } else {
                                // On failure resultInfor is searched for a fixed marker text; only
                                // that case opens the logout dialog, and other failures show
                                // nothing.
                                String resultInfor = result.getJSONObject("msgDetail").getString("resultInfor");
                                if (resultInfor.indexOf("账号已在其他地方登入") != -1) {
                                    // The text after the first comma goes to loginOut. For
                                    // example, a resultInfor of "A,B,C" splits into A, B and C,
                                    // and B is used. A marked message with no comma throws an
                                    // index exception, which the catch below prints.
                                    String logintime = result.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
                                    loginOut(logintime);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, paramsPost);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a delete request for the given id. On a success reply it removes the entry from the
     * local table and reloads the list; on a network error it only shows a toast and the row
     * stays.
     */
    private void delReceive(final String id) {
        final Receiver del = re; // re may change before the reply
        final String phone_num = LocalInfoUtil.getValueFromSP(context, "pelsaria", "phone_num");
        if (!TextUtils.isEmpty(phone_num)) {
            try {
                JSONObject jsonUser = new JSONObject();
                // Only the id, account and stored code are sent, under a different function code
                // from the sync request.
                jsonUser.put("listpersonId", id);
                jsonUser.put("accountName", phone_num);
                jsonUser.put("code", LocalInfoUtil.getValueFromSP(this, "pelsaria", "code"));


                JSONObject requestParam = new JSONObject();
                requestParam.put("msgDetail", jsonUser);
                requestParam.put("function", "40984");

                Log.e(AddressListActivity.class.getName(), "delReceive()提交的表单是" + requestParam.optString("function"));
                JSONObject paramsPost = new JSONObject();
                paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));

                OkHttpUtil.postAsyn("http://app-cloud.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Toast.makeText(context, getString(R.string.delet_device_fail), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.e(AddressListActivity.class.getName(), "delReceive() onResponse 返回的加密数据：" + response);
                        try {
                            JSONObject result = new JSONObject(DesUtil.decrypt(response, "YOUR_DES_KEY"));
                            Log.e(AddressListActivity.class.getName(), "delReceive() onResponse 返回的解密数据：" + result.toString());
                            if (result.getString("function").endsWith("1")) {//flag运行成功
                                // The local row is deleted only after the server confirms, so a
                                // failed or unparsable reply leaves the row shown.
                                MenuActivity.db.delete(del);
                                updateNoReqest();
                            } else {
                                // This is the same logout check as in getReceiver's reply,
                                // including the split on the first comma.
                                String resultInfor = result.getJSONObject("msgDetail").getString("resultInfor");
                                if (resultInfor.indexOf("账号已在其他地方登入") != -1) {
                                    String logintime = result.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
                                    loginOut(logintime);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, paramsPost);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
