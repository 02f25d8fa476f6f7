/*
 * Runs a two-step purchase through a lazily created singleton. init stores the activity and game
 * identifier, and it must run first: until then every other entry point returns false or does
 * nothing. pay posts the device, game and product identifiers with a digest to the order server,
 * then reads the JSON reply. If the reply's status is "ok", pay forwards the returned order fields
 * as a POST to the returned payment URL inside a WebViewDialog shown on the UI thread. Dialog
 * events are translated into IPayProductCallback calls, and a completion counts as a purchase only
 * when the identifiers it echoes match this device, game and product.
 */
package com.velbeza.asiapay;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Alipay {
	private final static String TAG = "Alipay";
	/**
	 * Order endpoint posted to by requestOrder; the payment page address is not fixed here but
	 * read from that endpoint's reply.
	 */
	private final static String REQUEST_ORDER_URL = "http://pay.example/alipay/requestOrderInfo.php";
	private final static String SUCCESS_URL = "http://pay.example/alipay/display/successurl.php";
	private final static String FAIL_URL = "http://pay.example/alipay/display/failurl.php";
	private final static String CANCEL_URL = "http://pay.example/alipay/display/cancelurl.php";
	
	private static final String POST_VERIFY_KEY = "YOUR_POST_VERIFY_KEY";
	private Activity _activity;
	private boolean _inited;
	private String _gameIdentifier;
	private WebViewDialog _dialog;
	
	private static Alipay _instance;
	
	protected Alipay() {
		
	}
	
    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building an instance.
     */
    public static Alipay instance() {
        if (_instance == null) {
            synchronized (Alipay.class) {
                if (_instance == null) {
                    _instance = new Alipay();
                }
            }
        }
        return _instance;
    }

	/**
	 * Calling init again replaces the activity and game identifier used by every later request and
	 * dialog.
	 */
	public void init(Activity activity, String gameIdentifier) {
		this._activity = activity;
		this._inited = true;
		this._gameIdentifier = gameIdentifier;
	}
	
	/**
	 * Posts on the calling thread and returns the parsed reply. Returns null when init has not
	 * run, when the body is empty, or when posting or JSON parsing throws.
	 */
	private JSONObject requestOrder(String productIdentifier) {
		if (!_inited) {
			return null;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String deviceId = Util.getDeviceId(_activity);
		params.add(new BasicNameValuePair("deviceId", deviceId));
		params.add(new BasicNameValuePair("gameIdentifier", _gameIdentifier));
		params.add(new BasicNameValuePair("productIdentifier", productIdentifier));
		// The signed string is a plain concatenation with no separators in the order game,
		// product, device, key; for example "g"+"p"+"d"+key. Its digest is uppercased before being
		// sent as md5.
		String encryptedStr = _gameIdentifier+productIdentifier+deviceId+POST_VERIFY_KEY;
		String md5 = Util.encryptMD5(encryptedStr).toUpperCase();
		params.add(new BasicNameValuePair("md5", md5));
		try {
			String postResult = Util.httpPostResult(REQUEST_ORDER_URL, params);
			Util.log(TAG, "Post Result: "+postResult);
			if (postResult.length() > 0) {
				return new JSONObject(postResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Returns true only once the dialog has been scheduled. Request failure, a non-ok status (even
	 * one reported as success) and any missing reply field all return false.
	 */
	public boolean pay(String productIdentifier, final IPayProductCallback callback) {
		if (!_inited) {
			return false;
		}
		
		String merchantId;
		String orderRef;
		String currCode;
		String amount;
		String payType;
		String secureHash;
		String asiapayUrl;
		String mpsMode;
		String successUrl;
		String failUrl;
		String cancelUrl;
		String lang;
		String payMethod;
		
		try {
			JSONObject object = requestOrder(productIdentifier);
			if(object == null)
			{
				Util.log(TAG, "Request Order failed");
				return false;
			}
			
			String status = object.getString("status");
			// PRODUCT_VALIDATED and PRODUCT_PAID count as success without opening the dialog, and
			// every other statusDesc goes to onPurchaseFailed. A reply without statusDesc throws
			// and is caught, so pay returns false with no callback.
			if (!"ok".equalsIgnoreCase(status)) {
				String statusDesc = object.getString("statusDesc");
				if("PRODUCT_VALIDATED".equalsIgnoreCase(statusDesc))
				{
					callback.onPurchaseSuccessful(productIdentifier);
				}
				else if("PRODUCT_PAID".equalsIgnoreCase(statusDesc))
				{
					callback.onPurchaseSuccessful(productIdentifier);
				}
				else
				{
					Util.log(TAG, "Request Order failed: "+statusDesc);
					callback.onPurchaseFailed(statusDesc);
				}
				
				return false;
			}
			else
			{
				// getString throws on an absent key, so any missing field below ends pay with
				// false and no callback; secureHash is the only optional one.
				merchantId = object.getString("merchantId");
				orderRef = object.getString("orderRef");
				currCode = object.getString("currCode");
				amount = object.getString("amount");
				payType = object.getString("payType");
				if(object.has("secureHash"))
				{
					secureHash = object.getString("secureHash");
				}
				else
				{
					secureHash = null;
				}
				// required in the response even though it is not forwarded
				object.getString("nonce");
				asiapayUrl = object.getString("asiapayUrl");
				mpsMode = object.getString("mpsMode");
				successUrl = object.getString("successUrl");
				failUrl = object.getString("failUrl");
				cancelUrl = object.getString("cancelUrl");
				lang = object.getString("lang");
				payMethod = object.getString("payMethod");
				Util.log("SecureHash", ""+secureHash);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("merchantId", merchantId));
		params.add(new BasicNameValuePair("orderRef", orderRef));
		params.add(new BasicNameValuePair("currCode", currCode));
		params.add(new BasicNameValuePair("amount", amount));
		params.add(new BasicNameValuePair("payType", payType));
		// secureHash is omitted from the POST entirely rather than sent empty.
		if(secureHash != null)
		{
			params.add(new BasicNameValuePair("secureHash", secureHash));
		}
		params.add(new BasicNameValuePair("mpsMode", mpsMode));
		params.add(new BasicNameValuePair("successUrl", successUrl));
		params.add(new BasicNameValuePair("failUrl", failUrl));
		params.add(new BasicNameValuePair("cancelUrl", cancelUrl));
		params.add(new BasicNameValuePair("lang", lang));
		params.add(new BasicNameValuePair("payMethod", payMethod));
		
		
		DialogListener dialogListener = new DialogListener() {
			
			@Override
			public void onPageFinished(String url) {
				Util.log(TAG, "onPageFinished");
				
			}
			
			@Override
			public boolean onComplete(Bundle values) {
				Util.log(TAG, "onComplete");
				// The whole bundle is reported before its status is checked, so onResult fires on
				// every completion.
				callback.onResult(values.toString());
				String tmpStatusDesc = values.getString("statusDesc");
				if("VALIDATE_ORDERINFO_OK".equalsIgnoreCase(tmpStatusDesc))
				{
					values.getString("orderNo");
					String tmpDeviceId = values.getString("deviceId");
					String tmpGameIdentifier = values.getString("gameIdentifier");
					String tmpProductIdentifier = values.getString("productIdentifier");
					// If the status is OK but any identifier differs, including a missing one,
					// neither success nor failure is reported.
					if(productIdentifier.equalsIgnoreCase(tmpProductIdentifier)
							&& _gameIdentifier.equalsIgnoreCase(tmpGameIdentifier)
							&& Util.getDeviceId(_activity).equalsIgnoreCase(tmpDeviceId))
					{
						callback.onPurchaseSuccessful(productIdentifier);
					}
				}
				else
				{
					callback.onPurchaseFailed(tmpStatusDesc);
				}
				
				// tell caller complete, close dialog
				return true;
			}
			
			@Override
			public void onError(String e) {
				Util.log(TAG, "onError");
				callback.onError(e);
			}
			
			@Override
			public void onDialogDismiss() {
				Util.log(TAG, "onDialogDismiss");
				callback.onStop();
			}
			
			@Override
			public void onCancel() {
				Util.log(TAG, "onCancel");
				callback.onCancel();
			}
		};

		// The overload below only schedules the dialog, so the true returned next does not mean
		// the page has loaded.
		pay(asiapayUrl, params, dialogListener );
		return true;
	}
	
	/**
	 * The dialog is created later on the UI thread. The wrapping listener forwards every event
	 * unchanged, and on dismissal it also clears _dialog after the caller has been told.
	 */
	public void pay(final String url, final List<NameValuePair> postParams, final DialogListener dialogListener) {
		if (!_inited) {
			return;
		}
		
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				_dialog = showDialog(url, postParams, new DialogListener() {
					
					@Override
					public void onPageFinished(String url) {
						dialogListener.onPageFinished(url);
					}
					
					@Override
					public boolean onComplete(Bundle values) {
						return dialogListener.onComplete(values);
						
					}
					
					@Override
					public void onError(String e) {
						dialogListener.onError(e);
					}
					
					@Override
					public void onDialogDismiss() {
						dialogListener.onDialogDismiss();
						_dialog = null;
					}
					
					@Override
					public void onCancel() {
						dialogListener.onCancel();
					}
				});
			}
		});
		
	}
	
	private WebViewDialog showDialog(String url, List<NameValuePair> postParams, final DialogListener dialogListener) {
		WebViewDialog dialog = new WebViewDialog(_activity, url, postParams, dialogListener);
		dialog.show();
		return dialog;
	}

}
