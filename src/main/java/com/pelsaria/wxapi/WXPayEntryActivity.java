/*
 * Receives WeChat SDK callbacks after a payment. Both onCreate and onNewIntent hand the intent to
 * IWXAPI.handleIntent, which calls back into onResp. For a pay result, error code -1 (failed) or
 * -2 (cancelled) returns to PayOrderActivity with a toast, while 0 opens MenuActivity with
 * wechatpoints set to 0. Any other code leaves this screen open on the pay_result layout.
 */
package com.pelsaria.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.pelsaria.R;
import com.pelsaria.views.BaseActivity;
import com.pelsaria.views.MenuActivity;
import com.pelsaria.views.PayOrderActivity;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
    private static final String TAG = "com.pelsaria.WXPayEntryActivity";
    
    private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored intent so later getIntent calls see the newest one.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		
		// 5: 微信支付结果
		if(resp.getType() == 5) {
			// Compared as text, so a code such as -3 matches no branch and nothing happens.
			String code = String.valueOf(resp.errCode);
			if("-1".equals(code)) {
				openActivity(PayOrderActivity.class);
				finish();
				Log.d("WXPayEntryActivity", "-1异常");
				Toast.makeText(getApplicationContext(), getString(R.string.failed_pay), Toast.LENGTH_SHORT).show();
			}else if("0".equals(code)) {
				Bundle data = new Bundle();
				// Zero is passed to MenuActivity under the key wechatpoints.
				data.putInt("wechatpoints", 0);//微信支付
				openActivity(MenuActivity.class, data, 0);
				finish();
			}else if("-2".equals(code)) {
				openActivity(PayOrderActivity.class);
				finish();
				Toast.makeText(getApplicationContext(), getString(R.string.cancle_pay), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
