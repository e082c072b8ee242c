/*
 * Lets the user enter an invoice title and pick a delivery address, then asks the server to create
 * an invoice and returns the new invoice id to the caller. The caller must launch it with extras
 * holding a float "money" and a string "listbillid". Picking an address goes through
 * AddressListActivity and comes back in onActivityResult, which fills in receiver. Submission runs
 * check, then getInvocieId, which sends an encrypted JSON request and on success finishes with the
 * invoice id in the result intent.
 */
package com.pelsaria.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.bean.Receiver;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;

import org.json.JSONObject;

public class OpenInvoiceActivity extends BaseActivity {
	private Context context;
	private TextView tvinfo;
	private Receiver receiver;
	private TextView tvname;
	private TextView tvphone;
	private TextView tvaddress;
	private TextView tvpostcode;
	private Button btnopeninvoice;
	private EditText etinvoicetitle;
	private String invocietitle;
	/**
	 * Amount and bill-list id copied from the launching intent and sent unchanged in the request.
	 */
	private Float invoiceMoney;
	private String listbillId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_openinvoice);
		initView();
		addLisener();
	}

	private void initView() {
		setTittle(getString(R.string.opinvoice));
		context = this;
		tvinfo = (TextView) findViewById(R.id.tvaddaddress);
		tvname = (TextView) findViewById(R.id.name);
		tvphone = (TextView) findViewById(R.id.phone);
		tvaddress = (TextView) findViewById(R.id.address);
		tvpostcode = (TextView) findViewById(R.id.postcode);
		btnopeninvoice = (Button) findViewById(R.id.btngetinvoice);
		etinvoicetitle = (EditText) findViewById(R.id.etinvoicetitle);
		// The last submitted title is remembered in preferences and pre-filled, with the cursor
		// placed at its end.
		invocietitle = LocalInfoUtil.getValueFromSP(context, "pelsaria",
				"invoicetitle");
		if (!(invocietitle == null || "".equals(invocietitle))) {
			etinvoicetitle.setText(LocalInfoUtil.getValueFromSP(context,
					"pelsaria", "invoicetitle"));
			etinvoicetitle.setSelection(etinvoicetitle.getText().length());
		}
		Bundle b = getIntent().getExtras();
		invoiceMoney = b.getFloat("money");
		listbillId = b.getString("listbillid");
	}

	private void addLisener() {
		tvinfo.setOnClickListener(this);
		btnopeninvoice.setOnClickListener(this);
	}

	/**
	 * The activity itself is the click listener for both views; BaseActivity's onClick runs first
	 * for any shared handling.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tvaddaddress:
			Intent i = new Intent(this, AddressListActivity.class);
			startActivityForResult(i, 0);
			break;
		case R.id.btngetinvoice:
			String title = etinvoicetitle.getText().toString();
			check(title);
			break;
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 matches the address picker; a null intent (no address picked) keeps the
		// previous receiver.
		if (requestCode == 0 && data != null) {
			Bundle b = data.getExtras();
			receiver = (Receiver) b.getSerializable("address");
			tvname.setText(receiver.getName());
			tvphone.setText(receiver.getPhone());
			tvaddress.setText(receiver.getAddress());
			tvpostcode.setText(receiver.getPostcode());
		}
	}

	/**
	 * 检查列表---》提交开具发票
	 * */
	public void check(String title) {
		if (TextUtils.isEmpty(title)) {
			Toast.makeText(context, getString(R.string.titleinvoice),
					Toast.LENGTH_SHORT).show();
		} else if (title.length() > 30) {
			Toast.makeText(context, getString(R.string.no_characters_title),
					Toast.LENGTH_SHORT).show();
		} else if (receiver == null) {
			Toast.makeText(context, getString(R.string.reinfo),
					Toast.LENGTH_SHORT).show();
		} else {
			LocalInfoUtil
					.saveValue(context, "pelsaria", "invoicetitle", title);
			getInvocieId(title);
		}
	}

	/**
	 * 生成发票Id
	 * */
	public void getInvocieId(String title) {
		String phone = LocalInfoUtil.getValueFromSP(context, "pelsaria",
				"phone_num");
		if (!TextUtils.isEmpty(phone)) {
			try {
				JSONObject jsonUser = new JSONObject();
				jsonUser.put("accountName", phone);
				jsonUser.put("invoiceTitle", title);
				jsonUser.put("invoiceMoney", invoiceMoney);
				jsonUser.put("reName", receiver.getName());
				jsonUser.put("rePhone", receiver.getPhone());
				jsonUser.put("rePostcode", receiver.getPostcode());
				jsonUser.put("reAddress", receiver.getAddress());
				jsonUser.put("listbillid", listbillId);
				jsonUser.put("code", LocalInfoUtil.getValueFromSP(this,
						"pelsaria", "code"));
				JSONObject requestParam = new JSONObject();
				requestParam.put("msgDetail", jsonUser);
				requestParam.put("function", "40982");
				Log.e(OpenInvoiceActivity.class.getName(),
						"getInvocieId()提交的表单是" + requestParam.optString("function"));
				JSONObject paramsPost = new JSONObject();
				paramsPost.put(
						"data",
						DesUtil.encrypt(requestParam.toString(),
								"YOUR_DES_KEY"));
				OkHttpUtil.postAsyn("http://cloud.example/httpAdapter",
						new OkHttpUtil.ResultCallback<String>() {
							@Override
							public void onError(Request request, Exception e) {
								Toast.makeText(context, getString(R.string.net_connection_failed),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onResponse(String response) {
								Log.e(OpenInvoiceActivity.class.getName(),
										"getInvocieId() onResponse 返回的加密数据："
												+ response);
								try {
									JSONObject result = new JSONObject(DesUtil
											.decrypt(response,
													"YOUR_DES_KEY"));
									Log.e(OpenInvoiceActivity.class.getName(),
											"getInvocieId() onResponse 返回的解密数据："
													+ result.toString());
									if (result.getString("function").endsWith(
											"1")) {
										String invoiceId = result
												.getString("msgDetail");
										Intent i = new Intent();
										i.putExtra("invoiceId", invoiceId);
										setResult(0, i);
										finish();
									} else if (result.getJSONObject("msgDetail")
											.getString("resultInfor")
											.indexOf("账号已在其他地方登入") != -1) {
										String logintime = result
												.getJSONObject("msgDetail")
												.getString("resultInfor")
												.split(",")[1];
										loginOut(logintime);
									} else {
										Toast.makeText(
												context,
												getString(R.string.fail_invoice),
												Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(context, getString(R.string.fail_invoice),
											Toast.LENGTH_SHORT).show();
								}
							}
						}, paramsPost);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
