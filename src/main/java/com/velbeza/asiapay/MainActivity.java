/*
 * Demo screen. It initialises the payment singleton with a fixed game identifier, and each button
 * press starts a purchase of one fixed product, logging every callback.
 */
package com.velbeza.asiapay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity {
	private final static String TAG = "AsiaPayActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// init runs before the click listener exists, so pay's uninitialised guard never trips
		// here.
		Alipay.instance().init(this, "com.velbeza.armorslays");
		
		Button button = findViewById(R.id.alipay);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The boolean result is ignored, so a failed order request is visible only in the
				// log or through onPurchaseFailed.
				Alipay.instance().pay("com.velbeza.armorslays.equip1", new IPayProductCallback() {
					
					@Override
					public void onStop() {
						Util.log(TAG, "onStop");
						
					}
					
					@Override
					public void onCancel() {
						Util.log(TAG, "onCancel");
						
					}
					
					@Override
					public void onError(String e) {
						Util.log(TAG, "onError: "+e);
						
					}
					
					@Override
					public void onResult(String response) {
						Util.log(TAG, "onResult: "+response);
						
					}

					@Override
					public void onPurchaseSuccessful(String productIdentifier) {
						Util.log(TAG, "onPurchaseSuccessful: " + productIdentifier);
						
					}

					@Override
					public void onPurchaseFailed(String errMsg) {
						Util.log(TAG, "onPurchaseFailed: " + errMsg);

					}
				});
				
			}
		});
	}
	
}
