/*
 * Stand-in for the Alipay payment page (billing, not rebuilt). Robolectric's WebView loads no
 * page, so this plays the page's csmobile://response answers into the WebViewClient of the
 * showing WebViewDialog. Its own answer is unpaid (cancel); only a test's own call plays another.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.velbeza.asiapay.WebViewDialog;

import org.robolectric.shadows.ShadowDialog;

public class PaymentPage {

    /** The payment dialog on screen, or null. */
    public static WebViewDialog showing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof WebViewDialog && dialog.isShowing()) {
                return (WebViewDialog) dialog;
            }
        }
        return null;
    }

    /** The page answers unpaid: the player cancels. */
    public static void answerUnpaid(WebViewDialog dialog) {
        answer(dialog, "status=cancel");
    }

    public static void answer(WebViewDialog dialog, String query) {
        WebView webView = dialog.getWebView();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "csmobile://response?" + query);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
