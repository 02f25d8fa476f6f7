package com.zaltedex.smk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

/**
 * The tool class to provide auto install functions for SMK app if needed.
 * Notice:
 *  1.Use {@see SMKHelper#detectSmkExist} to detect if any SMK exists; when it doesn't,
 *  the latest install package is downloaded.
 *
 *  2.{@see SMKHelper#showInstallConfirmDialog} will be triggered after install package is downloaded.
 */
public class SMKHelper {

	private static final String SMK_PACKAGE_NAME = "com.zaltedex.smk.plugin";
	private static final String TEMP_APK_NAME = "temp.apk";
	private static final String SMK_APK_VERSION = "http://smk.zaltedex.com/android/version.json";

	/**
	 * These are DownloadSmkTask result codes. Only SMK_INSTALL_CHECK leads to the install prompt.
	 */
	protected static final int SMK_INSTALL_CHECK = 0;
	protected static final int SMK_CHECK_FAIL = 1;

	private static SMKHelper smkHelper = null;

	private static Object monitor = new Object();

	private ProgressDialog mProgress = null;

	private Context mContext;

	/**
	 * Create SMK Helper instance
	 */
	private SMKHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * get a SMKHelper instance
	 */
	public static SMKHelper getInstance(Context context) {
		// Double-checked creation under monitor. Later calls replace the stored context, so
		// dialogs and file paths use the most recent caller's context.
		if (smkHelper == null) {
			synchronized (monitor) {
				if (smkHelper == null) {
					smkHelper = new SMKHelper(context);
				}
			}
		} else {
			synchronized (monitor) {
				smkHelper.mContext = context;
			}
		}

		return smkHelper;
	}

	/**
	 * detect is any SMK exist on phone. If SMK is not installed,
	 * it will auto check SMK version from server and download the latest SMK install
	 * package, in order to finish install operation.
	 * @return true means any SMK exist, false means SMK not exist.
	 */
	public boolean detectSmkExist() {
		boolean isSmkExist = false;

		int versionCode = isInstalled(SMK_PACKAGE_NAME);
		// -1 is the not-installed sentinel from isInstalled. The check runs asynchronously, so
		// this call still returns false at once. A version code of 0 neither starts the check nor
		// counts as present.
		if (versionCode == -1) {
			new CheckSmkTask().execute();
		}

		if (versionCode > 0) {
			isSmkExist = true;
		}

		return isSmkExist;
	}

	/**
	 * Check if package is installed in Android system by name
	 *
	 * @param packageName
	 *            the SMK package
	 * @return versionCode, or -1 if not installed
	 */
	private int isInstalled(String packageName) {
		int versionCode = -1;

		List<PackageInfo> list = mContext.getPackageManager()
				.getInstalledPackages(0);

		for (PackageInfo p : list) {
			// The first matching package wins.
			if (packageName.equals(p.packageName)) {
				versionCode = p.versionCode;
				break;
			}
		}

		return versionCode;
	}

	/**
	 * Get latest apk version info from the server
	 * @return info the detail information about SMK apk version
	 * @throws IOException
	 */
	private String getLatestApkInfo(String versionUrl) throws IOException {

		URL url = new URL(versionUrl);
		URLConnection conn = url.openConnection();

		InputStream inStream = conn.getInputStream();
		BufferedInputStream inBis = new BufferedInputStream(inStream);

		// 50 is only the initial capacity. The buffer grows as bytes are appended.
		ByteArrayBuffer baf = new ByteArrayBuffer(50);

		// read the json configuration from server
		int readInt = -1;
		try {
			while ((readInt = inBis.read()) != -1) {
				baf.append(readInt);
			}
		} finally {
			inBis.close();
		}

		// Bytes are decoded with the platform default charset.
		return new String(baf.toByteArray());
	}

