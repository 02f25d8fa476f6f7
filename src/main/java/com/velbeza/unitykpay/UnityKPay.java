/*
 * Connects a Unity game to the payment helper. Unity calls the singleton's init, isKPayExist and
 * pay, and results go back through UnitySendMessage to the GameObject named at init. All helper
 * work runs on the Android UI thread through runOnUiThread, so the public methods can return
 * before the work is done, and their boolean only says whether the request was accepted. A
 * purchase looks up the product in a fixed local table and keeps it as the current order, then
 * launches the payment. On success it rebuilds the signed string and checks it before it reports
 * OnPaySuccessful. The host activity must forward onActivityResult to this class, or no payment
 * callback arrives.
 */
package com.velbeza.unitykpay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class UnityKPay
{
    /**
     * Created lazily by instance(), which checks for null both outside and inside a lock on the
     * class so that concurrent first calls build only one object.
     */
    private static UnityKPay _instance = null;
    private static String TAG = "UnityKPay";
    private static String _version = "1.0";
    /**
     * Sent as the payment product id for every purchase, and also part of the signed content after
     * its dashes are removed.
     */
    private static final String PRODUCT_ID = "YOUR_KPAY_PRODUCT_ID";
    
    public static String getVersion()
    {
        return _version;
    }
    
    public static UnityKPay instance()
    {
        if (null == _instance)
        {
            synchronized (UnityKPay.class)
            {
                if (null == _instance)
                {
                    _instance = new UnityKPay();
                }
            }
        }
        return _instance;
    }
    
    private UnityKPay()
    {

    }
    
    /**
     * Guards init so it runs once; isKPayExist and pay return false until it has run.
     */
    private boolean _isInited;
    
    private Activity _unityPlayerActivity;
    
    /**
     * Name of the Unity object that every UnitySendMessage call in this class targets.
     */
    private String _msgManager;
    
    /**
     * Later calls keep the first msgManager and only repeat the installation check.
     */
    public void init(String msgManager)
    {
        if (!_isInited)
        {
            _isInited = true;
            _msgManager = msgManager;
            
            _unityPlayerActivity = UnityPlayer.currentActivity;
            // The helpers are created on the UI thread; runnables from one thread run in posting
            // order, so they exist before the check posted by isKPayExist runs.
            _unityPlayerActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    _downloadHelper = new DownloadHelper(_unityPlayerActivity, _downloadListener);
                    _kpayHelper = new KPayHelper(_unityPlayerActivity);
                }
            });
        }

        // Runs on every init call; Unity learns the result from the OnCheckKPayExist message, not
        // from this method.
        isKPayExist();
    }
    
    /**
     * One purchasable item: the identifier Unity uses, plus the display name and price string sent
     * to the payment app.
     */
    class OrderDetail
    {
        OrderDetail(String productIdentifier, String prodoctName, String productPrice)
        {
            _productIdentifier = productIdentifier;
            _productName = prodoctName;
            _productPrice = productPrice;
        }
        
        String _productIdentifier;
        
        String _productName;
        
        String _productPrice;
    }
    
    /**
     * Looked up by getOrderDetail; each price string is also used when the signed content is
     * rebuilt, so it must match what the payment app signs.
     */
    private OrderDetail[] _oderDetailList = new OrderDetail[] {
            new OrderDetail("com.velbeza.armorslays.equip0", "装甲卫士", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip1", "装甲炮击手", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip2", "装甲骑士", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip3", "火神推进器", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip4", "离子推进器", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip5", "离子推进器", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip6", "散弹炮 P", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip7", "带电粒子炮 P", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip8", "火神密集阵 S", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip9", "小型激光容炮 S", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip10", "散弹炮 P", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip11", "带电粒子炮 P", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip12", "火神密集阵 S", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip13", "小型激光容炮 S", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip14", "电磁装甲", "6.00"),
            new OrderDetail("com.velbeza.armorslays.equip15", "装甲信条", "12.00"),
            new OrderDetail("com.velbeza.armorslays.buymoney150000", "金钱150000", "6.00"),
    };
    
    private KPayHelper _kpayHelper;
    
    private DownloadHelper _downloadHelper;
    
    /**
     * Set to true only by a successful check and never cleared; pay refuses to run until it is
     * true.
     */
    private boolean _isKPayExist;
    
    /**
     * Returns true as soon as the check is posted; the real answer arrives as OnCheckKPayExist
     * with "1" when the app is installed and "0" when it is missing.
     */
    public boolean isKPayExist()
    {
        if (!_isInited)
        {
            return false;
        }
        _unityPlayerActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (!_kpayHelper.isInstallKpay())
                {
                    // Unity is told "0" before the dialog is shown, so the game can react whether
                    // or not the user chooses to download.
                    UnityPlayer.UnitySendMessage(_msgManager, "OnCheckKPayExist", "0");
                    String title = "提示";
                    String message = "是否下载天语通客户端支付系统";
                    Util.alertDialog(_unityPlayerActivity, title, message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The positive button starts the download and install; the empty
                            // download listener means its outcome is not reported.
                            _downloadHelper.startDownloadAndInstallKpay();
                        }
                    }, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                }
                else
                {
                    UnityPlayer.UnitySendMessage(_msgManager, "OnCheckKPayExist", "1");
                    _isKPayExist = true;
                }
            }
        });
        // The returned true only confirms that the check was posted.
        return true;
    }
    
    /**
     * The order in progress; onSuccess needs its price and identifier to rebuild the signed
     * content, and it is cleared on every failure.
     */
    private OrderDetail _curOrderDetail;
    
    /**
     * False means init has not run or the app has not been found yet; true only means the request
     * was posted.
     */
    public boolean pay(final String productIdentifier)
    {
        if (!_isInited || !_isKPayExist)
        {
            return false;
        }
        _unityPlayerActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // An identifier with no match in the table ends the request with no message to
                    // Unity; a null identifier throws inside the lookup, and the catch below
                    // handles it.
                    OrderDetail orderDetail = getOrderDetail(productIdentifier);
                    if (null != orderDetail)
                    {
                        _curOrderDetail = orderDetail;
                        // The app receives the fixed PRODUCT_ID together with this item's price
                        // and name, not the Unity identifier.
                        _kpayHelper.startPay(_paymentListener, PRODUCT_ID, orderDetail._productPrice, orderDetail._productName);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }
    
    /**
     * Compares identifiers without regard to case, returns the first match and returns null when
     * none matches.
     */
    private OrderDetail getOrderDetail(String productIdentifier)
    {
        for (int i = 0; i < _oderDetailList.length; i++)
        {
            if (productIdentifier.equalsIgnoreCase(_oderDetailList[i]._productIdentifier))
            {
                return _oderDetailList[i];
            }
        }
        return null;
    }
    
    /**
     * Receives the helper's payment callbacks and turns each one into exactly one OnPaySuccessful
     * or OnPayFailed message to Unity.
     */
    private KPayHelper.IPaymentListener _paymentListener = new KPayHelper.IPaymentListener()
    {
        public void onSuccess(String resultCode, String sigInfo, String orderId)
        {
            Util.log(TAG, "IPaymentListener onSuccess");
            if (null != _curOrderDetail)
            {
                String temProductId = PRODUCT_ID.replaceAll("-", "");
                // Rebuilds the signed string as orderId;price;id;resultCode; for example orderId
                // "A1", price "6.00", id "ab-cd" and resultCode "0" give "A1;6.00;abcd;0".
                String content = orderId + ";" + _curOrderDetail._productPrice + ";" + temProductId + ";" + resultCode;
                boolean isSuc = _kpayHelper.doCheck(content, sigInfo);
                if (isSuc)
                {
                    Util.log(TAG, "OnPaySuccessful: " + _curOrderDetail._productIdentifier);
                    UnityPlayer.UnitySendMessage(_msgManager, "OnPaySuccessful", _curOrderDetail._productIdentifier);
                    // Returns early, leaving _curOrderDetail set, so the failure message below is
                    // sent only when there is no current order or the signature check fails.
                    return;
                }
                Util.log(TAG, "OnPayFailed: check sig failed");
            }
            _curOrderDetail = null;
            UnityPlayer.UnitySendMessage(_msgManager, "OnPayFailed", "SIGN_FAIL");
        }
        
        // Maps the helper's failure codes to a Unity message and a short toast; any other code,
        // such as RESULT_TOKEN_ERROR, is sent as "UNKNOW".
        public void onFailed(int failCode, String failMsg)
        {
            Util.log(TAG, "IPaymentListener onFailed");
            String msg = "UNKNOW";
            _curOrderDetail = null;
            switch (failCode)
            {
            case KPayHelper.RESULT_CANCELED:
                msg = "RESULT_CANCELED";
                Toast.makeText(_unityPlayerActivity, "用户取消", Toast.LENGTH_SHORT).show();
                break;
            case KPayHelper.RESULT_PAYMENT_NOMONEY:
                msg = "RESULT_PAYMENT_NOMONEY";
                Toast.makeText(_unityPlayerActivity, "余额不足", Toast.LENGTH_SHORT).show();
                break;
            case KPayHelper.RESULT_PAYMENT_UPDATING:
                msg = "RESULT_PAYMENT_UPDATING";
                Toast.makeText(_unityPlayerActivity, "升级中", Toast.LENGTH_SHORT).show();
                break;
            case KPayHelper.RESULT_PAYMENT_ERROR:
                msg = "RESULT_PAYMENT_ERROR";
                Toast.makeText(_unityPlayerActivity, "支付失败", Toast.LENGTH_SHORT).show();
                break;
            case KPayHelper.RESULT_UNINSTALL_KPAY:
                msg = "RESULT_UNINSTALL_KPAY";
                Toast.makeText(_unityPlayerActivity, "未安装天语通客户端，请下载", Toast.LENGTH_SHORT).show();
                break;
            default:
                // The toast for an unmapped code shows the raw code and message, for example
                // "未知错误：-1006_..." for a token error.
                Toast.makeText(_unityPlayerActivity, "未知错误：" + failCode + "_" + failMsg, Toast.LENGTH_SHORT).show();
                break;
            }
            // Sent for every failure code, after the toast.
            UnityPlayer.UnitySendMessage(_msgManager, "OnPayFailed", msg);
            Util.log(TAG, "OnPayFailed: " + failMsg + "(" + failCode + ")");
        }
    };
    
    /**
     * Callbacks passed to DownloadHelper; both are empty, so download results are ignored.
     */
    private DownloadHelper.IDownloadListener _downloadListener = new DownloadHelper.IDownloadListener()
    {
        @Override
        public void onSuccess()
        {
        }
        
        @Override
        public void onFailed(int failCode, String failMsg)
        {
        }
    };
    
    /**
     * Must be called from the Unity activity's onActivityResult; it returns false until init has
     * created the helper, and otherwise returns whether the helper consumed the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (null != _kpayHelper)
        {
            return _kpayHelper.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }
}
