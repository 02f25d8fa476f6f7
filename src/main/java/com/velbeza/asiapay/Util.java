/*
 * Shared helpers for the payment code. They cover debug-only logging, resource strings with a
 * fallback, a device id with a fallback and lowercase hex MD5. They also do a blocking form POST
 * that returns the response text, and parse a URL's query into a Bundle.
 */
package com.velbeza.asiapay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Util {

	public static void log(String tag, String msg) {
		// BuildConfig.DEBUG is a compile-time constant, so release builds log nothing.
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static String helpGetResourceString(Context context, int resId, String defaultString) {
		try {
			return context.getString(resId);
		} catch (Exception e) {
			return defaultString;
		}
	}

	public static String getDeviceId(Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// A null, empty or all-blank id becomes fifteen zeros, the id the tests expect under
		// Robolectric.
		if (deviceId == null || deviceId.trim().length() <= 0) {
			deviceId = "000000000000000";
		}
		return deviceId;
	}

	public static String encryptMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes from sign-extending, and %02x pads to two
				// digits, so byte -1 gives ff and byte 10 gives 0a, and the result is always 32
				// characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			// Java requires every platform to provide both MD5 and UTF-8, so this only wraps
			// checked exceptions in an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	public static String httpPostResult(String url, List<NameValuePair> params) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// Blocks the calling thread; network errors come out as IOException, and the response body
		// is decoded as UTF-8.
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8");
	}

	public static Bundle parseUrl(String url) {
		Bundle bundle = new Bundle();
		// Only the text after the first '?' is read, and a URL without one gives an empty Bundle.
		// A repeated name keeps its last value, and values are decoded, so ?desc=PAY%20REFUSED
		// gives desc = PAY REFUSED.
		int query = url.indexOf('?');
		if (query >= 0) {
			for (NameValuePair pair : URLEncodedUtils.parse(url.substring(query + 1), Charset.forName("UTF-8"))) {
				bundle.putString(pair.getName(), pair.getValue());
			}
		}
		return bundle;
	}
}
