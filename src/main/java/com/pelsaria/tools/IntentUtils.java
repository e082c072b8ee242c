/*
 * Single entry point for starting screens from any Context.
 */
package com.pelsaria.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IntentUtils {

	/**
	 * requestCode 0: startActivity, otherwise startActivityForResult
	 */
	public static void startIntent(Context context, Intent intent, int requestCode) {
		// A non-zero code needs context to be an Activity, or the cast throws ClassCastException.
		if (requestCode == 0) {
			context.startActivity(intent);
		} else {
			((Activity) context).startActivityForResult(intent, requestCode);
		}
	}
}
