/*
 * Lets the user buy a product with account points. On creation it shows the name and price passed
 * in the intent and asks the server for the current point balance. Clicking the payment view sends
 * the purchase. Both requests put accountName and the stored "code" preference inside msgDetail
 * with a function code, then DES-encrypt the result and post it under "data". Each reply is
 * decrypted and judged by the last character of its function value. When the server reports too
 * few points, a dialog chain can lead through rePoint to PayOrderActivity with the amount the user
 * entered.
 */
package com.pelsaria.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.Request;
import com.pelsaria.R;
import com.pelsaria.tools.DesUtil;
import com.pelsaria.tools.LocalInfoUtil;
import com.pelsaria.tools.OkHttpUtil;
import com.pelsaria.tools.PackUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 购买产品界面
 */
public class BuyProduct extends BaseActivity {
	/**
	 * tvNumber shows the balance from getNumber, and tvpayment is the view that starts a purchase.
	 */
	private TextView tvshopname, tvshopprice, tvpayment, tvNumber;
	private String productId;
	private String productname;
	private String productprice;
	/**
	 * Holds this activity, so that dialogs and toasts built inside callbacks and listeners have a
	 * context.
	 */
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buyproduct);
		initView();
		addLisener();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		context=this;
		setTittle(getString(R.string.buyproduct));
		tvshopname = (TextView) findViewById(R.id.shopname);
		tvshopprice = (TextView) findViewById(R.id.orderprice);
		tvpayment = (TextView) findViewById(R.id.payment);
		tvNumber = (TextView) findViewById(R.id.tvnumber);
		productId = getIntent().getStringExtra("productId");
		productname = getIntent().getStringExtra("productname");
		productprice = getIntent().getStringExtra("productprice");
		tvshopname.setText(productname);
		tvshopprice.setText(productprice);
		getNumber();

	}

	/**
	 * 添加监听器
	 */
	private void addLisener() {
		// Passing this as the listener requires BaseActivity to implement View.OnClickListener,
		// which onClick below overrides.
		tvpayment.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Base-class handling runs first. Only the payment view's id is handled here.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.payment:// 购买
				buyProduct();
				break;
			default:
				break;
		}
	}
	/**
	 * 获取点数接口
	 */
	private void getNumber(){
		try {
			String phone= LocalInfoUtil.getValueFromSP(BuyProduct.this, "pelsaria", "phone_num");
			JSONObject jsonUser = new JSONObject();
			jsonUser.put("accountName",phone);
			jsonUser.put("code", LocalInfoUtil.getValueFromSP(BuyProduct.this,"pelsaria","code"));

			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail",jsonUser);
			requestParam.put("function", "40977");

			Log.e(BuyProduct.class.getName(), "getNumber()提交的表单是"+requestParam.toString());

			JSONObject paramsPost = new JSONObject();
			paramsPost.put("data", DesUtil.encrypt(requestParam.toString(),"YOUR_DES_KEY"));
			OkHttpUtil.postAsyn("http://cloud.example/httpAdapter", new OkHttpUtil.ResultCallback<String>(){
				@Override
				public void onError(Request request, Exception e){
					// On a network failure the user only gets a toast, and tvNumber keeps its
					// previous text.
					Toast.makeText(getApplicationContext(),getString(R.string.failed_point), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onResponse(String response){
					Log.e(BuyProduct.class.getName(), "getNumber() onResponse 返回的加密数据："+response);
					try {
						JSONObject result=new JSONObject(DesUtil.decrypt(response,"YOUR_DES_KEY"));
						Log.e(BuyProduct.class.getName(), "getNumber() onResponse 返回的解密数据："+result.toString());
						if(result.getString("function").endsWith("1")){
							JSONObject detail = result.getJSONObject("msgDetail");
							// The acnumber string is shown exactly as the server sends it.
							tvNumber.setText(detail.getString("acnumber"));
						}else {
							if (result.getJSONObject("msgDetail").getString("resultInfor").indexOf("账号已在其他地方登入") != -1) {
								// The resultInfor text is split on commas, and the second piece is
								// passed as the login time: "text,10:30" gives "10:30". Text
								// without a comma throws here, the exception is caught below, and
								// loginOut is not called.
								String logintime = result.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
								loginOut(logintime);
							}

						}
					}catch (Exception e1){
						e1.printStackTrace();
					}
				}
			},paramsPost);
		}catch (Exception e1){
			e1.printStackTrace();
		}
	}

	/**
	 * 购买产品
	 */
	public void buyProduct() {
		String phone=LocalInfoUtil.getValueFromSP(BuyProduct.this, "pelsaria", "phone_num");
		try{
			JSONObject json = new JSONObject();
			json.put("accountName",phone);
			json.put("productId",productId);
			json.put("code",LocalInfoUtil.getValueFromSP(BuyProduct.this,"pelsaria","code"));

			JSONObject requestParam = new JSONObject();
			requestParam.put("msgDetail", json);
			requestParam.put("function", "40976");

			Log.e(BuyProduct.class.getName(), "buyProduct()提交的表单是"+requestParam.toString());

			JSONObject paramsPost = new JSONObject();
			paramsPost.put("data",DesUtil.encrypt(requestParam.toString(),"YOUR_DES_KEY"));
			OkHttpUtil.postAsyn("http://cloud.example/httpAdapter", new OkHttpUtil.ResultCallback<String>(){
				@Override
				public void onError(Request request, Exception e){
					Toast.makeText(getApplicationContext(), getString(R.string.net_connection_failed), Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onResponse(String response){
					Log.e(BuyProduct.class.getName(), "buyProduct() onResponse 返回的加密数据："+response);
					try {
						JSONObject result=new JSONObject(DesUtil.decrypt(response,"YOUR_DES_KEY"));
						Log.e(BuyProduct.class.getName(), "buyProduct() onResponse 返回的解密数据："+result.toString());
						// On success it opens MenuActivity with buyproduct set to 2 and finishes,
						// so this purchase screen is closed.
						if (result.getString("function").endsWith("1")) {
							Toast.makeText(BuyProduct.this, getString(R.string.purchase_success), Toast.LENGTH_SHORT).show();
							Bundle bundle=new Bundle();
							bundle.putInt("buyproduct", 2);
							openActivity(MenuActivity.class,bundle,0);
							finish();
						} else if (result.getString("function").endsWith("0")) {
							JSONObject jb = result.getJSONObject("msgDetail");
							if(result.getJSONObject("msgDetail").getString("resultInfor").indexOf("账号已在其他地方登入") != -1){
								String logintime = result.getJSONObject("msgDetail").getString("resultInfor").split(",")[1];
								loginOut(logintime);
							}
							if("点数不足".equals(jb.getString("resultInfor"))){
								// The confirmation dialog appears only for the "pelsaria" pack
								// with a "CN" locale country and a stored countrytype of "0".
								// Every other combination falls through to a toast.
								if("pelsaria".equals(PackUtils.getPackProperties())) {
									if ("CN".equals(getResources().getConfiguration().locale.getCountry())&&"0".equals(LocalInfoUtil.getValueFromSP(context, "pelsaria", "countrytype"))) {
										View layout = getLayoutInflater().inflate(R.layout.dialog_hint, null);
										final AlertDialog ReAlert = new AlertDialog.Builder(context).setView(layout).create();

										ReAlert.setTitle(getString(R.string.warm_pro));
										TextView tv =  (TextView)layout.findViewById(R.id.tvhint);
										tv.setText(getString(R.string.point_no_enough));
										// Confirming closes this dialog and then opens the
										// recharge dialog in rePoint. Cancelling only closes it.
										layout.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v){
												ReAlert.dismiss();
												rePoint();
											}
										});
										layout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v){
												ReAlert.dismiss();
											}
										});
										ReAlert.show();

									}else{
										// This branch is reached only after the outer pack check
										// passed, so the ins_points toast is the one shown.
										if (!"pelsaria".equals(PackUtils.getPackProperties())) {
											Toast.makeText(context, getString(R.string.ins_points_z), Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(context, getString(R.string.ins_points), Toast.LENGTH_LONG).show();
										}
									}
								} else {
									// Here the outer pack check failed, so the ins_points_z toast
									// is shown.
									if (!"pelsaria".equals(PackUtils.getPackProperties())) {
										Toast.makeText(context, getString(R.string.ins_points_z), Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(context, getString(R.string.ins_points), Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}catch (Exception e1){
						e1.printStackTrace();
					}
				}
			},paramsPost);
		}catch (Exception e1){
			e1.printStackTrace();
		}
	}

	/**
	 * Opens a recharge dialog only when the locale country is "CN". In any other locale the call
	 * does nothing. The account field is prefilled with the stored phone number.
	 */
	public void rePoint(){
		if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
			View layout = getLayoutInflater().inflate(R.layout.dialog_acnum, null);
			final AlertDialog ReAlert = new AlertDialog.Builder(BuyProduct.this).setView(layout).create();

			ReAlert.setTitle(getString(R.string.recharge_point));
			final EditText etcode = (EditText) layout.findViewById(R.id.etcode);
			etcode.setText(LocalInfoUtil.getValueFromSP(context, "pelsaria", "phone_num"));
			final EditText etnum = (EditText) layout.findViewById(R.id.etnum);

			layout.findViewById(R.id.recharge).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					if(!TextUtils.isEmpty(etnum.getText())){
						// A lone "0" is rejected here because the pattern below would accept it.
						if (etnum.getText().length() == 1 && etnum.getText().toString().trim().charAt(0) == '0') {
							Toast.makeText(context, getString(R.string.input_point), Toast.LENGTH_SHORT).show();
						}else {
							// Accepts a positive whole number without a leading zero, or 0, with
							// an optional one or two decimals. "12.5" and "0.5" pass, while "05"
							// and "1.234" fail. The match runs on the untrimmed text, so
							// surrounding spaces also fail.
							String regEx = "^(([1-9]\\d*)|0)(\\.\\d{1,2})?$";
							Pattern pattern = Pattern.compile(regEx);
							Matcher matcher = pattern.matcher(etnum.getText());
							boolean rs = matcher.find();
							if (!rs) {
								Toast.makeText(context, getString(R.string.input_point), Toast.LENGTH_SHORT).show();
							} else {
								ReAlert.dismiss();
								Intent intent = new Intent(context, PayOrderActivity.class);
								// The validated amount is trimmed and passed to PayOrderActivity
								// as the "point" extra.
								intent.putExtra("point", etnum.getText().toString().trim());
								context.startActivity(intent);
							}
						}
					}else{
						Toast.makeText(context, getString(R.string.input_point), Toast.LENGTH_SHORT).show();
					}

				}
			});
			ReAlert.show();
		}
	}


}
