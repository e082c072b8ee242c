/*
 * App-wide lookups: the installed version name, read through the application instance, and whether
 * a service with a given class name is running.
 */
package com.pelsaria.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pelsaria.PelsaRiaApp;

import java.util.List;

public class MyApplication {

	/**
	 * 版本名称 (manifest versionName)
	 */
	public static String getVersionName() {
		PelsaRiaApp app = PelsaRiaApp.getApp();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A failed lookup yields an empty version name.
			return "";
		}
	}

	/**
	 * 服务是否在运行
	 */
	public static boolean isServiceWork(Context context, String serviceName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 100 running services are checked; on newer Android versions the list holds only
		// this app's own services.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(100);
		for (ActivityManager.RunningServiceInfo info : list) {
			if (info.service.getClassName().equals(serviceName)) {
				return true;
			}
		}
		return false;
	}
}
