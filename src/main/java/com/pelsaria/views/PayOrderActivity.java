/*
 * Shows the point count passed in the "point" extra. On the pay button it sends a payment request
 * through the WeChat API created with APP_ID.
 */
package com.pelsaria.views;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelsaria.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 充值点数订单, paid through WeChat; WXPayEntryActivity gets the result.
 */
public class PayOrderActivity extends BaseActivity {
	/**
	 * Must match the app's registration with WeChat.
	 */
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payorder);
		setTittle(getString(R.string.payorder_tittle));
		((TextView) findViewById(R.id.order_point)).setText(getIntent().getStringExtra("point"));
		// Only the pay button is registered here; onClick passes every click to BaseActivity
		// first, then acts on order_pay.
		findViewById(R.id.order_pay).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.order_pay:// 微信支付
				// stays open: on failure WXPayEntryActivity's start brings it back (singleTask)
				WXAPIFactory.createWXAPI(this, APP_ID).sendReq(new PayReq());
				break;
			default:
				break;
		}
	}
}
