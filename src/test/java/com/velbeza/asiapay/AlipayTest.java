/*
 * Checks Alipay's pay flow against StandInServer and the PaymentPage helpers. It covers the sample
 * app's button, server refusals and already paid products, and the success, error and failed-load
 * answers of the payment page. It also covers the leave question on cancel or back. Each test
 * re-initialises the Alipay singleton on a new activity and records callback calls in order, so
 * assertions compare whole call lists.
 */
package com.velbeza.asiapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PaymentPage;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
    private static final String GAME = "com.velbeza.armorslays";
    private static final String PRODUCT = "com.velbeza.armorslays.equip1";
    /**
     * The id Util.getDeviceId falls back to; the paid mark and the success answer must use it to
     * match this device.
     */
    private static final String NO_DEVICE_ID = "000000000000000";

    private final List<String> calls = new ArrayList<String>();
    private final IPayProductCallback callback = new IPayProductCallback() {
        public void onStop() { calls.add("onStop"); }
        public void onCancel() { calls.add("onCancel"); }
        public void onError(String e) { calls.add("onError " + e); }
        // onResult is left out of the record, so call lists hold only the other callbacks.
        public void onResult(String response) { }
        public void onPurchaseSuccessful(String productIdentifier) { calls.add("onPurchaseSuccessful " + productIdentifier); }
        public void onPurchaseFailed(String errMsg) { calls.add("onPurchaseFailed " + errMsg); }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Each test gives the singleton a fresh activity and the game identifier before any pay.
        Alipay.instance().init(Robolectric.buildActivity(Activity.class).setup().get(), GAME);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the click posts, so its effects are visible before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewDialog payNewOrder() {
        // pay returns true here when the order opens the payment page, while refused or already
        // paid products return false.
        assertTrue(Alipay.instance().pay(PRODUCT, callback));
        return PaymentPage.showing();
    }

    @Test
    public void sampleAppTapOpensThePaymentPageOfANewOrder() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velbeza.asiapay");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        activity.findViewById(R.id.alipay).performClick();
        WebViewDialog dialog = PaymentPage.showing();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void orderServerRefusalFailsAndAPaidProductSucceeds() {
        assertFalse(Alipay.instance().pay("com.velbeza.armorslays.unknown", callback));
        // Marks the product paid for this device and game, so pay reports success without opening
        // a page.
        StandInServer.markPaid(NO_DEVICE_ID, GAME, "com.velbeza.armorslays.equip2");
        assertFalse(Alipay.instance().pay("com.velbeza.armorslays.equip2", callback));
        assertEquals(Arrays.asList("onPurchaseFailed PRODUCT_NOT_FOUND", "onPurchaseSuccessful com.velbeza.armorslays.equip2"), calls);
        assertNull(PaymentPage.showing());
    }

    @Test
    public void successIsAPurchaseOnlyForThisDevice() {
        String ids = "status=success&statusDesc=VALIDATE_ORDERINFO_OK&orderNo=1&gameIdentifier=" + GAME + "&productIdentifier=" + PRODUCT;
        // A success answer for another device id only stops, while a matching one succeeds, then
        // stops and closes the dialog.
        PaymentPage.answer(payNewOrder(), ids + "&deviceId=358240051111110");
        assertEquals(Arrays.asList("onStop"), calls);
        WebViewDialog dialog = payNewOrder();
        PaymentPage.answer(dialog, ids + "&deviceId=" + NO_DEVICE_ID);
        assertEquals(Arrays.asList("onStop", "onPurchaseSuccessful " + PRODUCT, "onStop"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void errorAnswerAndFailedLoadReportAndClose() {
        WebViewDialog dialog = payNewOrder();
        // The percent-encoded desc is decoded, so onError receives PAY REFUSED.
        PaymentPage.answer(dialog, "status=error&desc=PAY%20REFUSED");
        assertFalse(dialog.isShowing());
        dialog = payNewOrder();
        // Drives the WebView client's load-error callback directly, which reports connectionError
        // and closes the page.
        shadowOf(dialog.getWebView()).getWebViewClient().onReceivedError(dialog.getWebView(), -2, "host lookup", "http://pay.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("onError PAY REFUSED", "onStop", "onError connectionError", "onStop"), calls);
    }

    @Test
    public void cancelAndBackKeyAskBeforeLeaving() {
        WebViewDialog dialog = payNewOrder();
        PaymentPage.answerUnpaid(dialog);
        // Cancelling asks first; the negative button keeps the page open, and the back key asks
        // again.
        assertEquals("离开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialog.isShowing());
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // Across both questions, one onCancel and one onStop are recorded.
        assertEquals(Arrays.asList("onCancel", "onStop"), calls);
    }
}
