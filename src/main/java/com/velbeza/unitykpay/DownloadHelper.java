/*
 * Makes sure a separate payment app is present. isInstallKpay checks whether its entry activity
 * resolves. startDownloadAndInstallKpay checks network and external storage on a worker thread,
 * asks a server for a download link, and on ResultCode 200 hands that link to CSDownloadAsyncTask
 * on the UI thread. Failures reach the listener through mHandler. onActivityResult reports the
 * outcome of an install started with REQUEST_CODE_INSTALL_KPAY, so the host activity must forward
 * its results. Once stopDowloadAndInstallKpay sets isStop, no further listener callbacks are
 * delivered.
 */
package com.velbeza.unitykpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DownloadHelper {
	private static final String TAG = "DownloadHelper";

	private Activity mActivity;

	/**
	 * Request code that onActivityResult uses to recognise the installer started by installKpay.
	 */
	private static final int REQUEST_CODE_INSTALL_KPAY = 2001;

	private static final String KACCOUNT_REQUEST_URL = "http://bookstore.k-touch.cn:80/client/download";

	private static final String KACCOUNT_SAVE_PATH = "/sdcard/kpay";

	private static final String KACCOUNT_SAVE_NAME = "KPAY.apk";

	/**
	 * Megabytes of free external storage required, checked by hasEnoughSpace.
	 */
	private static final int KACCOUNT_SPACE = 1;

	private static final String KACCOUNT_PACKAGENAME = "com.osa.ktouchpay";

	private static final String KACCOUNT_ENTRY_ACTIVITY = "com.osa.ktouchpay.PaymentSelect";
	

	/**
	 * Negative error codes passed as errno to IDownloadListener.onFailed.
	 */
	public static final int STATE_EXCEPTION = -2001;

	public static final int STATE_SERVER_FAILED = -2002;

	public static final int STATE_NO_NETWORK = -2003;

	public static final int STATE_NO_ENOUGH_SPACE = -2004;
	
	public static final int STATE_USER_NO_INSTALL = -2005;



	public interface IDownloadListener {
		void onSuccess();

		void onFailed(int errno, String errMsg);
	}

	private ProgressDialog _progressDialog;

	/**
	 * Checked after the server reply, in the copy loop, before installing and before every
	 * listener callback, so a stopped run reports nothing.
	 */
	private boolean isStop = false;

	// delivers failures to the listener on the thread that created this helper
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the error code and msg.obj the message, as filled in by
			// processFailed.
			int code = msg.what;
			if (DownloadHelper.this.mListener != null) {
				DownloadHelper.this.mListener.onFailed(code, (String) msg.obj);
			}
		}
	};

	private IDownloadListener mListener;

	public DownloadHelper(Activity activity, IDownloadListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	public boolean isInstallKpay() {
		Intent intent = new Intent();
		intent.setClassName(KACCOUNT_PACKAGENAME, KACCOUNT_ENTRY_ACTIVITY);
		PackageManager packageManager = mActivity.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(
				intent, 0);
		// True when at least one activity resolves for the explicit component, meaning the app
		// with that entry activity is installed.
		if (activities != null && activities.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void startDownloadAndInstallKpay() {
		// Cleared so a helper that was stopped earlier can be started again.
		isStop = false;
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// check network
					boolean hasNetwork = DownloadHelper.this.hasNetWork();
					if (!hasNetwork) {
						DownloadHelper.this.processFailed(STATE_NO_NETWORK,
								"no network");
						return;
					}

					// check space
					boolean hasEnoughSpace = DownloadHelper.this
							.hasEnoughSpace(KACCOUNT_SPACE);
					if (!hasEnoughSpace) {
						DownloadHelper.this.processFailed(
								STATE_NO_ENOUGH_SPACE, "no enough space");
						return;
					}

					// request server
					String uri = DownloadHelper.this.buildURI();
					HttpGet request = new HttpGet(uri);
					request.addHeader("Content-Type",
							"application/x-www-form-urlencoded");

					HttpClient httpclient = new DefaultHttpClient();
					// This call blocks the worker thread. A stop during the request only takes
					// effect afterwards, and the response is then dropped silently.
					HttpResponse response = httpclient.execute(request);

					if (isStop) {
						return;
					}

					// handle response
					int code = response.getStatusLine().getStatusCode();
					String strResult = EntityUtils.toString(response
							.getEntity());

					Log.i(TAG, "respones:" + strResult);

					// A non-200 HTTP status is reported with an empty message; the body has
					// already been read and logged.
					if (code != HttpStatus.SC_OK) {
						DownloadHelper.this.processFailed(STATE_SERVER_FAILED,
								"");
						return;
					}

					JSONObject jsonObject = new JSONObject(strResult);
					// ResultCode in the JSON body is separate from the HTTP status. Only 200
					// continues; any other value forwards ResultMsg, and a missing key throws into
					// the catch below.
					int status = jsonObject.getInt("ResultCode");
					switch (status) {
					case 200:
						// download and install kpay
						DownloadHelper.this.newDownloadKpay(jsonObject);
						break;
					default:
						DownloadHelper.this.processFailed(STATE_SERVER_FAILED,
								jsonObject.getString("ResultMsg"));
						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Every exception, including JSON parsing errors, becomes STATE_EXCEPTION with
					// the exception's message.
					DownloadHelper.this.processFailed(STATE_EXCEPTION,
							e.getMessage());
				}
			}
		};

		new Thread(runnable).start();
	}

	public void stopDowloadAndInstallKpay() {
		isStop = true;
	}

	/**
	 * Reads Data.downUrl and starts the download task on the UI thread. The listener is not called
	 * here; the task reports through its own dialogs.
	 */
	private void newDownloadKpay(JSONObject jsonObject) throws Exception
	{
		Util.log("DownloadKpay", "start");
		JSONObject data = jsonObject.getJSONObject("Data");
		final String downloadApkURI = data.getString("downUrl");

		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				CSDownloadAsyncTask asyncTask = new CSDownloadAsyncTask(mActivity,downloadApkURI,"tmp_kpay.apk");
				asyncTask.execute();
			}
		});
	}

	/**
	 * Copies the file at Data.downUrl to a fixed external path in 1 MB chunks and then calls
	 * installKpay. The first read happens before the loop; each pass writes one chunk and reads
	 * the next. The loop ends when a read returns 0 or -1. The finally block closes both streams
	 * even when isStop causes an early return.
	 */
	private void downloadKpay(JSONObject jsonObject) throws Exception {
		InputStream inputStream = null;
		OutputStream output = null;

		try {

			JSONObject data = jsonObject.getJSONObject("Data");

			String downloadApkURI = data.getString("downUrl");

			// open url
			URL url = new URL(downloadApkURI);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			inputStream = urlConn.getInputStream();

			// create save file
			File saveFile = createSaveFile(KACCOUNT_SAVE_PATH,
					KACCOUNT_SAVE_NAME);
			output = new FileOutputStream(saveFile);

			// show progress

			_progressDialog = showDownloadProgress("提示");
			_progressDialog.setMax(urlConn.getContentLength());

			// save content
			int progress = 0;

			byte[] buffer = new byte[1024 * 1024];
			for (int length = inputStream.read(buffer); length > 0;) {

				if (isStop) {
					return;
				}

				output.write(buffer, 0, length);

				length = inputStream.read(buffer);
				progress += length;
				_progressDialog.setProgress(progress);
			}
			output.flush();
			_progressDialog.dismiss();
			_progressDialog = null;

			installKpay(saveFile);
		} finally {
			if (output != null) {

				output.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		}

	}

	private void installKpay(File file) {
		if (isStop) {
			return;
		}
		// ACTION_VIEW with the APK MIME type opens the system package installer for the saved
		// file.
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		mActivity.startActivityForResult(installIntent,
				REQUEST_CODE_INSTALL_KPAY);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// The resultCode is ignored and success is judged by checking the installation again, so a
		// user who backs out gets STATE_USER_NO_INSTALL. It returns true only when this request
		// code was handled.
		if (REQUEST_CODE_INSTALL_KPAY == requestCode) {
			if (isInstallKpay()) {
				processSuccess();
			} else {
				processFailed(STATE_USER_NO_INSTALL, "用户取消安装");
			}
			return true;
		}
		return false;
	}

	/**
	 * Creates missing directories and the file; an existing file is reused and later truncated
	 * when the output stream opens it.
	 */
	private File createSaveFile(String path, String name) throws Exception {
		File savePath = new File(path);
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		File saveFile = new File(path, name);
		if (!saveFile.exists()) {
			saveFile.createNewFile();
		}
		return saveFile;
	}

	private void processSuccess() {
		if (isStop) {
			return;
		}
		if (mListener != null) {
			Log.i(TAG, "onSuccess");
			// Unlike processFailed, success is delivered directly on the calling thread.
			mListener.onSuccess();
		}
	}

	private void processFailed(int errno, String errMsg) {
		if (isStop) {
			return;
		}
		if (mListener != null) {
			Log.i(TAG, "onFailed code:" + errno + " message:" + errMsg);

			// Failures are posted through mHandler, so the listener runs on the thread that
			// created the helper even when called from the worker.
			Message msg = mHandler.obtainMessage(errno);
			msg.obj = errMsg;

			msg.sendToTarget();
		}
	}

	/**
	 * Builds the GET query with type=1 and the subscriber and device identifiers from
	 * TelephonyManager appended as parameters.
	 */
	private String buildURI() {
		TelephonyManager tm = (TelephonyManager) mActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei == null || imei.trim().length() <= 0) {
			imei = "000000000000000";
		}
		String imsi = tm.getSubscriberId();
		if (imsi == null || imsi.trim().length() <= 0) {
			imsi = "000000000000000";
		}
		String uri = KACCOUNT_REQUEST_URL;
		uri += "?type=1";
		uri += "&imsi=" + imsi;
		uri += "&imei=" + imei;

		Log.i(TAG, "request uri:" + uri);
		return uri;
	}

	private boolean hasNetWork() {
		ConnectivityManager manager = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (manager != null && info != null && info.isAvailable()
				&& info.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean hasEnoughSpace(int sizeMB) {
		File path = Environment.getExternalStorageDirectory();
		StatFs statfs = new StatFs(path.getAbsolutePath());

		boolean ishasSpace = false;

		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {

			float blockSize = statfs.getBlockSize();
			float blocks = statfs.getAvailableBlocks();
			// Float arithmetic keeps blocks times blockSize from overflowing an int on large
			// volumes. Example: 1,000 free blocks of 4,096 bytes give 4,096,000 / 1,048,576 ≈ 3.9
			// MB, which exceeds 1, so the check passes. An unmounted card always yields false.
			float availableSpare = blocks * blockSize / (1024 * 1024);

			if (availableSpare > sizeMB) {
				ishasSpace = true;
			}
		}
		return ishasSpace;
	}

	/**
	 * @comment 显示下载进度框
	 * @param title
	 * */
	private ProgressDialog showDownloadProgress(String title) {
		ProgressDialog progressDialog = new ProgressDialog(mActivity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(true);
		progressDialog.setTitle(title);
		progressDialog.show();
		return progressDialog;
	}

}
