/*
 * Outcomes reported by Alipay.pay: dialog closed, cancel, error, the raw result string, and
 * purchase success or failure.
 */
package com.velbeza.asiapay;

public interface IPayProductCallback {

    public void onStop();
    
    public void onCancel();

    public void onError(String e);
	
	/**
	 * 支付完成时，返回的全部参数由此接口返回
	 * @param response
	 */
    public void onResult(String response);

    /**
     * 购买成功回调！
     */
    public void onPurchaseSuccessful(String productIdentifier);
    
    /**
     * 购买失败回调
     */
    public void onPurchaseFailed(String errMsg);
}
