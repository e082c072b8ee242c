/*
 * Downloads a package from a URL built from the intent's "apk_name" extra into one fixed file on
 * external storage, while a notification shows its percentage progress. onStart creates the
 * notification and an OkHttp client whose network interceptor wraps each response body in
 * ProgressResponseBody, so every read by callback drives progressListener. softUpdate queues the
 * request, and callback copies the body into tempFile. The failure, network-loss and completion
 * paths report through setResult, which rewrites the notification, clears the static
 * Constants.IS_DOWNLOADING flag and stops the service.
 */
package com.pelsaria.receiverServer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelsaria.R;
import com.pelsaria.tools.Constants;
import com.pelsaria.tools.FileUtil;
import com.pelsaria.tools.PackUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 后台下载的服务
 */
@SuppressWarnings("deprecation")
public class DownloadService extends Service {
	private static final String TAG = DownloadService.class.getName();
	/**
	 * Destination file, set in softUpdate before the request is queued, then read by callback and
	 * by setResult for the open intent.
	 */
	private File tempFile = null;

	private OkHttpClient okHttpClient;
	private NotificationManager manager;
	/**
	 * The single notification (id 0) shared by progress updates, results and onDestroy; it exists
	 * only after onStart has run.
	 */
	private Notification notif;
	/**
	 * Active network sampled after each written chunk; null means there is no connection.
	 */
	private NetworkInfo info;

	/**
	 * Called on OkHttp's thread for every read of the wrapped body; for example, 512 of 2048 bytes
	 * gives 100*512/2048 = 25 percent.
	 */
	private ProgressListener progressListener = new ProgressListener() {

		@Override
		public void update(long bytesRead, long contentLength, boolean done) {

			// an unknown length (-1) gives no percentage until the end
			int progress = contentLength > 0 ? (int) ((100d * bytesRead) / contentLength) : (done ? 100 : 0);

			// Determinate bar with a maximum of 100.
			notif.contentView.setProgressBar(R.id.notification_doanload_bar, 100, progress, false);
			notif.contentView.setTextViewText(
					R.id.notification_doanload_text,
					getString(R.string.downloading) + "(" + progress + "%)");
			// Reposting with id 0 replaces the existing notification instead of adding another.
			manager.notify(0, notif);
		}
	};

