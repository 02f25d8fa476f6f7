/*
 * Downloads an APK into the app's cache directory while showing a horizontal progress dialog, then
 * asks the system to install it. Executing the outer task only starts the inner DownloadApkTask
 * from onPreExecute. The inner task streams the file in the background and publishes byte counts
 * to the dialog. When it finishes, it closes the dialog and either installs the file or shows a
 * failure alert. The dialog lives in a field shared by the outer helpers and the inner task.
 */
package com.velbeza.unitykpay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CSDownloadAsyncTask extends AsyncTask<Void, Integer, String>
{
    private String _tmpApkName;
    private String _downloadUrl;
    private Context _context;

    /**
     * The context builds every dialog and supplies the cache directory; apkName is the file name
     * used inside that directory for both writing and installing.
     */
    CSDownloadAsyncTask(Context context,String url,String apkName)
    {
        _context = context;
        _downloadUrl = url;
        _tmpApkName = apkName;
    }

    @Override
    protected void onPreExecute()
    {
        // onPreExecute runs on the UI thread, so the inner task is created and started there.
        new DownloadApkTask().execute(_downloadUrl);
    }

    @Override
    protected String doInBackground(Void... params)
    {
        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
    }
    
    private void alertDialog(String Title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        Util.alertDialog(_context, Title, message, okListener, cancelListener);
    }
    
    /**
     * @comment 显示下载进度框
     * @param title
     * */
    private ProgressDialog showDownloadProgress(String title) {
        ProgressDialog progressDialog = new ProgressDialog(_context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setTitle(title);
        progressDialog.show();
        return progressDialog;
    }
    
    private ProgressDialog _progressDialog;
    
    /**
     * Errors from dismiss are caught and printed so post-processing continues; the null check and
     * reset make a second call do nothing.
     */
    private void closeProgress()
    {
    	try
    	{
    		 if (_progressDialog != null)
    	     {
    	           _progressDialog.dismiss();
    	           _progressDialog = null;
    	     }
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    class DownloadApkTask extends AsyncTask<String, Integer, String> {
    	
        @Override
        protected void onPreExecute() {
            // The dialog is created on the UI thread before the background work starts, so
            // doInBackground can already pass the field on.
            _progressDialog = showDownloadProgress("下载中...");
        }
        
        @Override
        protected String doInBackground(String... params) {
            boolean result = this.downloadOnCacheDir(_progressDialog,_downloadUrl,_tmpApkName);
            // The boolean becomes "1" or null because onPostExecute only tests for null.
            return (result ? "1" : null);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Util.log("onProgressUpdate", progress[0]+"");
            // progress[0] is the cumulative number of bytes written, matching the byte total set
            // as the dialog's maximum.
            _progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
        	
        	 closeProgress();
        	
           if (result != null) {
                // The path is rebuilt the same way as in downloadOnCacheDir, so it names the file
                // just written.
                String instalPath = _context.getCacheDir().getPath()+"/"+_tmpApkName;
                Util.log("INSTALL_PATH", instalPath);
                Util.installApp(_context, instalPath);
            } else {
                alertDialog("提示", "下载失敗", null, null);
            }
            
        }
        
        /**
         * @comment 下载并保存回调错误信息
        * */
        private boolean downloadOnCacheDir(ProgressDialog progressDialog,String urlpath,String apkName) {
        	 try {
                 URL url = new URL(urlpath);
                 HttpURLConnection c = (HttpURLConnection) url.openConnection();
                 c.setRequestMethod("GET");
                 c.setDoOutput(false);
                 c.connect();
                 int totalLength = c.getContentLength();
                 // The dialog's maximum is the Content-Length in bytes, so the values published
                 // later are byte counts on the same scale.
                 progressDialog.setMax(totalLength);
                 Util.log("DownloadFileLen", totalLength + "");
                 String PATH = _context.getCacheDir().getPath()+"/";
                 Util.log("DOWNLOAD_PATH", PATH);
                 File file = new File(PATH,apkName);
                 if (!file.exists()) {
                     file.createNewFile();
                 }
                 // readable by the installer, writable only by this app
                 Runtime.getRuntime().exec("chmod 644 " + file.getAbsolutePath()).waitFor();
                 // Opening the stream truncates the file, so an APK left by an earlier download is
                 // overwritten rather than appended to.
                 FileOutputStream fos = new FileOutputStream(file);
                 InputStream is = c.getInputStream();
                 byte[] buffer = new byte[1024*10];
                 int len = 0;
                 int curDownloadLen = 0;
                 int nextUpdateLen = 0;
                 while (( len= is.read(buffer)) != -1) {
                     fos.write(buffer, 0, len);
                     curDownloadLen += len;
                     // For example, with totalLength 50,000,000 the step is 50,000. With
                     // 10,240-byte reads, the first read publishes and moves the threshold to
                     // 50,000. The next publish comes once 51,200 bytes are in, about every fifth
                     // read.
                     if (curDownloadLen > nextUpdateLen) //减缓进度更新次数
                     {
                         nextUpdateLen += totalLength / 1000;
                         publishProgress(curDownloadLen);
                     }
                 }
                 fos.close();
                 is.close();
                 Util.log("DownloadApk", "success");
                 return true;
             } catch (Exception e) {
                 Util.log("DownloadApk", "fail{" + e.getMessage() + "}");
                 return false;
             }
        }

    }

}
