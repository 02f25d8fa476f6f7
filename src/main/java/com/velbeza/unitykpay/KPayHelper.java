/*
 * Wraps the external payment app, which is reached through one explicit activity component. It
 * launches that activity for a purchase, a token request or the account screen, turns the results
 * it sends back into listener callbacks, and verifies payment signatures against an embedded RSA
 * public key. Each for-result launch stores its listener in a field and calls
 * startActivityForResult on the activity given to the constructor. That activity's
 * onActivityResult must therefore forward to this helper's onActivityResult, which tells the two
 * flows apart by request code. Both for-result launches call isInstallKpay first, so a missing app
 * is reported through the listener at once instead of throwing.
 */
package com.velbeza.unitykpay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

public class KPayHelper {
    /**
     * pay interface start
     */
    private int REQUESTCODE_FLAG_FOR_MYACCOUNT = 1001;
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on the payment and
     * token codes to tell which flow a result belongs to.
     */
    private int REQUESTCODE_FLAG_FOR_PAYMENT = 1002;
    private int REQUESTCODE_FLAG_FOR_PAYMENT_GETTOKEN = 1003;
    // 支付接口使用的包名
    private static final String KACCOUNT_PACKAGENAME = "com.osa.ktouchpay";
    // 支付接口启动入口
    private static final String KACCOUNT_ENTRY_ACTIVITY = "com.osa.ktouchpay.PaymentSelect";
    // 支付接口启动入口需要的的参数
    public static final String KACCOUNT_ENTRY_TYPE = "entry_type";
    public static final String KACCOUNT_ENTRY_PAYMENT_HOSTNAME = "hostname";
    public static final String KACCOUNT_ENTRY_PAYMENT_PRODUCTLINE = "productline";
    public static final String KACCOUNT_ENTRY_PAYMENT_PRODUCTID = "productId";
    public static final String KACCOUNT_ENTRY_PAYMENT_PRODUCTNAME = "productname";
    public static final String KACCOUNT_ENTRY_PAYMENT_PRICE = "price";
    // 支付接口返回需要的参数
    private static final String KACCOUNT_PAYMENT_RESULT_CODE = "resultCode";
    /**
     * Extra keys read from the result Intent of a successful payment; their values go to
     * IPaymentListener.onSuccess unverified.
     */
    private static final String KACCOUNT_PAYMENT_RESULT_SIG = "sig";
    private static final String KACCOUNT_PAYMENT_RESULT_ORDER_ID = "orderId";
    // public key used to verify payment signatures
    private static final String KACCOUNT_PAYMENT_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCNnBXVETSZYepvw9hnFfGtf0QHoN066pWSQOZoyumbp/EzQIi3boN7MTataOsd0QABcHZe52Kya/P7cmXNdtRTS/eNfPqRdTILMGGGAqnjZaomS2sneHRvjWBMB5gUD5MwpAcy3lLqVB2wqS1SSY7OKnG/k+u9ciuVQU3hQ4LgQIDAQAB";
    /**
     * Kept from startPay until the matching onActivityResult, and overwritten by each new
     * startPay, so only the latest payment listener receives results.
     */
    private IPaymentListener mPaymentListener;
    private Activity mActivity;
    // hostname
    public static final String KPAY_HOST = "kpay.k-touch.cn";
    // canceled
    public static final int RESULT_CANCELED = 1000;
    // success
    public static final int RESULT_OK = -1;
    // payment failed
    public static final int RESULT_PAYMENT_ERROR = -1002;
    // noenught money
    public static final int RESULT_PAYMENT_NOMONEY = -1003;
    // is upgrading, cannot payment
    public static final int RESULT_PAYMENT_UPDATING = -1004;
    // check pay signature failed
    public static final int RESULT_PAYMENT_CHECK_FAILED = -1005;
    // token error
    public static final int RESULT_TOKEN_ERROR = -1006;

    // uninstall kpay
    public static final int RESULT_UNINSTALL_KPAY = -1007;

    /**
     * Set by getKpayToken and used in onActivityResult for the token request code; it is the only
     * token listener the class keeps.
     */
    private ITokenListener mTokenListener;

