/*
 * Shows the result of binding a product to the signed-in account. On creation it reads the binding
 * values from the launching intent and sends one encrypted request. It then fills the result
 * screen from the reply. The request JSON carries msgDetail and a function code. It is
 * DES-encrypted and posted under "data" through OkHttpUtil.postAsyn, and the reply is decrypted
 * with the same key. A network error, an unhandled reply and a parse failure all end in the same
 * failure display, which writes to the views found in initView.
 */
package com.pelsaria.views;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;

import org.json.JSONObject;

/**
 * 绑定设备
 */
public class BindCodeMachine extends BaseActivity {

	/**
	 * The four strings come from intent extras in initView and are read again inside the response
	 * callbacks, after the request returns.
	 */
	private String bindId;
	private String productName;
	private String remarkCode;
	private String nameType;
	/**
	 * View references assigned in initView. The asynchronous callbacks write the outcome into
	 * them.
	 */
	private TextView tvtitle;
	private ImageView imagelogo;
	private TextView tvtext;
	private TextView tvbindid;
	private TextView tvbindnote;
	private TextView tvbindcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindmachine);
		initView();
		Log.d("onCreate", "onCreate");
	}

	private void initView() {
		tvtitle = (TextView) findViewById(R.id.common_tittle);
		tvtitle.setText(getString(R.string.bind_device));
		imagelogo = (ImageView) findViewById(R.id.imagelogo);
		tvtext = (TextView) findViewById(R.id.tvtext);
		tvbindid = (TextView) findViewById(R.id.tvbindid);
		tvbindnote = (TextView) findViewById(R.id.tvbindnote);
		tvbindcode = (TextView) findViewById(R.id.tvbindcode);
		bindId = getIntent().getStringExtra("bindId");
		productName = getIntent().getStringExtra("productName");
		remarkCode = getIntent().getStringExtra("remarkCode");
		nameType = getIntent().getStringExtra("nameType");
		Log.d("bindId=", bindId);
		Log.d("productName=", productName);
		Log.d("remarkCode=", remarkCode);
		Log.d("nameType=", nameType);
		// Called last, so the views and intent values that the callbacks use are already set when
		// a reply arrives.
		bindPriduct();
	}

	/**
	 * 绑定设备
	 */
	public void bindPriduct() {
		// The phone number stored in the "pelsaria" preferences under "phone_num" is sent as
		// accountName.
		String phone = LocalInfoUtil.getValueFromSP(BindCodeMachine.this, "pelsaria", "phone_num");
		try {
			JSONObject json = new JSONObject();
			json.put("accountName", phone);
			json.put("bindId", bindId);
			json.put("nameType", nameType);
			json.put("remarkCode", remarkCode);

			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", json);
			requestParam.put("function", "45061");

			Log.e(BindCodeMachine.class.getName(), "bindPriduct()提交的表单是" + requestParam.toString());

			JSONObject paramsPost = new JSONObject();
			// The whole request JSON is encrypted as one string. The reply is decrypted below with
			// the same key before it is parsed.
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(), "YOUR_DES_KEY"));
			OkHttpUtil.postAsyn("http://cloud.example/httpAdapter", new OkHttpUtil.ResultCallback<String>() {
				@Override
				public void onError(Request request, Exception e) {

					// Failure display: the product name and, for a rename, the new name are still
					// shown, and the machine code label appears without a code.
					imagelogo.setImageResource(R.drawable.bind_fail);
					tvtext.setText(getString(R.string.bind_failed));
					tvbindid.setText(getString(R.string.product_name) + productName);
					if ("remark".equals(nameType)) {
						tvbindnote.setText(getString(R.string.rename) + remarkCode);
					}
					tvbindcode.setText(getString(R.string.Machine_Code));
				}

				@Override
				public void onResponse(String response) {
					Log.e(BindCodeMachine.class.getName(), "bindPriduct() onResponse 返回的加密数据：" + response);
					try {
						JSONObject result = new JSONObject(DesUtil.decrypt(response, "YOUR_DES_KEY"));
						Log.e(BindCodeMachine.class.getName(), "bindPriduct() onResponse 返回的解密数据：" + result.toString());
						// A function value ending in "1" is handled as a processed request. Any
						// other ending is checked for the product-used text.
						if (result.getString("function").endsWith("1")) {
							tvbindid.setText(getString(R.string.product_name) + productName);
							if ("remark".equals(nameType)) {
								tvbindnote.setText(getString(R.string.rename) + remarkCode);
							}

							JSONObject jb = result.getJSONObject("msgDetail");
							// Inside a processed reply, msgDetail.result "1" shows success and any
							// other value shows the already-bound message. msgDetail.code is shown
							// as the machine code in both cases.
							if ("1".equals(jb.getString("result"))) {
								imagelogo.setImageResource(R.drawable.bind_sucess);
								tvtext.setText(getString(R.string.bind_sucess));
							} else {
								imagelogo.setImageResource(R.drawable.bind_fail);
								tvtext.setText(getString(R.string.already_bound));
							}
							tvbindcode.setText(getString(R.string.Machine_Code) + jb.getString("code"));
						} else {
							if (result.getJSONObject("msgDetail").getString("resultInfor").equals("产品已使用")) {
								tvbindid.setText(getString(R.string.product_name) + productName);
								imagelogo.setImageResource(R.drawable.bind_fail);
								tvtext.setText(getString(R.string.product_used));
							} else {
								// Any other refusal reuses the failure display. It passes null for
								// the request and the exception, and neither is read there.
								onError(null, null);
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						// Decryption errors, malformed JSON and missing keys such as msgDetail or
						// code also land on the failure display.
						onError(null, e1);
					}
				}
			}, paramsPost);

		} catch (Exception e1) {
			// If building or encrypting the request fails, nothing is sent and only the stack
			// trace is printed. The screen keeps its layout text.
			e1.printStackTrace();
		}
	}

}
