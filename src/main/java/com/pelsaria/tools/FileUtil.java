/*
 * Builds an install Intent for an apk file through a content URI.
 */
package com.pelsaria.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtil {

	/**
	 * 安装apk的Intent
	 */
	public static Intent getIntent(File file, Context context) {
		// The authority must match this app's declared FileProvider, or getUriForFile throws
		// IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(context, "com.pelsaria.fileprovider", file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Without the read grant the installer cannot open the URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		return intent;
	}
}