    // token listener
    public interface ITokenListener {
        void onSuccess(String token);
        void onFailed(int failCode, String failMsg);
    }

    /**
     * A null listener makes the call do nothing at all, because no failure could be reported.
     */
    public void getKpayToken(ITokenListener listener) {
        if (listener != null) {
            mTokenListener = listener;
            if (isInstallKpay()) {
                Intent mIntent = new Intent(Intent.ACTION_MAIN, null);
                mIntent.setClassName(KACCOUNT_PACKAGENAME, KACCOUNT_ENTRY_ACTIVITY);
                // Entry type 3 asks the payment app for a token; the result arrives in
                // onActivityResult as a "token" string extra.
                mIntent.putExtra(KACCOUNT_ENTRY_TYPE, 3);
                mActivity.startActivityForResult(mIntent, REQUESTCODE_FLAG_FOR_PAYMENT_GETTOKEN);
            } else {
                mTokenListener.onFailed(RESULT_UNINSTALL_KPAY, "未安装天语通客户端");
            }
        }
    }

    // payment listener
    public interface IPaymentListener {
        void onSuccess(String resultCode, String sigInfo, String orderId);
        void onFailed(int failCode, String failMsg);
    }

    /**
     * The price is passed as the caller's string unchanged, and the caller must later rebuild the
     * same value to verify the signature.
     */
    public void startPay(IPaymentListener listener, String productidentifier, String price, String productName) {
        if (listener != null) {
            // Stored before the install check so that the not-installed failure can be reported
            // synchronously through the same field.
            mPaymentListener = listener;
            if (isInstallKpay()) {
                Intent mIntent = new Intent(Intent.ACTION_MAIN, null);
                // component name
                mIntent.setClassName(KACCOUNT_PACKAGENAME, KACCOUNT_ENTRY_ACTIVITY);
                // invoke payment use entry type equals 2
                mIntent.putExtra(KACCOUNT_ENTRY_TYPE, 2);
                // hostname
                mIntent.putExtra(KACCOUNT_ENTRY_PAYMENT_HOSTNAME, KPAY_HOST);
                // product line
                mIntent.putExtra(KACCOUNT_ENTRY_PAYMENT_PRODUCTLINE, 1);
                // product id
                mIntent.putExtra(KACCOUNT_ENTRY_PAYMENT_PRODUCTID, productidentifier);
                // product name
                mIntent.putExtra(KACCOUNT_ENTRY_PAYMENT_PRODUCTNAME, productName);
                // product price
                mIntent.putExtra(KACCOUNT_ENTRY_PAYMENT_PRICE, price);

                // Results come back only if the host activity forwards onActivityResult to this
                // helper.
                mActivity.startActivityForResult(mIntent, REQUESTCODE_FLAG_FOR_PAYMENT);
            } else {
                mPaymentListener.onFailed(RESULT_UNINSTALL_KPAY, "未安装天语通客户端");
            }
        }
    }