	/**
	 * 下载安装包
	 * @param urlStr
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void downloadApkFromURL(String urlStr) throws IOException, InterruptedException {

		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();

		if (conn == null) {
			throw new IOException();
		}

		// The length is -1 when the server sends none. The bar maximum takes the value as is.
		int fileLen = conn.getContentLength();
		mProgress.setMax(fileLen);
		int downloaded = 0;
		byte[] buf = new byte[1024];
		int len = -1;

		// get content from the smk apk url, and store it into the cache
		// place.

		InputStream is = conn.getInputStream();
		OutputStream os = null;

		try {
			File file = new File(mContext.getCacheDir(), TEMP_APK_NAME);
			// The same cache file is reused by every download. FileOutputStream truncates it, so
			// no bytes from an earlier download remain.
			if (!file.exists()) {
				file.createNewFile();
			}

			// readable by the installer, writable only by this app
			Runtime.getRuntime().exec("chmod 644 " + file.getAbsolutePath()).waitFor();

			os = new FileOutputStream(file);

			// Reading stops when read returns 0 or -1.
			while ((len = is.read(buf, 0, buf.length)) > 0) {
				os.write(buf, 0, len);
				downloaded += len;
				mProgress.setProgress(downloaded);
			}

			os.flush();

		} finally {
			is.close();
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Display progress dialog to show message.
	 */
	private ProgressDialog showProgress(final CharSequence message) {
		final ProgressDialog dialog = new ProgressDialog(this.mContext);
		dialog.setMessage(message);
		// The dialog cannot be cancelled, so it stays until closeProgress runs.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Close progress dialog
	 */
	private void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提示安装对话框
	 */
	private void showInstallConfirmDialog() {
		AlertDialog.Builder tDialog = new AlertDialog.Builder(
				mContext);
		tDialog.setTitle("安装提示");
		tDialog.setMessage("为保证您的交易安全，需要您安装盛付通安全支付服务，才能进行付款。\n\n"
				+ "点击确定，立即安装。");
		tDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This must match the file written in downloadApkFromURL, that is, the cache dir
				// plus TEMP_APK_NAME.
				String objectPath = mContext.getCacheDir().getAbsolutePath()
						+ "/" + TEMP_APK_NAME;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The context may not be an Activity, so the installer needs its own task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(
						Uri.parse("file://" + objectPath),
						"application/vnd.android.package-archive");
				mContext.startActivity(intent);
			}
		});

		tDialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		tDialog.show();
	}

	/**
	 * 提示安装失败
	 */
	private void showCheckFailedDialog() {
		AlertDialog.Builder tDialog = new AlertDialog.Builder(
				mContext);
		tDialog.setTitle("提示");
		tDialog.setMessage("安装盛付通安全支付服务失败");
		tDialog.setPositiveButton("关闭", null);
		tDialog.show();
	}

	/**
	 * get latest SMK version information from the server, try to get the
	 * download url.
	 *
	 */
	class CheckSmkTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			mProgress = showProgress("正在检测安全支付服务版本");
		}

		@Override
		protected String doInBackground(Void... params) {
			String downloadUrl = null;

			try {
				String info = getLatestApkInfo(SMK_APK_VERSION);
				JSONObject json = new JSONObject(info);
				// A missing key throws JSONException. It is caught below, so a null URL leads to
				// the failure dialog.
				downloadUrl = json.getString("url-release");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return downloadUrl;
		}

		@Override
		protected void onPostExecute(String result) {
			// This must run before the download task starts. execute() calls onPreExecute at once,
			// which assigns a new mProgress, so closing afterwards would dismiss the download
			// dialog instead.
			closeProgress();
			if (result == null) {
				showCheckFailedDialog();
			} else {
				new DownloadSmkTask().execute(result);
			}
		}
	}

	/**
	 * Download SMK offline installer from the target URL
	 *
	 */
	class DownloadSmkTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			mProgress = new ProgressDialog(mContext);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setCancelable(false);
			mProgress.setTitle("下载安装包");
			mProgress.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer result = SMK_INSTALL_CHECK;

			try {
				downloadApkFromURL(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				result = SMK_CHECK_FAIL;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {

			closeProgress();

			// The boxed result is unboxed here, so this compares values, not references.
			if (result == SMK_INSTALL_CHECK) {
				showInstallConfirmDialog();
			} else {
				showCheckFailedDialog();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgress.setProgress(values[0]);
		}
	}
}
