/*
 * Connects Unity scripts to a native payment singleton. A lazily created UnityAsiaPay instance
 * stores the Unity object name and current activity in init, and each pay call hands a product to
 * the payment singleton. Its callbacks are turned into UnitySendMessage calls on that object. init
 * must run first; until then pay returns false.
 */
package com.velbeza.unityasiapay;

import android.app.Activity;

import com.velbeza.asiapay.Alipay;
import com.velbeza.asiapay.IPayProductCallback;
import com.unity3d.player.UnityPlayer;

public class UnityAsiaPay
{
	private static UnityAsiaPay _instance = null;
	protected UnityAsiaPay()
	{
	}
	
	public static UnityAsiaPay instance()
	{
		if (_instance == null)
		{
			 synchronized (UnityAsiaPay.class) {
	              // The second null check inside the lock stops two threads that both saw null
	              // from each building an instance.
	              if (_instance == null) {
	            	  _instance = new UnityAsiaPay();
	              }
	          }
		}
		
		return _instance;
	}
	
	private Activity _activity;
	private String _msgManager;
	private boolean _inited;
	
	//--init---
	public void init(String msgManagerName,String gameIdentifier)
	{
		// Repeated init calls are ignored, so the first message target and game identifier stay in
		// force.
		if (_inited)
			return;
		
		_inited = true;
		
		_msgManager = msgManagerName;
		
		_activity = UnityPlayer.currentActivity;
		Alipay.instance().init(_activity, gameIdentifier);
	}
	
	public boolean pay(String productIdentifier)
	{
		if (_inited == false)
			return false;
		
		// Returning true only means the request was handed off; the outcome reaches Unity later
		// through these callbacks.
		Alipay.instance().pay(productIdentifier, new IPayProductCallback()
		{

			@Override
			public void onCancel()
			{
				// Cancellation sends the product identifier, while both failure callbacks send the
				// error text under the same method name.
				UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseCancelled", productIdentifier);
			}

			@Override
			public void onError(String errMsg)
			{
				UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFailed", errMsg);
			}

			@Override
			public void onPurchaseFailed(String errMsg)
			{
				UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseFailed", errMsg);
			}

			@Override
			public void onPurchaseSuccessful(String itemIdentifier)
			{
				UnityPlayer.UnitySendMessage(_msgManager, "OnPurchaseSuccessful", itemIdentifier);
			}

			@Override
			public void onResult(String msg)
			{
			}

			@Override
			public void onStop()
			{
			}
			
		});
		
		return true;
	}
	
}
