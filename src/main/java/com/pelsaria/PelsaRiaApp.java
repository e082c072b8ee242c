/*
 * Stores the Application instance statically in onCreate, so getApp can return it anywhere; before
 * onCreate runs it returns null.
 */
package com.pelsaria;

import android.app.Application;

public class PelsaRiaApp extends Application {
	private static PelsaRiaApp mAppApplication;
	@Override
	public void onCreate() {
		super.onCreate();
		mAppApplication = this;
	}
	
	public static PelsaRiaApp getApp(){
		return mAppApplication;
	}
}
