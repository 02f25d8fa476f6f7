package com.velbeza.asiapay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

//////////////////////////////////////////////////////
// WebViewDialog Class
//////////////////////////////////////////////////////

public class WebViewDialog extends Dialog {

	/**
	 * Prefix of result URLs that the page navigates to; these are intercepted in
	 * shouldOverrideUrlLoading.
	 */
	private final String URL_RESPONSE = "csmobile://response";

	private ProgressDialog _progressDialog;

	private String _url = "";

	private List<NameValuePair> _postParams;

	private FrameLayout _contentLayout;

	private WebView _webView;

	private DialogListener _dialogListener;

	private PageLoadTimeOut _pageLoadTimeOut;

	/**
	 * Milliseconds, as Timer.schedule expects, so the delay is 60 seconds.
	 */
	private final int TIME_OUT = 60 * 1000;
	
	/**
	 * Set by PageLoadTimeOut.start and cleared by stop. A timer task that fires after a page has
	 * finished therefore does nothing.
	 */
	private boolean _loadUrlTimeOut;

	/**
	 * Only stores the arguments; the views are built in onCreate when show is called.
	 */
	protected WebViewDialog(Context context, String url, List<NameValuePair> postParams, DialogListener dialogListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.3f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		_url = url;
		_postParams = postParams;

		_dialogListener = dialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log("WebViewDialog", "onCreate");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The progress dialog must exist before setUpWebView, which shows it.
		_progressDialog = new ProgressDialog(getContext());
		_progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_progressDialog.setMessage(Util.helpGetResourceString(getContext(), R.string.loading, "载入中..."));
		_progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		_contentLayout = new FrameLayout(getContext());
		int margin = 10;
		setUpWebView(margin);
		addContentView(this._contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void setUpWebView(int margin) {
		LinearLayout webViewContainer = new LinearLayout(getContext());
		_webView = new MyWebView(getContext());
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.setWebViewClient(new MyWebViewClient());
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setSavePassword(false);
		_webView.setBackgroundColor(Color.TRANSPARENT);
		// Stays hidden until the first onPageFinished makes it visible.
		_webView.setVisibility(View.INVISIBLE);

		_pageLoadTimeOut = new PageLoadTimeOut();
		_pageLoadTimeOut.start();
		// With params merchantId=m and orderRef=r, the body is "merchantId=m&orderRef=r". URL
		// encoding leaves only ASCII, so the default charset used by getBytes does not change it.
		if (_postParams != null && _postParams.size() > 0) {
						
			String postData = URLEncodedUtils.format(_postParams,  "UTF-8");
			_webView.postUrl(_url, postData.getBytes());
			
		} else {
			_webView.loadUrl(_url);
		}
		
		_progressDialog.show();
		
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		Util.log("Density", Float.toString(dm.density));

		ViewGroup.LayoutParams webViewLayoutParam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_webView.setLayoutParams(webViewLayoutParam);
		
		webViewContainer.setPadding(margin, margin, margin, margin);
		webViewContainer.addView(_webView);
		
		webViewContainer.setGravity(Gravity.CENTER);
		_contentLayout.addView(webViewContainer);
	}
	
	
	public WebView getWebView() {
		return _webView;
	}
	
	public void loadUrl(String url) {
		if (_webView != null) {
			_webView.loadUrl(url);
		}
	}
	
	/**
	 * onDialogDismiss fires before dismiss, so listeners such as Alipay's wrapper see it while the
	 * dialog still exists.
	 */
	public void dissmissDialog() {
		_webView.stopLoading();
		_pageLoadTimeOut.stop();
		if (_progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
		this._dialogListener.onDialogDismiss();
		this.dismiss();
	}
	
	/**
	 * Confirming calls onCancel and then dissmissDialog, so the listener sees onCancel before
	 * onDialogDismiss. Declining only closes the prompt.
	 */
	public void askDissmissDialog() {
		Context context = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Util.helpGetResourceString(context, R.string.leave, "离开"));
		builder.setMessage(Util.helpGetResourceString(context, R.string.askLeave, "确定要离开"));
		builder.setPositiveButton(Util.helpGetResourceString(context, R.string.ok, "确定"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_dialogListener.onCancel();
				dissmissDialog();
			}
		});
		builder.setNegativeButton(Util.helpGetResourceString(context, R.string.cancel, "取消"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back-key press is intercepted; every other key keeps the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			switch (keyCode){
			case KeyEvent.KEYCODE_BACK:
				askDissmissDialog();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	} 


	/**
	 * One-shot: after stop cancels the Timer, scheduling on it again would throw
	 * IllegalStateException, which is why setUpWebView starts it only once.
	 */
	private class PageLoadTimeOut extends Timer {

		private TimerTask _timerTask = new TimerTask() {

			@Override
			public void run() {
				if(_loadUrlTimeOut) {
					Util.log("WebViewDialog", "load url time out");
					// The dismissal comes first here, so the listener gets onDialogDismiss before
					// onError, the reverse of the load-error path.
					dissmissDialog();
					_dialogListener.onError("timeOut");
				}
			}

		};

		public void start() {
			_loadUrlTimeOut = true;
			this.schedule(_timerTask, TIME_OUT);
		}

		public void stop() {
			_loadUrlTimeOut = false;
			this.cancel();
			this.purge();
		}
	}

	private class MyWebView extends WebView {
		public MyWebView(Context context) {
			super(context);
		}

		@Override
		public boolean performLongClick(){
			// Returning false without calling super disables the WebView's long-press handling.
			return false ;
		}
	}
	
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			Util.log("WebViewDialog", "Webview Redirect URL: " + url);

			boolean handledURL = false;//special process
			// Result URLs always return true so the WebView does not load them; any other URL
			// returns false and loads normally.
			if (url.startsWith(URL_RESPONSE)) {
				Util.log("WebViewDialog", "Response Url received");
				Bundle params = Util.parseUrl(url);
				// A result URL without status is consumed silently: the dialog stays open and no
				// callback fires.
				if (params.get("status") != null) {
					String status = params.get("status").toString();
					Util.log("WebViewDialog", "Status: " + status);
					if (status.equalsIgnoreCase("success")) {
						// If onComplete returns false, the dialog is left open.
						if (_dialogListener.onComplete(params)) {
							dissmissDialog();
						}
					}
					else if (status.equalsIgnoreCase("cancel")) {
						// Shows the same confirmation prompt as the back key instead of closing
						// straight away.
						askDissmissDialog();
					}
					else if (status.equalsIgnoreCase("error")) {
						String desc = "error";
						if (params.get("desc") != null) {
							desc = params.get("desc").toString();
						}
						_dialogListener.onError(desc);
						dissmissDialog();
					}
					else if (status.equalsIgnoreCase("redirect")) {
						// A redirect without url is ignored.
						if (params.get("url") != null) {
							String redirectUrl = params.get("url").toString();
							_webView.loadUrl(redirectUrl);
						}
					}
				}
				handledURL = true;
			}

			return handledURL;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Util.log("WebViewDialog", "URL {" + failingUrl + "} load failed {" + errorCode + "} " + description);
			// Here the error is reported before the dismissal.
			_dialogListener.onError("connectionError");
			dissmissDialog();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap facicon) {
			super.onPageStarted(view, url, facicon);
			Util.log("WebViewDialog", "Webview loading URL: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Util.log("WebViewDialog", "Webview loaded URL: " + url);
			// The timer stops on the first page to finish, so later pages and redirects have no
			// timeout.
			_pageLoadTimeOut.stop();
			
			_dialogListener.onPageFinished(url);
			
			// The progress indicator closes only when the finished URL has this prefix; otherwise
			// it stays until dissmissDialog.
			if (url.startsWith("https://www.alipay.com")) {
				if (_progressDialog.isShowing()) {
					_progressDialog.dismiss();
				}
			}

			_contentLayout.setBackgroundColor(Color.TRANSPARENT);
			_webView.setVisibility(View.VISIBLE);
			_webView.requestFocus();
		}

	}
}