	private Callback callback = new Callback() {
		@Override
		public void onFailure(Call call, IOException e) {
			// An exception without a message falls back to the generic failure text.
			if (e.getMessage() != null) {
				setResult(e.getMessage(), false);
			} else {
				setResult(getString(R.string.download_failure), false);
			}
		}

		@Override
		public void onResponse(Call call, Response response) {
			if (response != null) {
				// The interceptor has swapped in the progress-wrapped body, so reading this stream
				// is what moves the bar.
				InputStream is = response.body().byteStream();
				FileOutputStream fos = null;
				try {
					// an error page (not found, server error) is no package
					if (!response.isSuccessful()) {
						// Thrown inside the try so that the catch reports failure and the finally
						// still closes the stream.
						throw new IOException("HTTP " + response.code());
					}
					// Overwrites whatever an earlier download left at the same path.
					fos = new FileOutputStream(tempFile);
					byte[] buf = new byte[1024];
					int len = 0;
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						// After each chunk of up to 1024 bytes, the loop checks for an active
						// network. If there is none, setResult reports failure and clears the
						// flag, so the success check below does not fire as well.
						ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						info = conMgr.getActiveNetworkInfo();
						if (info == null) {
							setResult(getString(R.string.net_connection_failed), false);
							break;
						}
						// Marks a download as in progress once any chunk is written; onDestroy
						// reads this flag.
						Constants.IS_DOWNLOADING = 1;
					}
					// Still 1 only when reading ended without a network loss, since setResult
					// would otherwise have reset it to 0.
					if (Constants.IS_DOWNLOADING == 1) {
						setResult(getString(R.string.download_completes), true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					setResult(getString(R.string.download_failure), false);
				} finally {
					// Both streams are closed on every path, including the HTTP-error throw.
					try {
						if (fos != null)
							fos.close();
						if (is != null)
							is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.e(TAG, "onStart");
		// a sticky restart brings no intent, and without a name there is nothing to download
		if (intent == null || intent.getStringExtra("apk_name") == null) {
			stopSelf();
			return;
		}

		// The notification and its manager are set up before the request starts, because the
		// listener and the callbacks use them without null checks.
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notif = new Notification();
		notif.icon = R.drawable.loading;

		notif.tickerText = getString(R.string.downloading);
		// Below API level M the _5 layout is used; on M and later the _6 layout is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			notif.contentView = new RemoteViews(getPackageName(),
					R.layout.notification_download_5);
		} else {
			notif.contentView = new RemoteViews(getPackageName(),
					R.layout.notification_download_6);
		}

		// Ongoing while downloading; on success setResult replaces this with auto-cancel.
		notif.flags = Notification.FLAG_ONGOING_EVENT;

		// The network interceptor means the body that callback reads is already counted. Connect,
		// read and write timeouts are 5, 300 and 30 seconds.
		okHttpClient = new OkHttpClient.Builder()
				.addNetworkInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						Response originalResponse = chain.proceed(chain
								.request());
						return originalResponse.newBuilder()
								.body(new ProgressResponseBody(originalResponse
										.body(), progressListener)).build();
					}
				}).connectTimeout(5, TimeUnit.SECONDS)
				.readTimeout(300, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS).build();
		String apkName = intent.getStringExtra("apk_name");
		Log.e(TAG, "apkName=" + apkName);

		softUpdate(apkName);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy");
		// The flag is still 1 only if no result was reported, so the notification is changed to
		// the stop-download text.
		if (Constants.IS_DOWNLOADING == 1) {

			notif.contentView.setTextViewText(R.id.notification_doanload_text,
					getString(R.string.stop_download));
			manager.notify(0, notif);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 带进度条的下载
	 * 
	 * @param apkName
	 */
	private void softUpdate(final String apkName) {

		// akpType is 0 when the pack properties equal "pelsaria" and 1 otherwise. For example,
		// apkName "x" with other properties yields DOWNLOAD_URL + "x&apktype=1".
		int akpType = 0;
		if (!"pelsaria".equals(PackUtils.getPackProperties())) {
			akpType = 1;
		}

		final String fileUrl = Constants.DOWNLOAD_URL + apkName + "&apktype="
				+ akpType;

		// Always the same file name at the external storage root, so each download replaces the
		// previous one.
		tempFile = new File(Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/weicon.apk");
		
		Request request = new Request.Builder().url(fileUrl).build();
		// Asynchronous: the method returns at once, and callback runs later on OkHttp's thread.
		okHttpClient.newCall(request).enqueue(callback);
	}

	/**
	 * bytesRead is cumulative, contentLength may be -1 when unknown, and done is true once the
	 * source reports end of stream.
	 */
	interface ProgressListener {
		void update(long bytesRead, long contentLength, boolean done);
	}

	/**
	 * Delegates the content type and length to the real body and counts the bytes as they are read
	 * through it.
	 */
	static class ProgressResponseBody extends ResponseBody {

		final ProgressListener progressListener;
		final ResponseBody responseBody;

		private BufferedSource bufferedSource;

		public ProgressResponseBody(ResponseBody responseBody,
				ProgressListener progressListener) {
			this.responseBody = responseBody;
			this.progressListener = progressListener;
		}

		@Override
		public MediaType contentType() {
			return responseBody.contentType();
		}

		@Override
		public long contentLength() {
			return responseBody.contentLength();
		}

		@Override
		public BufferedSource source() {
			// Built once and cached, so repeated source() calls share one stream and one running
			// total.
			if (bufferedSource == null) {
				bufferedSource = Okio.buffer(source(responseBody.source()));
			}
			return bufferedSource;
		}

		private Source source(Source source) {
			return new ForwardingSource(source) {

				// Running total for this wrapped source only.
				long totalBytesRead = 0L;

				@Override
				public long read(Buffer sink, long byteCount)
						throws IOException {
					long bytesRead = super.read(sink, byteCount);
					// End of stream (-1) adds nothing but reports done. For example, a read of
					// 8192 bytes and then -1 give (8192, len, false) and then (8192, len, true).
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;
					progressListener.update(totalBytesRead, responseBody
							.contentLength(), bytesRead == -1);
					return bytesRead;
				}
			};
		}
	}

	/**
	 * 设值回调状态，及在notification上的文字显示
	 * 
	 * @param result
	 *            回调结果
	 * @param status
	 *            回调状态，true成功，false失败
	 */
	private synchronized void setResult(String result, boolean status) {
		// On success the notification gets a PendingIntent from FileUtil.getIntent for tempFile
		// and becomes auto-cancel, so tapping it opens that intent and dismisses it.
		if (status) {
			notif.contentView.setTextViewText(R.id.notification_doanload_text,
					result);
			PendingIntent pintent = PendingIntent.getActivity(
					DownloadService.this.getApplicationContext(), 0,
					FileUtil.getIntent(tempFile, getApplicationContext()), 0);
			notif.contentIntent = pintent;
			notif.flags = Notification.FLAG_AUTO_CANCEL;
			manager.notify(0, notif);
			FileUtil.getIntent(tempFile, getApplicationContext());
			Log.e(TAG, "download ok");
		} else {
			notif.contentView.setTextViewText(R.id.notification_doanload_text,
					result);
			manager.notify(0, notif);
			Log.e(TAG, "download no");
		}
		// Every result clears the flag and stops the service, so onDestroy afterwards leaves the
		// result text in place.
		Constants.IS_DOWNLOADING = 0;
		stopSelf();
	}

}