    // 支付签名验证
    public boolean doCheck(String content, String sign) {
        // The content is encoded as UTF-8 so the signed bytes match what the signer hashed.
        String charset = "utf-8";
        boolean result = false;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // Flag 0 is Base64.DEFAULT; the decoded bytes are read as an X.509
            // SubjectPublicKeyInfo for an RSA key.
            byte[] keyPubByte = Base64.decode(KACCOUNT_PAYMENT_PUBLIC_KEY, 0);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyPubByte));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(pubKey);
            signature.update(content.getBytes(charset));
            // The signature is also Base64 with default flags and is checked as SHA1withRSA over
            // the content bytes.
            result = signature.verify(Base64.decode(sign, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception, such as malformed Base64 or a null content or sign (the
        // NullPointerException is caught too), leaves result false, so callers cannot tell a bad
        // signature from bad input.
        return result;
    }

    /**
     * Requests are launched from this activity, so it is the one whose onActivityResult must call
     * back into this helper.
     */
    public KPayHelper(Activity activity) {
        mActivity = activity;
    }

    // callback
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.log("onActivityResult", requestCode+" "+resultCode);
        boolean isKPayCallBack = false;
        // The payment app's result codes are matched against this class's constants; a code that
        // none of the branches matches calls no listener, but the result is still reported as
        // handled.
        if (requestCode == REQUESTCODE_FLAG_FOR_PAYMENT) {
            // RESULT_OK equals Activity.RESULT_OK (-1), while Activity.RESULT_CANCELED (0) is
            // passed on as this class's RESULT_CANCELED (1000).
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String strPaymentResultCode = data.getStringExtra(KACCOUNT_PAYMENT_RESULT_CODE);
                    String strPaymentSig = data.getStringExtra(KACCOUNT_PAYMENT_RESULT_SIG);
                    String strPaymentOrderId = data.getStringExtra(KACCOUNT_PAYMENT_RESULT_ORDER_ID);
                    Util.log("onActivityResult", strPaymentResultCode+" "+strPaymentSig+" "+strPaymentOrderId);
                    // The three values are passed on raw; the listener has to verify them itself,
                    // for example with doCheck.
                    mPaymentListener.onSuccess(strPaymentResultCode, strPaymentSig, strPaymentOrderId);
                } else {
                    // 这种情况理论上不应该发生
                    mPaymentListener.onFailed(RESULT_PAYMENT_ERROR, "支付失败:不包含验证信息");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // 用户取消
                mPaymentListener.onFailed(RESULT_CANCELED, "用户取消");
            } else if (resultCode == RESULT_PAYMENT_UPDATING) {
                // 正在升级
                mPaymentListener.onFailed(RESULT_PAYMENT_UPDATING, "升级中");
            } else if (resultCode == RESULT_PAYMENT_ERROR) {
                // 支付失败
                mPaymentListener.onFailed(RESULT_PAYMENT_ERROR, "支付失败");
            } else if (resultCode == RESULT_PAYMENT_NOMONEY) {
                // 余额不足
                mPaymentListener.onFailed(RESULT_PAYMENT_NOMONEY, "余额不足");
            }
            // Set for every result with the payment request code, whether or not a listener was
            // called, so the host can skip its own handling.
            isKPayCallBack = true;
        } else if (requestCode == REQUESTCODE_FLAG_FOR_PAYMENT_GETTOKEN) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The token is read from the extras Bundle; when the data or its extras are
                    // null on RESULT_OK, the token listener gets no callback.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        String token = extras.getString("token");
                        if (token != null) {
                            mTokenListener.onSuccess(token);
                        } else {
                            mTokenListener.onFailed(RESULT_TOKEN_ERROR, "获取失败 ：token值为空");
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // 用户取消
                mTokenListener.onFailed(RESULT_CANCELED, "用户取消");
            }
            // Like the payment branch, any result for the token request code counts as consumed.
            isKPayCallBack = true;
        }
        // False means the request code belongs to neither flow and the caller should handle the
        // result itself.
        return isKPayCallBack;
    }

    /**
     * Resolves the same explicit component that the launches use, so a true result means those
     * launches can find the activity.
     */
    public boolean isInstallKpay() {
        Intent mIntent = new Intent();
        mIntent.setClassName(KACCOUNT_PACKAGENAME, KACCOUNT_ENTRY_ACTIVITY);
        PackageManager pm = mActivity.getPackageManager();
        // An empty or null list means no installed activity matches that package and class.
        List<ResolveInfo> list = pm.queryIntentActivities(mIntent, 0);
        if (null == list || list.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Opens the app's account screen with entry type 1 and expects no result; it does not call
     * isInstallKpay first and instead relies on catching ActivityNotFoundException.
     */
    public void startAcount() {
        try {
            Intent intentMyKaccount = new Intent(Intent.ACTION_MAIN,null);
            intentMyKaccount.setClassName(KACCOUNT_PACKAGENAME,KACCOUNT_ENTRY_ACTIVITY);
            intentMyKaccount.putExtra(KACCOUNT_ENTRY_TYPE, 1);
            mActivity.startActivity(intentMyKaccount);
        } catch (ActivityNotFoundException e) {
            // Shows a long toast telling the user to download and install the client.
            Toast.makeText(mActivity, "未安装天语通客户端，请下载安装", Toast.LENGTH_LONG).show();
        }
    }
}
