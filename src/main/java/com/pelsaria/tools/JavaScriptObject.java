/*
 * Bridge for a WebView page's scripts. Each call packs its string arguments into Intent extras and
 * opens a purchase or binding screen.
 */
package com.pelsaria.tools;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.pelsaria.views.BindCodeMachine;
import com.pelsaria.views.BuyProduct;

/**
 * 产品页面(product.jsp)调用的 myObj
 */
public class JavaScriptObject {
	private Context context;

	public JavaScriptObject(Context context) {
		this.context = context;
	}

	// 购买产品
	@JavascriptInterface
	public void buyProduct(String productId, String productName, String productPrice) {
		// Runs on the WebView's JavaScript thread, not the main thread. No NEW_TASK flag is added,
		// so context should be an Activity.
		Intent intent = new Intent(context, BuyProduct.class);
		intent.putExtra("productId", productId);
		// These extra keys differ in case from bindMachine's, so readers must use these exact
		// spellings.
		intent.putExtra("productname", productName);
		intent.putExtra("productprice", productPrice);
		context.startActivity(intent);
	}

	// 绑定已购买的产品
	@JavascriptInterface
	public void bindMachine(String bindId, String productName, String remarkCode, String nameType) {
		Intent intent = new Intent(context, BindCodeMachine.class);
		intent.putExtra("bindId", bindId);
		intent.putExtra("productName", productName);
		intent.putExtra("remarkCode", remarkCode);
		intent.putExtra("nameType", nameType);
		context.startActivity(intent);
	}
}
